/*
 * Turns a flat, serialized list of DetailsItem rows from the launching intent into grouped data
 * for a sticky-header list. Rows of type title become headers, and every other row becomes an item
 * tagged with the index of the last header seen. Both lists go to DetailsStickyAdapter, and the
 * product title from the intent is shown in a custom action bar view.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brareza.doorehami.adapters.DetailsStickyAdapter;
import com.brareza.doorehami.items.DetailsItem;
import com.brareza.doorehami.items.StickyDetailsHeader;
import com.brareza.doorehami.items.StickyDetailsItem;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProductsDetails extends AppCompatActivity {

    ArrayList<DetailsItem> detailsList;
    ArrayList<StickyDetailsHeader> attributeHeaders;
    ArrayList<StickyDetailsItem> attributeTitles;
    StickyListHeadersListView stickyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_products_details);

        Intent inputIntent = getIntent();
        String productTitle = inputIntent.getStringExtra("product_title");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);

        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        ((TextView) v.findViewById(R.id.title)).setText(productTitle);
        actionbar.setCustomView(v);

        // The detailsList extra must be an ArrayList of DetailsItem in display order; the cast is
        // unchecked, and the order decides which header each item joins.
        detailsList = (ArrayList<DetailsItem>) inputIntent.getExtras().getSerializable("detailsList");

        StickyDetailsHeader item;
        StickyDetailsItem detailsItem;
        attributeHeaders = new ArrayList<>();
        attributeTitles = new ArrayList<>();
        // Starts at -1 so the first title becomes header 0; rows that come before any title keep
        // "-1" as their header id.
        int headerId = -1;

        for (int counter=0;counter < detailsList.size();counter++) {

            DetailsItem details = detailsList.get(counter);

            if (details.getType().equalsIgnoreCase("title")) {
                item = new StickyDetailsHeader();
                // Header ids are positions in attributeHeaders: for the types title, text, yesno,
                // title, text, the headers get 0 and 1 and the three items get "0", "0", "1".
                headerId ++;
                item.setLabel(details.getLabel());
                attributeHeaders.add(item);
            } else {
                detailsItem = new StickyDetailsItem();
                detailsItem.setLabel(details.getLabel());
                if (details.getType().equalsIgnoreCase("yesno")) {
                    // Matching is case-insensitive, so "TRUE", "true" and "1" show the yes mark;
                    // any other non-null value, including an empty one, shows the no mark.
                    detailsItem.setValue(details.getValue().equalsIgnoreCase("true") || details.getValue().equalsIgnoreCase("1") ?
                            getString(R.string.yes_tick) : getString(R.string.no_tick));
                } else {
                    detailsItem.setValue(details.getValue());
                }
                detailsItem.setHeaderId(headerId + "");
                // The row's original type, such as yesno, is kept on the item alongside the
                // converted value.
                detailsItem.setType(details.getType());
                attributeTitles.add(detailsItem);
            }

        }

        stickyList = (StickyListHeadersListView) findViewById(R.id.details_sticky_list);

        DetailsStickyAdapter adapter = new DetailsStickyAdapter(this, attributeHeaders, attributeTitles);
        stickyList.setAdapter(adapter);

        stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
	}


    public void manageClicks(View Clicked) {
        switch (Clicked.getId()) {

            // General
            case R.id.back_button:
                finish();
                break;
        }
    }

}
