/*
 * Shows the user's wish list in a vertical RecyclerView and lets the user clear it in one request.
 * onCreate starts the spinner, launches LoadWishList on the wish list URL and builds a
 * WishListAdapter over wishListItems. When the load finishes, the loader appends its parsed rows
 * to that list on the UI thread and notifies the adapter. On failure it opens NoInternet with the
 * error details and closes this screen. The delete-all menu item asks for confirmation and then
 * runs ClearWishList. On success, ClearWishList empties the adapter and shows the empty-state
 * text.
 */
package com.brareza.doorehami;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.WishListAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.WishListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout must contain toolbar, progress_view, wishlist_rv and nothing_text, because each is
 * looked up by id and used without a null check.
 */
public class WishProductList extends AppCompatActivity {

    /**
     * Starts empty and receives rows only in LoadWishList.onPostExecute, never from the background
     * thread.
     */
    List<WishListItem> wishListItems;
    WishListAdapter wishListAdapter;
    /**
     * Non-null only while a clear request is in flight; onOptionsItemSelected refuses a second
     * clear until ClearWishList.onPostExecute resets it.
     */
    ClearWishList mClearWishListAsyncTask = null;
    RecyclerView wishListRV;

    CircularProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The default title is hidden and replaced by the inflated appbar_title view, whose title
        // text is set from the wish_list string.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getString(R.string.wish_list));
        actionBar.setCustomView(v);

        // Make Progress View for Start App
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.startAnimation();

        wishListItems = new ArrayList<>();

        // Starting the task before the adapter exists works because onPostExecute runs on the main
        // thread, and that cannot happen until onCreate has returned.
        new LoadWishList().execute(getString(R.string.wishlist_url));

        wishListRV = (RecyclerView) findViewById(R.id.wishlist_rv);
        wishListRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Create Adapter and show the empty text once the list becomes empty
        wishListAdapter = new WishListAdapter(wishListItems, this, new WishListAdapter.ifListEmpty() {
            @Override
            public void onWishListEmpty() {
                ((TypefacedTextView) findViewById(R.id.nothing_text)).setVisibility(View.VISIBLE);
            }
        });
        wishListRV.setAdapter(wishListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wishlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three conditions must hold: the delete item was tapped, no clear is running, and the
        // adapter has at least one row. Otherwise the tap falls straight through to the
        // superclass.
        if (item.getItemId() == R.id.delete_all_items && mClearWishListAsyncTask == null && wishListAdapter.getItemCount() > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button starts the clear; the negative button shares the
                    // listener and simply lets the dialog close.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mClearWishListAsyncTask = new ClearWishList();
                            // The clear goes to wish_product_url with clear=1, not to the URL that
                            // loaded the list.
                            mClearWishListAsyncTask.execute(getString(R.string.wish_product_url) + "?clear=1");
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setMessage(getString(R.string.are_you_sure_delete_items))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
        }

        // The superclass result is returned even after the dialog is shown, so the menu tap is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the back_button id is acted on; any other view id is ignored.
     */
    public void manageClicks(View itemClicked) {
        switch (itemClicked.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * Fetches the wish list and parses each entry of the items array into a WishListItem.
     */
    class LoadWishList extends AsyncTask<String, Void, Boolean> {

        /**
         * Stays -1 unless the server reply carries error_code; NoInternet receives -1 for a null
         * response or a parse failure.
         */
        private int errorCode = -1;
        private String errorString = "";
        /**
         * Rows are collected here off the UI thread and merged into wishListItems only in
         * onPostExecute.
         */
        private List<WishListItem> loadedItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {

            String wishUrl = args[0];

            String url = GC.makeFullAddress(wishUrl, "", getApplicationContext());
            GC.monitorLog(url);

            JSONObject response = new WebRequest().makeWebServiceCall(getApplicationContext(), url, "GET");

            try {
                if (response != null) {
                    try {
                        // A reply counts as a server error only when both error_code and error can
                        // be read. For a normal reply such as {"items":[...]}, getInt throws, and
                        // the catch block below becomes the success path.
                        errorCode = response.getInt("error_code");
                        errorString = response.getString("error");

                        return false;
                    } catch (Exception e) {
                        String imageUrl;
                        String title;
                        String price;
                        String oldPrice;
                        String uniqueId;
                        int productStatus;

                        // A missing items key throws from inside the catch block; the outer
                        // JSONException handler then returns false.
                        JSONArray wishItems = response.getJSONArray("items");
                        for (int i = 0; i < wishItems.length(); i++) {
                            JSONObject wishItem = wishItems.getJSONObject(i);

                            WishListItem itemData = new WishListItem();

                            // Every field is required. One missing key aborts the whole parse with
                            // false, though items already added stay in loadedItems.
                            imageUrl = wishItem.getString("thumb");
                            itemData.setImageUrl(imageUrl);

                            title = wishItem.getString("title");
                            itemData.setTitle(title);

                            price = wishItem.getString("price");
                            itemData.setPrice(price);

                            oldPrice = wishItem.getString("old_price");
                            itemData.setOldPrice(oldPrice);

                            uniqueId = wishItem.getString("id");
                            itemData.setUniqueId(uniqueId);

                            productStatus = wishItem.getInt("product_status");
                            itemData.setProductStatus(productStatus);

                            loadedItems.add(itemData);
                        }
                    }
                } else {
                    // A null response means the request itself failed, so errorCode remains -1.
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // This runs before the success check, so rows parsed before a failure are appended
            // too. On failure the activity finishes anyway.
            wishListItems.addAll(loadedItems);
            // Stop Progress View
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);

            if (success) {
                // A successful load with zero rows shows the empty-state text instead of
                // refreshing the adapter.
                if (wishListItems.size() > 0) {
                    wishListAdapter.notifyDataSetChanged();
                } else {
                    ((TypefacedTextView) findViewById(R.id.nothing_text)).setVisibility(View.VISIBLE);
                }
            } else {
                // Failure hands the error code and message to NoInternet, together with this
                // screen's name under whichActivity.
                Intent internetDisconnectIntent = new Intent(WishProductList.this, NoInternet.class);
                internetDisconnectIntent.putExtra("whichActivity", "WishProductList");
                internetDisconnectIntent.putExtra("errorCode", errorCode);
                internetDisconnectIntent.putExtra("errorMessage", errorString);
                startActivity(internetDisconnectIntent);
                // Finishing here means leaving NoInternet does not return to a screen with an
                // empty list.
                finish();
            }

        }
    }

    /**
     * Sends the clear-all request and reads the server's boolean clear flag to decide whether the
     * local list is emptied.
     */
    class ClearWishList extends AsyncTask<String, Void, Boolean> {

        private int errorCode = -1;
        private String errorString = "";
        private boolean clear = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {

            String wishUrl = args[0];

            String url = GC.makeFullAddress(wishUrl, "", getApplicationContext());
            GC.monitorLog(url);

            JSONObject response = new WebRequest().makeWebServiceCall(getApplicationContext(), url, "GET");

            try {
                if (response != null) {
                    try {
                        errorCode = response.getInt("error_code");
                        errorString = response.getString("error");

                        return false;
                    } catch (Exception e) {
                        // The reply must contain a boolean clear key; if it is missing, the outer
                        // handler returns false and only a toast is shown.
                        clear = response.getBoolean("clear");
                    }
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Stop Progress View
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);

            if (success) {
                // A successful reply with clear set to false leaves the rows untouched.
                if (clear) {
                    wishListAdapter.clearAll();

                    ((TypefacedTextView) findViewById(R.id.nothing_text)).setVisibility(View.VISIBLE);
                }
            } else {
                GC.makeToast(WishProductList.this, errorString);
            }

            // Reset on every outcome, so the delete-all item works again after a failure.
            mClearWishListAsyncTask = null;
        }
    }
}
