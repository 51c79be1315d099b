/*
 * Shows a two-column grid of brands fetched from the brands address. onCreate installs a toolbar
 * with a custom title view and starts a LoadBrands task that reports back through this activity's
 * GetBrands callback. On success the grid gets an adapter over the returned list. On failure it
 * either shows the server's error message and closes, or, when no error code came back, opens the
 * no-internet screen and closes.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.BrandsVerticalAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.LoadBrands;
import com.brareza.doorehami.customviews.ScrollingGridLayoutManager;
import com.brareza.doorehami.items.BrandItem;

import java.util.HashMap;
import java.util.List;

public class Brands extends AppCompatActivity implements LoadBrands.GetBrands {
    RecyclerView brandsRV;
    BrandsVerticalAdapter brandsVerticalAdapter;
    ScrollingGridLayoutManager gridLayoutManager;
    CircularProgressView progressView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brands);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView titleTV = (TextView) v.findViewById(R.id.title);
        titleTV.setText(getString(R.string.brands_list));
        actionBar.setCustomView(v);

        brandsRV = (RecyclerView) findViewById(R.id.brands_rv);
        // Two columns per row.
        gridLayoutManager = new ScrollingGridLayoutManager(this, 2, 0);
        brandsRV.setLayoutManager(gridLayoutManager);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);

        // This activity is passed as the callback that receives the result in GetBrands.
        LoadBrands loadBrands = new LoadBrands(Brands.this, null);
        loadBrands.execute(getString(R.string.brands_url));
    }

    /**
     * Receives the load result; errorCode -1 means no server code was read and is handled as a
     * lost connection.
     */
    @Override
    public void GetBrands(boolean success, int errorCode, String errorString, List<BrandItem> brandList, String thumbAddress, HashMap<String, String> _homeItem) {

        if (success){
            // An empty list leaves the grid without an adapter, so nothing is shown.
            if (brandList.size() > 0){
                brandsVerticalAdapter = new BrandsVerticalAdapter(brandList, this, thumbAddress);
                brandsRV.setAdapter(brandsVerticalAdapter);
            }

        }else if (errorCode != -1){
            GC.makeToast(getApplicationContext(), errorString);
            finish();
        }else{
            Intent internetDisconnectIntent = new Intent(this, NoInternet.class);
            // Tags the intent with this screen's name before opening the no-internet screen.
            internetDisconnectIntent.putExtra("whichActivity", "Brands");
            startActivity(internetDisconnectIntent);
            // Closing here means this screen is not left behind NoInternet on the back stack.
            finish();
        }
    }

    /**
     * Click handler keyed on view id; only the back button is handled, and it closes the screen.
     */
    public void manageClicks(View clickedView){
        switch (clickedView.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

}
