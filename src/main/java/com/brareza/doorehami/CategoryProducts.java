/*
 * Shows a category's products as a paged list loaded from a web service, with sorting, an in-stock
 * filter and a toggle between one and two columns. onCreate reads the intent extras, builds an
 * optional strip of sub-pages from the app database, completes the query string in
 * categoryUrlExtra, starts the first LoadProducts task and wires a scroll listener that asks for
 * later pages. Each LoadProducts task fetches JSON in the background, then on the main thread
 * appends the parsed items to the shared verticalProducts list and notifies the adapter. The flags
 * loadingMore, firstLoadingProducts and lastScrollingPage are shared between the scroll listener
 * and the task to stop overlapping page requests and to decide how failures are handled. Changing
 * the sort or the stock switch clears the list, rebuilds the query and reloads from the first
 * page.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.ProductVerticalAdapter;
import com.brareza.doorehami.adapters.SubPagesAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.SortingPopup;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.ScrollingGridLayoutManager;
import com.brareza.doorehami.customviews.ScrollingLinearLayoutManager;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.ProductVerticalItem;
import com.brareza.doorehami.items.ResultItem;
import com.brareza.doorehami.items.StickyPageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryProducts extends AppBaseActivity {

    /**
     * whichIdQuery stays empty here and is only put in front of the page parameter.
     * categoryUrlExtra holds the query suffix sent with every request, including the sort, order
     * and status parameters that initBeforeRunQuery adds.
     */
    String pageTitle, brandId, whichIdQuery = "", CategoryProductsUrl;
    /**
     * loadingMore is true while a page request is pending, so the scroll listener starts no second
     * one. firstLoadingProducts is true until a load succeeds and decides whether a failure opens
     * the no-connection screen.
     */
    boolean loadingMore = false, firstLoadingProducts = true, switchExistStatus = false;
    ProductVerticalAdapter categoryAdapter;
    RecyclerView categoryRecyclerView;
    ArrayList<ProductVerticalItem> verticalProducts;
    ScrollingLinearLayoutManager linearLayoutManager;
    ScrollingGridLayoutManager gridLayoutManager;
    ImageButton categoryView;
    String categoryUrlExtra = "";
    /**
     * lastScrollingPage is the highest page number requested so far; page 1 is the load with no
     * page parameter. dyValue is the summed vertical scroll distance, used as the offset from the
     * top of the list.
     */
    int lastScrollingPage = 1, dyValue = 0;
    TextView sortText;
    String order = "new";
    /**
     * onScrollLocked is set while the back-to-top button's smooth scroll runs. backToHome makes
     * the back button open the splash screen before this screen closes.
     */
    boolean onScrollLocked = false, backToHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_products);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        final FloatingActionButton topScroll = (FloatingActionButton) findViewById(R.id.top_scroll);
        // Tints the back-to-top button with the fab colour at 75% opacity.
        topScroll.setBackgroundTintList(ColorStateList.valueOf(GC.getColorWithAlpha(getResources().getColor(R.color.fab_bg), 0.75f)));
        topScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks the scroll listener so the animated scroll to the top does not show or
                // hide this button or start paging.
                onScrollLocked = true;
                // categoryViewStatus is kept on the application object and is shared by every
                // screen. "single" means the vertical list manager and "double" means the
                // two-column grid, so the scroll must go through whichever manager is attached.
                if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single"))
                    linearLayoutManager.smoothScrollToPosition(categoryRecyclerView, null, 0);
                else if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("double"))
                    gridLayoutManager.smoothScrollToPosition(categoryRecyclerView, null, 0);
                topScroll.hide();
            }
        });

        final Intent inputIntent = getIntent();
        // A sub-page strip is built only when a LevelId extra is given and the database holds
        // child pages for it.
        backToHome = inputIntent.getBooleanExtra("backToHome", false);
        pageTitle = inputIntent.getStringExtra("pageTitle");
        String LevelId = inputIntent.getStringExtra("LevelId");
        if (LevelId != null && !LevelId.isEmpty()) {
            ArrayList<StickyPageItem> listChildPages = ((AppStarter) getApplication()).appDB.getPages(LevelId);
            if (listChildPages.size() > 0) {
                List<ResultItem> subPagesList = new ArrayList<>();
                ResultItem firstData = new ResultItem();
                firstData.setTitle(getString(R.string.sub_category));
                // The first entry carries only a heading title and no id, and acts as the label of
                // the strip.
                subPagesList.add(firstData);
                for (int i = 0; i < listChildPages.size(); i++) {
                    StickyPageItem subItem = listChildPages.get(i);
                    GC.monitorLog("subItem.getPageId(): " + subItem.getPageId());
                    ResultItem newData = new ResultItem();
                    newData.setUniqueId(subItem.getPageId());
                    newData.setTitle(subItem.getPageTitle());
                    subPagesList.add(newData);
                }

                RecyclerView subPageRV = (RecyclerView) findViewById(R.id.sub_pages_rv);
                subPageRV.setVisibility(View.VISIBLE);

                subPageRV.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                SubPagesAdapter subPagesAdapter = new SubPagesAdapter(subPagesList, this, new SubPagesAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(String title, String id) {
                        // A chosen sub-page opens a new instance of this screen filtered by
                        // page_id and sorted by newest. No LevelId is passed, so that screen shows
                        // no sub-page strip of its own.
                        Intent categoryProducts = new Intent(CategoryProducts.this, CategoryProducts.class);
                        categoryProducts.putExtra("pageTitle", title);
                        categoryProducts.putExtra("categoryUrlExtra", "&page_id=" + id);
                        categoryProducts.putExtra("order", "new");
                        startActivity(categoryProducts);
                    }
                });

                subPageRV.setAdapter(subPagesAdapter);
            }
        }
        LayoutInflater inflator = LayoutInflater.from(this);
        View titleView = inflator.inflate(R.layout.appbar_title, null);
        TextView title = (TextView) titleView.findViewById(R.id.title);
        title.setText(pageTitle);
        actionBar.setCustomView(titleView);
        // An order of "phone_model" is treated as "new" for both the label and the sort
        // parameters.
        order = inputIntent.getStringExtra("order");
        // If the intent does not set the stock switch, its default comes from the global config
        // flag.
        switchExistStatus = inputIntent.getBooleanExtra("switchExistStatus", GC.getBoolConfig(this, "global_config", "category_products_show_all_products"));

        if (order.equalsIgnoreCase("phone_model"))
            order = "new";

        sortText = (TextView) findViewById(R.id.sort_text);
        // Any order value not listed here is labelled as newest products.
        if (order.equalsIgnoreCase("new"))
            sortText.setText(getString(R.string.new_products));
        else if (order.equalsIgnoreCase("top"))
            sortText.setText(getString(R.string.top_view));
        else if (order.equalsIgnoreCase("ascPrice"))
            sortText.setText(getString(R.string.asc_price));
        else if (order.equalsIgnoreCase("descPrice"))
            sortText.setText(getString(R.string.desc_price));
        else
            sortText.setText(getString(R.string.new_products));
        Switch switchExist = (Switch) findViewById(R.id.switch_exist);
        switchExist.setTypeface(((AppStarter) getApplicationContext()).getLightFont());
        if (switchExistStatus)
            switchExist.setChecked(true);
        else
            switchExist.setChecked(false);

        CategoryProductsUrl = getString(R.string.category_products_url);

        // The extra may already carry filters such as page_id; the sort and status parameters are
        // added to it later.
        categoryUrlExtra = inputIntent.getStringExtra("categoryUrlExtra");
        verticalProducts = new ArrayList<ProductVerticalItem>();
        categoryRecyclerView = (RecyclerView) findViewById(R.id.category_recycler_view);
        // With true, only a status=1 filter is added, and only if the switch is on and the extra
        // has no status yet. The list and adapter are not touched, which matters because the
        // adapter is not created until further down.
        initBeforeRunQuery(true);

        LoadProducts request = new LoadProducts("no_scroll");
        // The first request passes empty parameters, so it asks for the first page without a page
        // number.
        request.execute(CategoryProductsUrl + categoryUrlExtra, "");
        categoryView = (ImageButton) findViewById(R.id.category_view_button);
        CardView commandButtonsView = (CardView) findViewById(R.id.command_buttons_cv);
        // Both layout managers are created up front so the view toggle can swap between them and
        // keep their scroll state.
        linearLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false, 1250);
        gridLayoutManager = new ScrollingGridLayoutManager(this, 2, 1250);

        categoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // After the top button starts a smooth scroll, the lock holds while the motion is
                // upward or still. The first downward movement releases it, so the scroll-to-top
                // does not toggle the button or trigger paging. The distance still counts, so
                // dyValue stays the offset from the top.
                if (onScrollLocked)
                    onScrollLocked = dy <= 0;
                // While locked, the distance still counts so dyValue stays correct when the lock
                // is released.
                if (onScrollLocked)
                    dyValue += dy;

                if (!onScrollLocked) {
                    dyValue += dy;
                    // Moving down hides the button. Moving up shows it only after more than 5000
                    // pixels from the top, and hides it again once back within that distance.
                    if (dy > 0 && topScroll.getVisibility() == View.VISIBLE)
                        topScroll.hide();
                    else if (dyValue > 5000 && dy < 0 && topScroll.getVisibility() != View.VISIBLE)
                        topScroll.show();
                    else if (dyValue <= 5000 && dy < 0 && topScroll.getVisibility() == View.VISIBLE)
                        topScroll.hide();

                    int firstVisibleItemPosition = 0;
                    if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single"))
                        firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    else if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("double"))
                        firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();

                    if (dy > 0) //check for scroll down
                    {
                        int visibleItemCount = 0, totalItemCount = 0;

                        if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single")) {
                            visibleItemCount = linearLayoutManager.getChildCount();
                            totalItemCount = linearLayoutManager.getItemCount();
                        } else if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("double")) {
                            visibleItemCount = gridLayoutManager.getChildCount();
                            totalItemCount = gridLayoutManager.getItemCount();
                        }


                        if (!loadingMore) {
                            // Loads more only when the list does not fit on screen and the last
                            // visible item is the last loaded item, meaning the user has reached
                            // the bottom.
                            if (visibleItemCount < totalItemCount && (firstVisibleItemPosition + visibleItemCount) == totalItemCount) {
                                loadingMore = true;

                                // Calculating the page number for next part of page feed
                                int numberItemsPage = GC.getIntConfig(CategoryProducts.this, "global_config", "number_item_page");
                                // Works out the next page from the item count. For example, with
                                // 10 items per page and 10 loaded, newItemCount is 20 and page is
                                // 2; with 20 loaded, page is 3.
                                int newItemCount = totalItemCount + numberItemsPage;
                                int page = newItemCount / numberItemsPage;
                                // Comparing with lastScrollingPage stops the same page from being
                                // requested twice while the bottom stays visible.
                                if (page > lastScrollingPage) {
                                    lastScrollingPage = page;
                                    LoadProducts request = new LoadProducts("scroll");
                                    request.execute(CategoryProductsUrl + categoryUrlExtra, whichIdQuery + "&page=" + page);
                                }


                            }
                        }

                    }
                }
            }
        });
        // The toggle icon shows the layout the button will switch to, not the current one.
        if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single")) {
            categoryView.setImageDrawable(getResources().getDrawable(R.drawable.category_view2));
            categoryRecyclerView.setLayoutManager(linearLayoutManager);
        } else if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("double")) {
            categoryView.setImageDrawable(getResources().getDrawable(R.drawable.category_view1));
            categoryRecyclerView.setLayoutManager(gridLayoutManager);
        }

        // The adapter calls back to make the list visible if it is hidden.
        categoryAdapter = new ProductVerticalAdapter(verticalProducts, this, new ProductVerticalAdapter.showRecycler() {
            @Override
            public void showRecycleView() {
                if (categoryRecyclerView.getVisibility() == View.INVISIBLE)
                    categoryRecyclerView.setVisibility(View.VISIBLE);
            }
        });
        categoryRecyclerView.setAdapter(categoryAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        GC.TrackAnalyticPage(this, pageTitle);
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the basket counter is
        // redrawn after returning from other screens.
        signOperation();
        invalidateOptionsMenu();
    }

    public void manageClicks(View clicked) {
        switch (clicked.getId()) {
            case R.id.back_button:
                if (backToHome) {
                    Intent splashIntent = new Intent(this, SplashActivity.class);
                    startActivity(splashIntent);
                }
                finish();
                break;
            case R.id.sort_button:
                // The popup starts on the current order. Picking an order updates the label,
                // resets the list and query, and reloads from page one.
                final SortingPopup sortingDialog = new SortingPopup(this, order, ((AppStarter) getApplicationContext()).getLightFont(), this, new SortingPopup.GetWhichOrder() {
                    @Override
                    public void onOrderClick(String _order) {
                        order = _order;
                        if (order.equalsIgnoreCase("new"))
                            sortText.setText(getString(R.string.new_products));
                        else if (order.equalsIgnoreCase("top"))
                            sortText.setText(getString(R.string.top_view));
                        else if (order.equalsIgnoreCase("ascPrice"))
                            sortText.setText(getString(R.string.asc_price));
                        else if (order.equalsIgnoreCase("descPrice"))
                            sortText.setText(getString(R.string.desc_price));
                        else
                            sortText.setText(getString(R.string.new_products));

                        // Clears the list, resets paging and rebuilds the sort and status
                        // parameters for the new order.
                        initBeforeRunQuery(false);
                        LoadProducts request = new LoadProducts("no_scroll");
                        request.execute(CategoryProductsUrl + categoryUrlExtra, "");
                    }
                });

                sortingDialog.show();
                break;
            case R.id.category_view_button:
                if (((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single")) {
                    changeCategoryView("double");
                } else {
                    changeCategoryView("single");
                }
                break;
            case R.id.switch_exist:
                // The flag is flipped before the query is rebuilt, so initBeforeRunQuery adds or
                // leaves out status=1 to match the switch's new state.
                switchExistStatus = !switchExistStatus;
                initBeforeRunQuery(false);
                LoadProducts request = new LoadProducts("no_scroll");
                request.execute(CategoryProductsUrl + categoryUrlExtra, "");
                break;
        }
    }

    /**
     * Stores the new mode on the application object, reads the first visible position from the
     * manager that is still attached, animates the list out, attaches the other manager and
     * scrolls it to that position. It then sets a new adapter over the same verticalProducts list
     * and animates the list back in.
     */
    private void changeCategoryView(String categoryViewStatus) {
        ((AppStarter) getApplication()).categoryViewStatus = categoryViewStatus;
        int currentPosition;
        if (categoryViewStatus.equalsIgnoreCase("double")) {
            categoryView.setImageResource(R.drawable.category_view1);
            // When switching to "double", the linear manager is the one attached, so the position
            // is read from it; the reverse applies for "single".
            currentPosition = linearLayoutManager.findFirstVisibleItemPosition();
        } else {
            categoryView.setImageResource(R.drawable.category_view2);
            currentPosition = gridLayoutManager.findFirstVisibleItemPosition();
        }
        categoryRecyclerView.setVisibility(View.VISIBLE);
        categoryRecyclerView.setAlpha(1.0f);
        // animate
        categoryRecyclerView.animate()
                .translationY(categoryRecyclerView.getHeight())
                .alpha(0.0f);

        if (categoryViewStatus.equalsIgnoreCase("single")) {
            categoryRecyclerView.setLayoutManager(linearLayoutManager);
            linearLayoutManager.scrollToPosition(currentPosition);
        } else if (categoryViewStatus.equalsIgnoreCase("double")) {
            categoryRecyclerView.setLayoutManager(gridLayoutManager);
            gridLayoutManager.scrollToPosition(currentPosition);
        }

        categoryAdapter = new ProductVerticalAdapter(verticalProducts, this, new ProductVerticalAdapter.showRecycler() {
            @Override
            public void showRecycleView() {
                if (categoryRecyclerView.getVisibility() == View.INVISIBLE)
                    categoryRecyclerView.setVisibility(View.VISIBLE);
            }
        });
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryRecyclerView.setVisibility(View.VISIBLE);
        categoryRecyclerView.setAlpha(0.0f);
        // animate
        categoryRecyclerView.animate()
                .translationY(0)
                .alpha(1.0f);
    }

    /**
     * Fetches one page of products. loadType "no_scroll" is a full reload that uses the centre
     * spinner and a full adapter refresh; any other value is a next-page load that uses the bottom
     * spinner and a range insert. The arguments are the base URL and the extra parameters, joined
     * together.
     */
    class LoadProducts extends AsyncTask<String, String, Boolean> {
        /**
         * errorCode stays -1 unless the server returns an error object, which onPostExecute uses
         * to tell a server error from a network or parse failure.
         */
        private int errorCode = -1;
        private String errorString = "";
        private String loadType = "no_scroll";
        CircularProgressView progressView, scrollProgressView;
        int oldPlace, newItemCount = 0;
        // products read in the background, added to verticalProducts on the main thread
        ArrayList<ProductVerticalItem> loadedItems = new ArrayList<>();

        LoadProducts(String _loadType) {
            loadType = _loadType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView = (CircularProgressView) findViewById(R.id.progress_view);
            progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));
            scrollProgressView = (CircularProgressView) findViewById(R.id.scroll_progress);
            scrollProgressView.setColor(getResources().getColor(R.color.colorPrimaryDark));
            if (loadType.equalsIgnoreCase("no_scroll")) {
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation();
            } else {
                scrollProgressView.setVisibility(View.VISIBLE);
                scrollProgressView.startAnimation();
            }
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String productsUrl = args[0];
            String parameters = args[1];
            boolean result = true;
            // Also set here so the flag holds for the whole request, including reloads not started
            // by scrolling.
            loadingMore = true;

            String fullAddress = GC.makeFullAddress(productsUrl + parameters, "", getApplicationContext());
            GC.monitorLog(fullAddress);
            WebRequest webRequest = new WebRequest();
            JSONObject response = webRequest.makeWebServiceCall(getApplicationContext(), fullAddress, "GET");

            try {
                // A null response counts as a network failure: errorCode stays -1 and false is
                // returned.
                if (response == null) {
                    return false;
                } else {
                    // A response with an error_code is a server error and returns false. If
                    // error_code is absent, getInt throws and control falls into the catch, which
                    // treats the response as a product page.
                    try {
                        errorCode = response.getInt("error_code");
                        errorString = response.getString("error");
                        return false;
                    } catch (Exception e) {
                        try {
                            // The thumbnail size is read only once, while the first slot is still
                            // 0. The third slot holds the height-to-width ratio, for example y 300
                            // and x 200 give 1.5, or 1 when the width is not positive. A missing
                            // dimension object is ignored.
                            if (((AppStarter) getApplication()).thumbImage[0] == 0.0f) {
                                JSONObject thumbImageDimension = response.getJSONObject("dimension").getJSONObject("normal");
                                ((AppStarter) getApplication()).thumbImage[0] = thumbImageDimension.getInt("x");
                                ((AppStarter) getApplication()).thumbImage[1] = thumbImageDimension.getInt("y");
                                if (((AppStarter) getApplication()).thumbImage[0] > 0)
                                    ((AppStarter) getApplication()).thumbImage[2] = ((AppStarter) getApplication()).thumbImage[1] / ((AppStarter) getApplication()).thumbImage[0];
                                else
                                    ((AppStarter) getApplication()).thumbImage[2] = 1.0f;
                            }
                        } catch (Exception ex) {
                        }
                        // A missing items array throws JSONException, so the load fails with
                        // errorCode still -1.
                        JSONArray jsonProducts = response.getJSONArray("items");

                        // Records how many arrived, for the range notification after the load. A
                        // page with no items gives a count of 0.
                        newItemCount = jsonProducts.length();
                        for (int i = 0; i < jsonProducts.length(); i++) {
                            JSONObject itemJson = jsonProducts.getJSONObject(i);
                            ProductVerticalItem itemData = new ProductVerticalItem();
                            itemData.setImageUrl(itemJson.getString("thumb"));
                            itemData.setTitle(itemJson.getString("title"));
                            itemData.setPrice(itemJson.getString("price"));
                            itemData.setOldPrice(itemJson.getString("old_price"));
                            itemData.setUniqueId(itemJson.getString("id"));
                            // Any missing field in any item throws and fails the whole page. Items
                            // parsed before that stay in loadedItems but are never added, because
                            // the result is false.
                            itemData.setProductStatus(itemJson.getInt("product_status"));
                            loadedItems.add(itemData);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Both spinners are stopped and hidden whichever one was shown.
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
            scrollProgressView.setVisibility(View.GONE);
            scrollProgressView.stopAnimation();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result) {
                        // After any success, later failures no longer open the no-connection
                        // screen.
                        firstLoadingProducts = false;
                        // where the appended items start, for the range notification below
                        oldPlace = verticalProducts.size();
                        verticalProducts.addAll(loadedItems);

                        // An empty list after loading shows the nothing-found text instead.
                        if (verticalProducts.size() > 0) {
                            ((TypefacedTextView) findViewById(R.id.nothing_text)).setVisibility(View.GONE);

                            // A next-page load notifies only the new range, starting at the old
                            // size. For example, 20 existing items and 10 new give an insert at 20
                            // with a count of 10.
                            if (!loadType.equalsIgnoreCase("no_scroll")) {
                                try {
                                    categoryAdapter.notifyItemRangeInserted(oldPlace, newItemCount);
                                } catch (Exception ex) {
                                }
                            } else
                                categoryAdapter.notifyDataSetChanged();

                        } else {
                            ((TypefacedTextView) findViewById(R.id.nothing_text)).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A failed page is taken back off the counter so the same page is
                        // requested again on the next scroll. For example, if page 3 fails,
                        // lastScrollingPage goes back to 2.
                        if (lastScrollingPage > 1)  // just for second time and above please note that the paramether page is begin from 1
                            lastScrollingPage--;

                        // A server error shows its message and closes the screen.
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                            finish();
                        } else if (firstLoadingProducts) {
                            // We check if it was first time retrieving feed to see if we have to display "no internet connection" page or just end it
                            Intent internetDisconnectIntent = new Intent(CategoryProducts.this, NoInternet.class);
                            internetDisconnectIntent.putExtra("whichActivity", "CategoryProducts");
                            internetDisconnectIntent.putExtra("categoryUrlExtra", categoryUrlExtra);
                            internetDisconnectIntent.putExtra("pageTitle", pageTitle);
                            internetDisconnectIntent.putExtra("order", order);
                            internetDisconnectIntent.putExtra("switchExistStatus", switchExistStatus);
                            internetDisconnectIntent.putExtra("LevelId", getIntent().getStringExtra("LevelId"));
                            internetDisconnectIntent.putExtra("backToHome", backToHome);
                            startActivity(internetDisconnectIntent);
                            finish();
                        }
                    }
                    // Runs after both success and failure, so scrolling can request pages again.
                    loadingMore = false;
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The basket icon is redrawn with the current count on the application object.
        MenuItem menuItem = menu.findItem(R.id.basketAction);
        menuItem.setIcon(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.basket_icon));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.searchAction) {
            Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
            startActivity(searchIntent);
        } else if (id == R.id.basketAction) {
            Intent basketManegeIntent = new Intent(this, Cart.class);
            startActivity(basketManegeIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds categoryUrlExtra from the given query, dropping empty parts and any sort, order or
     * status parameter. For example, "&sort=date&order=desc&page_id=7" becomes "&page_id=7".
     */
    private void deleteSortUrl(String query) {
        categoryUrlExtra = "";
        String[] queryPart = query.split("&");
        for (int i = 0; i < queryPart.length; i++) {
            GC.monitorLog("queryPart" + i + " " + queryPart[i]);
            if (queryPart[i].isEmpty() || queryPart[i].startsWith("sort=") || queryPart[i].startsWith("order=") || queryPart[i].startsWith("status="))
                continue;
            categoryUrlExtra += "&" + queryPart[i];
        }
    }

    /**
     * With false, resets the list, paging and first-load flag, then replaces the sort, order and
     * status parameters with ones for the current order and switch. With true, it only adds
     * status=1 when the switch is on and no status is present.
     */
    private void initBeforeRunQuery(boolean onlySwitch) {
        if (!onlySwitch) {
            // for initializing before we run query
            verticalProducts.clear();
            // Needs the adapter to exist, so the false path must only run after onCreate has set
            // it.
            categoryAdapter.notifyDataSetChanged();
            lastScrollingPage = 1;
            firstLoadingProducts = true;
            deleteSortUrl(categoryUrlExtra);
            HashMap<String, String> item = new HashMap<>();
            // An order not matched here adds no sort or order parameters, so the server's default
            // applies.
            if (order.equalsIgnoreCase("top")) {
                item.put("sort", "hit");
                item.put("order", "desc");
            } else if (order.equalsIgnoreCase("new")) {
                item.put("sort", "date");
                item.put("order", "desc");
            } else if (order.equalsIgnoreCase("ascPrice")) {
                item.put("sort", "price");
                item.put("order", "asc");
            } else if (order.equalsIgnoreCase("descPrice")) {
                item.put("sort", "price");
                item.put("order", "desc");
            }
            if (switchExistStatus)
                item.put("status", "1");

            // The new parameters go in front of the filters that deleteSortUrl kept.
            categoryUrlExtra = GC.makeQuery(item) + categoryUrlExtra;
        } else {
            if (switchExistStatus && categoryUrlExtra != null && !categoryUrlExtra.contains("status=")) {
                HashMap<String, String> item = new HashMap<>();
                item.put("status", "1");
                categoryUrlExtra = GC.makeQuery(item) + categoryUrlExtra;
            }
        }
    }
}
