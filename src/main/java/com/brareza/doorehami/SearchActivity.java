/*
 * Turns typed text into a background GET through LiveSearch, whose answer goes to showResults;
 * that method parses the three JSON arrays with readItems, gives products to the ListView and
 * hands categories and brands to showHeadedList. The products field is shared state: showResults
 * replaces it on every answer and the row click listener reads it by position, so both use the
 * list the current adapter shows. Submitting goes through submitSearch, from the keyboard's search
 * action or the search button.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brareza.doorehami.adapters.LivePageSearchAdapter;
import com.brareza.doorehami.adapters.LiveSearchProductsAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.SearchResultItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Live search: each change of the text asks the server for matching products, categories and
 * brands; submitting the text opens the product list of the search.
 */
public class SearchActivity extends AppCompatActivity {
    EditText searchEdit;
    ListView productsLV;
    RecyclerView pagesRV, brandsRV;
    /**
     * The task for the newest text, or null before the first edit; kept so the next edit can
     * cancel it.
     */
    LiveSearch liveSearch;
    ArrayList<SearchResultItem> products = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        productsLV = (ListView) findViewById(R.id.products_lv);
        pagesRV = (RecyclerView) findViewById(R.id.pages_rv);
        brandsRV = (RecyclerView) findViewById(R.id.brands_rv);
        pagesRV.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        brandsRV.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        productsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, ProductPage.class);
                // position indexes the products field, the same list the current adapter was built
                // from, so the tapped row and the item read match.
                intent.putExtra("uniqueId", products.get(position).getUniqueId());
                intent.putExtra("productTitle", products.get(position).getTitle());
                startActivity(intent);
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Runs after every change; cancel(false) lets a running request finish, but AsyncTask
            // then skips onPostExecute, so a slower answer to older text never overwrites a newer
            // one.
            @Override
            public void afterTextChanged(Editable editable) {
                // Only the answer to the latest text is shown; an empty text clears the results.
                if (liveSearch != null)
                    liveSearch.cancel(false);
                // Trimming makes text of only spaces count as empty: it clears the lists and sends
                // nothing.
                String text = editable.toString().trim();
                if (text.isEmpty()) {
                    showResults(null);
                } else {
                    liveSearch = new LiveSearch();
                    liveSearch.execute(getString(R.string.live_search_url) + GC.repairKeys(text));
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false leaves other
                // actions to the EditText's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens the product list as GC.gotoPageByInfo does for a search link; an empty text opens
     * nothing.
     */
    private void submitSearch() {
        String text = searchEdit.getText().toString().trim();
        if (text.isEmpty())
            return;
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("sort", "date");
        item.put("order", "desc");
        Intent categoryProducts = new Intent(this, CategoryProducts.class);
        categoryProducts.putExtra("order", "new");
        categoryProducts.putExtra("pageTitle", text);
        // The extra is the output of GC.makeQuery followed by &q= and the trimmed text through
        // GC.repairKeys, the same encoding the live search uses.
        categoryProducts.putExtra("categoryUrlExtra", GC.makeQuery(item) + "&q=" + GC.repairKeys(text));
        startActivity(categoryProducts);
    }

    /**
     * Fills the three lists from a live search answer; null (no answer) empties them.
     */
    private void showResults(JSONObject answer) {
        // Replaced rather than cleared, so the new adapter set below and the click listener share
        // this new list.
        products = new ArrayList<>();
        ArrayList<SearchResultItem> pages = new ArrayList<>(), brands = new ArrayList<>();
        if (answer != null) {
            // optJSONArray gives null for a missing key or a non-array value, and readItems treats
            // null as no items, so a missing section stays empty.
            readItems(answer.optJSONArray("products"), products);
            readItems(answer.optJSONArray("pages"), pages);
            readItems(answer.optJSONArray("brands"), brands);
        }
        productsLV.setAdapter(new LiveSearchProductsAdapter(this, R.layout.live_search_products_item, products));

        showHeadedList(pagesRV, pages, getString(R.string.categories), "page", new LivePageSearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String title, String uniqueId) {
                GC.showCategoryPage(SearchActivity.this, uniqueId, title);
            }
        });
        showHeadedList(brandsRV, brands, getString(R.string.brands_list), "brand", new LivePageSearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String title, String uniqueId) {
                Intent i = new Intent(SearchActivity.this, CategoryProducts.class);
                // Brand taps open CategoryProducts filtered by brand_id, titled with the
                // brand_products_list string and the brand name.
                i.putExtra("categoryUrlExtra", "&brand_id=" + uniqueId);
                i.putExtra("pageTitle", getString(R.string.brand_products_list) + " " + title);
                i.putExtra("order", "new");
                startActivity(i);
            }
        });
    }

    private void showHeadedList(RecyclerView rv, ArrayList<SearchResultItem> list, String heading, String type, LivePageSearchAdapter.OnItemClickListener listener) {
        if (list.isEmpty()) {
            rv.setVisibility(View.GONE);
            return;
        }
        // Row 0 is the heading of the adapter.
        SearchResultItem head = new SearchResultItem();
        head.setTitle(heading);
        // The heading goes into the caller's list itself, so two parsed brands become three rows.
        list.add(0, head);
        rv.setAdapter(new LivePageSearchAdapter(list, this, listener, type));
        rv.setVisibility(View.VISIBLE);
    }

    private void readItems(JSONArray json, ArrayList<SearchResultItem> list) {
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject itemJson = json.optJSONObject(i);
            SearchResultItem item = new SearchResultItem();
            // optString returns an empty string for a missing key, so an item without id, title or
            // image carries "" rather than null.
            item.setUniqueId(itemJson.optString("id"));
            item.setTitle(itemJson.optString("title"));
            item.setImage(itemJson.optString("image"));
            list.add(item);
        }
    }

    /**
     * Called with the tapped view; the search button submits like the keyboard action, and any
     * other id does nothing.
     */
    public void manageClicks(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.search_button:
                submitSearch();
                break;
        }
    }

    /**
     * args[0] is the search route with the encoded text. No answer or a server error shows nothing.
     */
    class LiveSearch extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            // The route is expanded by GC.makeFullAddress with an empty second argument, then
            // logged with GC.monitorLog before the GET.
            String fullAddress = GC.makeFullAddress(args[0], "", getApplicationContext());
            GC.monitorLog(fullAddress);
            JSONObject answer = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress, "GET");
            // Returning null routes a failed call and an error_code answer alike to
            // showResults(null), which empties the lists instead of leaving earlier results.
            return (answer == null || answer.has("error_code")) ? null : answer;
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            // Runs on the main thread, so showResults may touch the views.
            showResults(answer);
        }
    }
}
