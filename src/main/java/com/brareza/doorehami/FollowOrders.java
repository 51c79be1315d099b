/*
 * Shows the user's basket orders in a list with sticky headers, loading them page by page from
 * basket_order_url. The first page is requested in initOrdersList. The scroll listener asks for
 * the next page when the list reaches its end. Each LoadBasketOrders task adds its orders to
 * listBaskets and their products to listProducts, then rebuilds the StickyOrders adapter over both
 * lists. The listener and the task share loadingMore, lastScrollingPage and firstLoadingOrders to
 * keep requests one at a time and to undo a failed page.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.StickyOrders;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.BasketOrderItem;
import com.brareza.doorehami.items.BasketOrderProduct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FollowOrders extends AppCompatActivity {

    /**
     * The base address; later pages add "?page=N" to it.
     */
    String ordersUrl = "";
    /**
     * Set by the scroll listener when it reaches the list's end, and cleared only in
     * onPostExecute. While it is true, no further page is requested.
     */
    boolean loadingMore = false;
    /**
     * The highest page requested so far. It starts at 1, which stands for the first request, and
     * is stepped back after a failed load.
     */
    int lastScrollingPage = 1;
    /**
     * Stays true until a load succeeds. Only while it is true does a failure show an error toast
     * or open NoInternet.
     */
    boolean firstLoadingOrders = true;
    CircularProgressView progressView;
    CircularProgressView scrollProgressView;
    StickyListHeadersListView stickyList;
    /**
     * Holds one entry per order across all pages loaded so far. The list only grows.
     */
    ArrayList<BasketOrderItem> listBaskets;
    /**
     * Holds one row per product across all orders, each tagged with its basket's id. The list only
     * grows.
     */
    ArrayList<BasketOrderProduct> listProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_orders);
        //Appbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(FollowOrders.this);
        View v = inflater.inflate(R.layout.appbar_title, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getTitle());

        actionBar.setCustomView(v);

        initOrdersList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        GC.trackPageTitleInAnalytic(this);
    }

    public void manageClicks(View btnClicked) {
        switch (btnClicked.getId()) {
            case (R.id.back_button):
                finish();
                break;

        }
    }

    /**
     * Sets up the spinners and the list, starts the first load without a page parameter, then
     * installs the paging scroll listener.
     */
    private void initOrdersList() {
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));
        scrollProgressView = (CircularProgressView) findViewById(R.id.scroll_progress);
        scrollProgressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        ordersUrl = getString(R.string.basket_order_url);
        listBaskets = new ArrayList<BasketOrderItem>();
        listProducts = new ArrayList<BasketOrderProduct>();

        stickyList = (StickyListHeadersListView) findViewById(R.id.stickyList);

        progressView.startAnimation();
        new LoadBasketOrders().execute(ordersUrl);

        //scrolling list listener
        stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                //lock loading more until loading done
                if ((!loadingMore) && (visibleItemCount < totalItemCount)) {
                    //got to last item in listview
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount) {

                        // A list that fits on screen (visibleItemCount equal to totalItemCount)
                        // never requests more pages.
                        loadingMore = true;

                        int numberItemsPage = GC.getIntConfig(FollowOrders.this, "global_config", "number_item_page");
                        // number_item_page must be non-zero or the division throws. The server pages
                        // orders, not product rows. Example: 10 orders, 5 per page gives 15/5 = 3;
                        // 7 orders gives 12/5 = 2.
                        int newItemCount = listBaskets.size() + numberItemsPage;
                        int page = newItemCount / numberItemsPage;
                        // A page is requested only if it is higher than the last one asked for.
                        // With 5 per page, 7 orders gives page 2, which is not above 2 after page
                        // 2 was loaded, so nothing more is fetched.
                        if (page > lastScrollingPage) {
                            lastScrollingPage = page;

                            scrollProgressView.setVisibility(View.VISIBLE);
                            scrollProgressView.startAnimation();

                            //page is orders loaded/number_item_page+1, example: 5/5+1=2
                            new LoadBasketOrders().execute(ordersUrl + "?page=" + page);
                        }
                    }
                }
            }
        });

    }

    /**
     * Fetches one page of orders with GET and turns it into basket entries and product rows in the
     * shared lists. It then reports success or failure to the UI.
     */
    class LoadBasketOrders extends AsyncTask<String, String, Boolean> {
        /**
         * -1 means no server error was read, so a failure is treated as a connection problem.
         */
        private int errorCode = -1;
        private String errorString = "";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String ordersUrl = args[0];
            BasketOrderItem basketItem;
            BasketOrderProduct productItem;

            // The request address is built by GC.makeFullAddress from the page URL and logged.
            String fullAddress = GC.makeFullAddress(ordersUrl, "", getApplicationContext());
            GC.monitorLog(fullAddress);

            WebRequest webreq = new WebRequest();
            JSONObject jsonObject = webreq.makeWebServiceCall(getApplicationContext(), fullAddress, "GET");

            // A null reply means no data arrived. errorCode stays -1, which leads to NoInternet on
            // the first load.
            if (jsonObject == null) {
                return false;
            }
            // Only a reply with both "error_code" and "error" counts as a server error. Otherwise
            // the exception is ignored and parsing goes on.
            try {//if error occurs
                errorCode = jsonObject.getInt("error_code");
                errorString = jsonObject.getString("error");
                return false;
            } catch (Exception ignore) {
            }

            try {
                // A missing "baskets" key or any missing field throws JSONException and the load
                // returns false. Orders parsed before that point stay in the lists.
                JSONArray jsonArray = jsonObject.getJSONArray("baskets");
                GC.monitorLog(jsonArray.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject basketObj = jsonArray.getJSONObject(i);

                    basketItem = new BasketOrderItem();

                    basketItem.setBasketId(basketObj.getString("id"));
                    basketItem.setFamily(basketObj.getString("family"));
                    basketItem.setAddress(basketObj.getString("address"));
                    basketItem.setDate(basketObj.getString("date"));
                    basketItem.setStatusTitle(basketObj.getString("status_title"));
                    // The counter is the order's index within this page's reply, so it starts
                    // again at 0 on each page.
                    basketItem.setCounter(i);
                    basketItem.setBasketPrice(basketObj.getString("sum_price"));
                    basketItem.setOrderCode(basketObj.getString("session"));
                    listBaskets.add(basketItem);

                    JSONArray jsonItemArray = basketObj.getJSONArray("items");
                    for (int j=0;j<jsonItemArray.length();j++){
                        JSONObject basketItemObj = jsonItemArray.getJSONObject(j);

                        productItem = new BasketOrderProduct();
                        // Each product row carries its basket's id and total price, which ties the
                        // flat product list back to its order.
                        productItem.setBasketId(basketItem.getBasketId());
                        productItem.setProductId(basketItemObj.getString("id"));
                        productItem.setThumb(basketItemObj.getString("thumb"));
                        productItem.setCount(basketItemObj.getString("count"));
                        productItem.setPrice(basketItemObj.getString("price"));
                        productItem.setSumPrice(basketItemObj.getString("sum_price"));
                        productItem.setTitle(basketItemObj.getString("title"));
                        productItem.setVariantTitle(basketItemObj.getString("variant_title"));
                        productItem.setBasketPrice(basketItem.getBasketPrice());
                        // The first and last flags mark where an order's products begin and end. A
                        // single-item order gets both, and an order with no items adds no rows.
                        if (j==0){
                            productItem.setFirstItem(true);
                        }else {
                            productItem.setFirstItem(false);
                        }
                        if (j==jsonItemArray.length()-1){
                            productItem.setLastItem(true);
                        }else {
                            productItem.setLastItem(false);
                        }

                        listProducts.add(productItem);
                    }
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Both spinners are hidden whatever the result, before the list is updated.
         */
        protected void onPostExecute(final Boolean success) {
            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
            scrollProgressView.setVisibility(View.GONE);
            scrollProgressView.stopAnimation();

            runOnUiThread(new Runnable() {

                public void run() {
                    if (success) {
                        firstLoadingOrders = false;
                        // Each successful page builds a new adapter over the complete lists
                        // instead of adding rows to the old one.
                        if (listProducts.size() > 0) {
                            // The position is read before setAdapter so the list can scroll back
                            // to where the user was after the rebuild.
                            int lastVisibleItemPosition = stickyList.getLastVisiblePosition();
                            StickyOrders stickyAdapter = new StickyOrders(FollowOrders.this, listBaskets, listProducts);
                            stickyList.setAdapter(stickyAdapter);
                            stickyList.setSelection(lastVisibleItemPosition);
                        } else {
                            // The empty message is shown only when there are no product rows at
                            // all, even if orders without items were loaded.
                            TypefacedTextView txtEmpty = (TypefacedTextView) findViewById(R.id.empty_text);
                            txtEmpty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // After the first successful load, a failed later page is silent and only
                        // undoes the page counter.
                        if (firstLoadingOrders) {
                            if (errorCode != -1) {
                                GC.makeToast(getApplicationContext(), errorString);
                            } else {
                                //no internet connection go to page to try_again to load sites
                                Intent InternetDisconnectIntent =
                                        new Intent(FollowOrders.this, NoInternet.class);
                                InternetDisconnectIntent.putExtra("whichActivity", "FollowOrders");
                                startActivity(InternetDisconnectIntent);
                                finish();
                            }
                        }
                        // Stepping back lets the same page pass the page > lastScrollingPage check
                        // again and be retried on the next scroll to the end.
                        if (lastScrollingPage > 1) {
                            lastScrollingPage--;
                        }
                    }

                    // Cleared on every result so that scrolling can trigger the next load.
                    loadingMore = false;
                }
            });
        }
    }
}
