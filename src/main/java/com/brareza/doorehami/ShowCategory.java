/*
 * Builds a category screen from a list of configured items: image sliders, a tree of sub-pages
 * shown as an expandable list, horizontal product rows and banners. getItemsOfConfig counts the
 * product rows first, and onCreate uses that count to size the parallel per-row arrays. loadWidget
 * then walks the items in order, adding views to dynamicLayout and starting background loads.
 * Results arrive through the LoadSliderImage, LoadBanners and LoadProducts callbacks, which hand
 * the work to the main thread. A failed load shows one toast, and for the last product row a fail
 * layout whose try-again clears the screen and runs loadWidget again.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareza.doorehami.adapters.ExpandableListAdapter;
import com.brareza.doorehami.adapters.InfinitePagerAdapter;
import com.brareza.doorehami.adapters.OwlAdapter;
import com.brareza.doorehami.adapters.ProductHorizontalAdapter;
import com.brareza.doorehami.adapters.SlidingImageAdapter;
import com.brareza.doorehami.customclasses.AddBanners;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.customclasses.LoadBanners;
import com.brareza.doorehami.customclasses.LoadSliderImage;
import com.brareza.doorehami.customclasses.ShowFailLayout;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.CircleIndicator;
import com.brareza.doorehami.customviews.InfiniteViewPager;
import com.brareza.doorehami.customviews.TypefacedButton;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.BannerImageItem;
import com.brareza.doorehami.items.ProductHorizontalItem;
import com.brareza.doorehami.items.SliderImageItem;
import com.brareza.doorehami.items.StickyPageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that receives slider, banner and page-info results through the implemented callback
 * interfaces, and retries loading through ClickedTryAgain.
 */
public class ShowCategory extends AppBaseActivity implements
        LoadBanners.getBanners, LoadSliderImage.getSliderImages, GetPageInfo.GetInfo, AddBanners.prepareBanners, AddBanners.prepareCategoryBanners, AddBanners.prepareOwlSliderBanners,
        ShowFailLayout.ClickedTryAgainI {
    /**
     * dynamicLayout receives every generated widget in config order; failLayout is handed to
     * ShowFailLayout when the last product row fails.
     */
    LinearLayout dynamicLayout, failLayout;

    /**
     * Every page read from the local database; the parent and child lists below are filtered from
     * it.
     */
    ArrayList<StickyPageItem> listAllPages;
    /**
     * Direct sub-pages of this category, matched on uniqueId; their order sets the group order in
     * the expandable list.
     */
    ArrayList<StickyPageItem> listParentPages;
    /**
     * Sub-pages of the parent pages, collected parent by parent, used to fill each group's
     * children.
     */
    ArrayList<StickyPageItem> listChildPages;

    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    /**
     * Group titles in listParentPages order; listDataChild maps each title to its child titles.
     */
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;

    View sliderLayout;
    private String uniqueId, categoryTitle;
    /**
     * One map per configured widget, read from the "category_items" config; keys such as "type",
     * "query", "title" and the margin values drive loadWidget and fillInfinityWidget.
     */
    List<HashMap<String, String>> listOfItems;
    /**
     * Number of "product" items in the config, and so the length of every per-row array below; it
     * must be set before onCreate allocates them.
     */
    byte countHorizontalProducts = 0;
    /**
     * Per-row arrays share one index: the row's position among the product items, 0 to
     * countHorizontalProducts - 1.
     */
    TextView[] horizontalTitle;
    ArrayList<ProductHorizontalItem>[] horizontalList;
    LinearLayout[] productsBox;
    boolean[] loadingMore, errorInLoadProducts;
    /**
     * Count of sliders, lists and product rows added so far; banners do not raise it, and the
     * count is passed to AddBanners.
     */
    int numInsertedElement;
    boolean categoryListStatus = false;
    /**
     * Highest page requested so far for each row; starts at 1 because the first request carries no
     * page parameter.
     */
    int[] lastScrollingPage;
    /**
     * True once a row's header and RecyclerView exist, so later pages only notify the adapter.
     */
    boolean[] horizontalViewsPlaced;
    ProductHorizontalAdapter[] horizontalAdapter;
    /**
     * Maps a row index back to the item's position in listOfItems, e.g. items [slider, product]
     * give productsOriginalPlace[0] = 1.
     */
    int[] productsOriginalPlace;
    /**
     * Base URL for each row; scrolling appends "&page=N" to it.
     */
    String[] productsUrl;
    /**
     * When set by the launching intent, the back button starts SplashActivity before finishing.
     */
    boolean backToHome;
    /**
     * Makes sure the internet-failure toast appears once for the activity, whichever loader fails
     * first.
     */
    boolean errorToastShow;

    /**
     * When false every group gets an empty child list, so a group tap opens its products directly.
     */
    boolean showCategorySecondLevel;

    /**
     * Becomes true after the first try-again and is passed to ShowFailLayout together with
     * failLayoutR.
     */
    private boolean failLayoutStatus = false;
    RelativeLayout failLayoutR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_category);
        // Must run before the arrays below are sized, because it sets countHorizontalProducts;
        // with no product items every array has length 0.
        getItemsOfConfig();

        /*
        can select that show second level in pseudo level category_group_list
        or not!
        Default: True
         */
        numInsertedElement = 0;
        errorToastShow = false;
        backToHome = false;
        showCategorySecondLevel = true;
        failLayoutR = null;
        // The config value replaces the true default set just above.
        showCategorySecondLevel = GC.getBoolConfig(this, "global_config", "expandable_list_seconnd_level");
        Intent inputIntent = getIntent();

        // uniqueId is the page whose sub-pages, products and banners are shown; categoryTitle only
        // goes into the app bar.
        backToHome = inputIntent.getBooleanExtra("backToHome", false);
        uniqueId = inputIntent.getStringExtra("uniqueId");
        categoryTitle = inputIntent.getStringExtra("categoryTitle");
        this.dynamicLayout = (LinearLayout) this.findViewById(R.id.dynamicLayout);
        this.failLayout = this.findViewById(R.id.fail_layout);
        this.horizontalTitle = new TextView[countHorizontalProducts];
        this.horizontalList = new ArrayList[countHorizontalProducts];
        this.productsBox = new LinearLayout[countHorizontalProducts];
        this.loadingMore = new boolean[countHorizontalProducts];
        this.lastScrollingPage = new int[countHorizontalProducts];
        this.horizontalViewsPlaced = new boolean[countHorizontalProducts];
        this.horizontalAdapter = new ProductHorizontalAdapter[countHorizontalProducts];
        this.productsOriginalPlace = new int[countHorizontalProducts];
        errorInLoadProducts = new boolean[countHorizontalProducts];
        // New boolean arrays already hold false; these fills match the resets in ClickedTryAgain.
        Arrays.fill(errorInLoadProducts, false);
        Arrays.fill(horizontalViewsPlaced, false);
        this.productsUrl = new String[countHorizontalProducts];
        /**
         * Set the appbar configuration
         */
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // A custom title view replaces the built-in title, which is switched off just above.
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        ((TextView) v.findViewById(R.id.title)).setText(this.categoryTitle);
        actionBar.setCustomView(v);

        /*
        Load layouts
         */
        this.loadWidget();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.signOperation();
        // Rebuilds the options menu so onCreateOptionsMenu redraws the basket badge with the
        // current count, e.g. after returning from Cart.
        invalidateOptionsMenu();
    }

    /**
     * Adds one view per configured item to dynamicLayout in config order and starts its background
     * load. Sliders and banners load with the item index as their thread id. The list item is
     * built at once from the database. Product rows only get an empty box here, filled later by
     * LoadProducts.
     */
    public void loadWidget() {
        int i;
        // Counts product items as they appear, so the first product item gets row 0, the next row
        // 1, and so on.
        int horizontalPlace = 0;
        for (i = 0; i < this.listOfItems.size(); i++) {
            HashMap<String, String> item = this.listOfItems.get(i);
            if (item.get("type").equalsIgnoreCase("slider")) {
                numInsertedElement++;
                // Only the most recently inflated slider is kept in this field, and
                // getSliderOutput fills that view.
                this.sliderLayout = LayoutInflater.from(this).inflate(R.layout.slider_layout, null);
                dynamicLayout.addView(this.sliderLayout);
                new LoadSliderImage(this, String.valueOf(i), item.get("query"), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (item.get("type").equalsIgnoreCase("list")) {
                numInsertedElement++;
                this.listAllPages = new ArrayList<>();
                this.listParentPages = new ArrayList<>();
                this.listChildPages = new ArrayList<>();

                // Set here but not read elsewhere in this class.
                this.categoryListStatus = true;
                LinearLayout.LayoutParams paramsExpandable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout expandableLayout = new LinearLayout(this);
                expandableLayout.setOrientation(LinearLayout.VERTICAL);
                expandableLayout.setPadding(25, 10, 25, 10);
                expandableLayout.setLayoutParams(paramsExpandable);
                // The title and the card are added inside expandableLayout, which is already
                // attached, so they appear in the order added.
                dynamicLayout.addView(expandableLayout);

                TypefacedTextView expandableTitle = new TypefacedTextView(this);
                expandableTitle.setLayoutParams(paramsExpandable);
                expandableTitle.setText(item.get("title"));
                expandableTitle.setTextSize(16);
                expandableTitle.setPadding(10, 10, 10, 5);
                expandableTitle.setTextColor(getResources().getColor(R.color.expandable_list_title_color));
                expandableLayout.addView(expandableTitle);

                CardView categoryCard = new CardView(this);
                categoryCard.setLayoutParams(paramsExpandable);
                categoryCard.setCardElevation(GC.dpToPx(2));
                categoryCard.setUseCompatPadding(true);
                expandableLayout.addView(categoryCard);

                expListView = new ExpandableListView(this);
                // The same params object was passed to the earlier views, so this gravity change
                // is applied to an object they also reference.
                paramsExpandable.gravity = Gravity.END;
                expListView.setLayoutParams(paramsExpandable);
                ColorDrawable expandableDividerColor = new ColorDrawable(getResources().getColor(R.color.divider_color));
                expListView.setDivider(expandableDividerColor);
                expListView.setDividerHeight(GC.dpToPx(1));
                expListView.setSelector(getResources().getDrawable(R.drawable.expandable_selector));
                expListView.setGroupIndicator(null);
                expListView.setVerticalScrollBarEnabled(false);
                expListView.setHorizontalScrollBarEnabled(false);
                expListView.setBackgroundColor(getResources().getColor(R.color.expandable_bg));
                categoryCard.addView(expListView);
                DBHelper localDB = ((AppStarter) this.getApplication()).appDB;

                this.listAllPages = localDB.getAllPages();
                StickyPageItem pageItem;
                int c;
                // Keeps pages whose parent equals this category, compared without regard to case.
                for (c = 0; c < this.listAllPages.size(); c++) {
                    pageItem = this.listAllPages.get(c);
                    if (pageItem.getPageParent().equalsIgnoreCase(this.uniqueId)) {
                        this.listParentPages.add(pageItem);
                    }
                }


                // Collects the children of every parent page into one flat list;
                // prepareExpandableList splits it per parent again.
                for (c = 0; c < this.listParentPages.size(); c++) {
                    pageItem = this.listParentPages.get(c);
                    this.listChildPages.addAll(this.getSelectedPage(pageItem.getPageId()));
                }

                prepareExpandableList();

            } else if (item.get("type").equalsIgnoreCase("product")) {
                numInsertedElement++;
                this.horizontalList[horizontalPlace] = new ArrayList<>();
                this.loadingMore[horizontalPlace] = false;
                this.lastScrollingPage[horizontalPlace] = 1;
                // Builds the row URL from the item's query and this page, e.g. the category
                // products URL + GC.makeQuery(item) + "&page_id=" + uniqueId.
                this.productsUrl[horizontalPlace] = this.getString(R.string.category_products_url) + GC.makeQuery(item) + "&page_id=" + this.uniqueId;
                this.productsOriginalPlace[horizontalPlace] = i;
                this.productsBox[horizontalPlace] = new LinearLayout(this);
                this.productsBox[horizontalPlace].setOrientation(LinearLayout.VERTICAL);
                this.dynamicLayout.addView(this.productsBox[horizontalPlace]);
                horizontalPlace++;

            } else if (item.get("type").equalsIgnoreCase("banners")) {
                // The configured query is expected to end with a parameter name, since uniqueId is
                // appended to it directly.
                new LoadBanners(this, String.valueOf(i), (item.get("query") + this.uniqueId), this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        }

        // Starts the first page of every row after the loop, so every productsUrl entry is already
        // filled; each task gets its row index and that URL.
        for (i = 0; i < countHorizontalProducts; i++) {
            new LoadProducts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(i), this.productsUrl[i]);
        }


        TypefacedTextView pleaseWaitText = this.findViewById(R.id.please_wait_text);
        // Hidden as soon as the widgets are laid out, without waiting for the background loads.
        pleaseWaitText.setVisibility(View.GONE);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.basketAction);
        // Draws the basket icon with the application's basketCount as a counter.
        menuItem.setIcon(GC.buildCounterDrawable(this, ((AppStarter) this.getApplication()).basketCount, R.drawable.basket_icon));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.searchAction) {
            Intent searchIntent = new Intent(this, SearchActivity.class);
            startActivity(searchIntent);

        } else if (id == R.id.basketAction) {
            Intent basketManegeIntent = new Intent(this, Cart.class);
            startActivity(basketManegeIntent);

        }

        // Both actions start an activity and still pass the item to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /////////////////////
    //This is for tree menu
    ////////////////////


    private void prepareExpandableList() {
        // Builds the group titles and child titles and attaches the adapter. Children are keyed by
        // group title, so two parents with the same title share one map entry, and the later
        // parent's children replace the earlier ones.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        for (int i = 0; i < this.listParentPages.size(); i++) {
            StickyPageItem categoryItem = this.listParentPages.get(i);
            listDataHeader.add(categoryItem.getPageTitle());

            // With no child pages at all, every group gets an empty list.
            if (this.listChildPages.size() > 0) {
                ArrayList childList = new ArrayList();
                for (int j = 0; j < this.listChildPages.size(); j++) {
                    StickyPageItem childItem = this.listChildPages.get(j);
                    if (categoryItem.getPageId().equalsIgnoreCase(childItem.getPageParent())) {
                        childList.add(childItem.getPageTitle());
                    }
                }

                // Second level hidden: the children are collected but dropped, so every group acts
                // as a leaf.
                if (this.showCategorySecondLevel) {
                    listDataChild.put(listDataHeader.get(i), childList);

                } else {
                    listDataChild.put(listDataHeader.get(i), new ArrayList());

                }

            } else {
                listDataChild.put(listDataHeader.get(i), new ArrayList());
            }
        }

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);
        expListView.setChildDivider(getResources().getDrawable(R.color.divider_color));

        // Passes -1 here, while the group click passes the tapped group position.
        this.listAdapter.setListViewHeight(expListView, -1);
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                GC.monitorLog("Group clicked");
                // A group with children gets its height recomputed, and returning false lets the
                // list expand or collapse it. A group without children opens its products.
                if (listAdapter.getChildrenCount(groupPosition) > 0) {
                    listAdapter.setListViewHeight(parent, groupPosition);
                } else {
                    StickyPageItem pageItem = listParentPages.get(groupPosition);
                    Intent categoryProducts = new Intent(ShowCategory.this, CategoryProducts.class);
                    // LevelId is only sent when second-level children are hidden, i.e. when the
                    // tapped parent stands for its whole subtree.
                    if (!showCategorySecondLevel) {
                        categoryProducts.putExtra("LevelId", pageItem.getPageId());
                    }
                    categoryProducts.putExtra("pageTitle", pageItem.getPageTitle());
                    HashMap<String, String> item = new HashMap<>();
                    item.put("sort", "date");
                    item.put("order", "desc");
                    // Products of the tapped page are requested newest first: the sort=date and
                    // order=desc query followed by "&page_id=" and the page id.
                    categoryProducts.putExtra("categoryUrlExtra", GC.makeQuery(item) + "&page_id=" + pageItem.getPageId());
                    categoryProducts.putExtra("order", "new");
                    startActivity(categoryProducts);
                }

                return false;
            }

        });

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                GC.monitorLog("child clicked");

                // getSelectedPage filters listAllPages in the same order childList was built from,
                // so childPosition maps to the same page that was shown.
                // childPosition is relative to the clicked group's own children
                StickyPageItem pageItem = getSelectedPage(listParentPages.get(groupPosition).getPageId()).get(childPosition);
                Intent categoryProducts = new Intent(ShowCategory.this, CategoryProducts.class);
                categoryProducts.putExtra("pageTitle", pageItem.getPageTitle());
                // Unlike the group path, no sort query is added; only the page id goes in the URL
                // extra.
                categoryProducts.putExtra("categoryUrlExtra", "&page_id=" + pageItem.getPageId());
                categoryProducts.putExtra("order", "new");
                startActivity(categoryProducts);
                return false;
            }
        });


    }

    /**
     * Builds a product row on its first non-empty load: sets margins from the config, inflates the
     * header chosen by the item's theme, wires the "full list" button and attaches a horizontal
     * RecyclerView that pages in more products as the user scrolls to the end.
     */
    private void fillInfinityWidget(final int whichHorizontal) {
        int place = this.productsOriginalPlace[whichHorizontal];
        final HashMap<String, String> item = this.listOfItems.get(place);

        final String itemsTheme = item.get("items_theme");
        final String themeModel = item.get("theme");
        // Set before the views are built, so any later load for this row takes the notify path in
        // LoadProducts.
        this.horizontalViewsPlaced[whichHorizontal] = true;
        // Margins come from the item as dp strings; a missing or non-numeric value makes parseInt
        // throw.
        this.productsBox[whichHorizontal].setPadding(GC.dpToPx(Integer.parseInt(item.get("margin_side"))),
                GC.dpToPx(Integer.parseInt(item.get("margin_top"))),
                GC.dpToPx(Integer.parseInt(item.get("margin_side"))),
                GC.dpToPx(Integer.parseInt(item.get("margin_bottom"))));

        int xmlId = GC.getXmlId(themeModel);


        // This is for adding header fixed Widget
        final View widgetHeaderXML = LayoutInflater.from(this).inflate(
                xmlId, null);
        // Only widget_box is attached to the row's box; the button, the header text and the
        // RecyclerView are found in the same inflated layout.
        LinearLayout widgetBox = widgetHeaderXML.findViewById(R.id.widget_box);
        TypefacedButton fullListButton = widgetHeaderXML
                .findViewById(R.id.full_list);
        // measure(0, 0) gives the button a measured width before layout, which sets the header
        // padding below so the text starts after the button plus 10 dp.
        fullListButton.measure(0, 0);
        fullListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent categoryProducts = new Intent(ShowCategory.this, CategoryProducts.class);
                categoryProducts.putExtra("pageTitle", item.get("title"));
                categoryProducts.putExtra("categoryUrlExtra", GC.makeQuery(item)
                        + "&page_id=" + uniqueId);
                // The item's "key" becomes the order extra for the full list.
                categoryProducts.putExtra("order", item.get("key"));
                startActivity(categoryProducts);
            }
        });
        TypefacedTextView headerText = widgetHeaderXML
                .findViewById(R.id.header_text);
        headerText.setText(item.get("title"));
        headerText.setPadding(fullListButton.getMeasuredWidth() + GC.dpToPx(10), 0, 0, 0);
        this.productsBox[whichHorizontal].addView(widgetBox);


        // This is for adding Products
        RecyclerView infinityRecyclerView = widgetHeaderXML.findViewById(R.id.infinity_rv);
        final WrapContentLinearLayoutManager infinityLM = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean the row is laid out reversed.
            infinityLM.setReverseLayout(true);
        }
        infinityRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = infinityLM.getChildCount();
                int totalItemCount = infinityLM.getItemCount();
                int firstVisibleItemPosition = infinityLM.findFirstVisibleItemPosition();

                // While a load for this row is running, scrolling requests nothing more.
                if (!loadingMore[whichHorizontal]) {
                    // Fires only when the row holds more items than are visible and the last item
                    // is on screen.
                    if ((visibleItemCount < totalItemCount) && (firstVisibleItemPosition + visibleItemCount == totalItemCount)) {
                        int numberItemsPage = GC.getIntConfig(ShowCategory.this, "global_config", "number_item_page");
                        int newItemCount = totalItemCount + numberItemsPage;
                        // Page number of the next batch: with 10 items per page and 10 loaded, (10
                        // + 10) / 10 = 2; with 20 loaded it gives 3.
                        int page = newItemCount / numberItemsPage;
                        // Each page is requested once; a failed load lowers lastScrollingPage so
                        // the same page can be requested again.
                        if (page > lastScrollingPage[whichHorizontal]) {
                            lastScrollingPage[whichHorizontal] = page;
                            new ShowCategory.LoadProducts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(whichHorizontal),
                                    productsUrl[whichHorizontal] + "&page=" + page);
                        }
                    }
                }
            }
        });
        infinityRecyclerView.setLayoutManager(infinityLM);
        // The adapter gets the row's own list object, which LoadProducts appends to before
        // notifying.
        this.horizontalAdapter[whichHorizontal] = new ProductHorizontalAdapter(this.horizontalList[whichHorizontal], this, itemsTheme);
        infinityRecyclerView.setAdapter(this.horizontalAdapter[whichHorizontal]);

    }


    @Override
    public void getBannersOutput(int errorCode, final String errorString, boolean done, int whichThread, final ArrayList<BannerImageItem> bannerImagesList) {
        // Only a successful, non-empty result adds banners; AddBanners runs on the main thread and
        // reads numInsertedElement at that moment.
        if (done) {
            if (bannerImagesList.size() > 0) {
                ShowCategory.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AddBanners(ShowCategory.this, bannerImagesList, numInsertedElement, dynamicLayout).addBanners();
                    }
                });
            }
        } else {
            // The flag is read on the callback's thread and set on the main thread inside the
            // posted block.
            if (!errorToastShow) {
                ShowCategory.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        errorToastShow = true;
                    }
                });

            }
        }

    }

    @Override
    public void getSliderOutput(int errorCode, String errorString, boolean done, int whichThread, final ArrayList<SliderImageItem> sliderImagesList, final int sliderDimensionX, final int sliderDimensionY) {
        if (done) {
            // The views are changed inside a block posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                    if (sliderImagesList != null) {
                        if (sliderImagesList.size() > 0) {
                            // With exactly one image the indicator box is hidden; a null or empty
                            // list hides the whole slider.
                            if (sliderImagesList.size() == 1) {
                                LinearLayout indicatorBoxMarginer = sliderLayout.findViewById(R.id.indicator_box_marginer);
                                indicatorBoxMarginer.setVisibility(View.GONE);
                            }
                            InfiniteViewPager sliderPager = sliderLayout.findViewById(R.id.slider_pager);
                            CircleIndicator sliderIndicator = sliderLayout.findViewById(R.id.slider_indicator);
                            prepareSliderImages(sliderPager, sliderIndicator, false, sliderImagesList, sliderDimensionX, sliderDimensionY, null);
                        } else {
                            sliderLayout.setVisibility(View.GONE);
                        }

                    } else {
                        sliderLayout.setVisibility(View.GONE);
                    }


                }
            });

        } else {
            if (!errorToastShow) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        errorToastShow = true;
                    }
                });


            }
        }

    }

    @Override
    public void prepareSliderImages(InfiniteViewPager sliderPager, CircleIndicator sliderIndicator, boolean bannerSlider, ArrayList<SliderImageItem> sliderImages, final int sliderDimX, final int sliderDimY, final RelativeLayout bannerSliderLayout) {
        // Reverses the caller's list in place, so index NUM_PAGES - 1 then holds the first image
        // received.
        Collections.reverse(sliderImages);
        PagerAdapter adapter = new SlidingImageAdapter(this, sliderImages, "", 0, bannerSlider, new SlidingImageAdapter.OnImageLoad() {
            @Override
            public void onImageLoad(int imageHeight, boolean loadFirstImage) {
                if (!bannerSlider && loadFirstImage) {
                    sliderLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Sizes the main slider to the screen width with the source aspect ratio, e.g.
                    // width 1080 with 1000 x 400 gives round(1080 * 0.4) = 432 px.
                    sliderLayout.getLayoutParams().height = Math.round((float) GC.getScreenWidth(ShowCategory.this) * ((float) sliderDimY / (float) sliderDimX));
                    sliderLayout.requestLayout();
                } else if (loadFirstImage) {
                    bannerSliderLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    bannerSliderLayout.getLayoutParams().height = imageHeight;
                    bannerSliderLayout.requestLayout();
                }
            }

        });

        PagerAdapter pagerAdapter = new InfinitePagerAdapter(adapter);
        sliderPager.setAdapter(pagerAdapter);
        final int NUM_PAGES = sliderImages.size();
        sliderPager.setCurrentItem(NUM_PAGES - 1);

        // The indicator is attached only when there is more than one page to show.
        if (NUM_PAGES > 1) {
            if (sliderIndicator != null) {
                sliderIndicator.setViewPager(sliderPager);
            }
        }

    }


    @Override
    public void prepareOwlSliderImages(LinearLayout owlLayout, RecyclerView owl_rv, ArrayList<SliderImageItem> sliderImages) {
        LinearLayoutManager lim = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        OwlAdapter owlAdapter = new OwlAdapter(sliderImages, this, new OwlAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String title, String id) {
                GC.monitorLog("title: " + title + " , id: " + id);
                Intent categoryProducts = new Intent(ShowCategory.this, CategoryProducts.class);
                // A tapped item opens the products filtered by its brand id, titled with the brand
                // title.
                categoryProducts.putExtra("categoryUrlExtra", "&brand_id=" + id);
                categoryProducts.putExtra("pageTitle", getString(R.string.brand_products_list) + " " + title);
                categoryProducts.putExtra("order", "new");
                startActivity(categoryProducts);
            }
        });
        owl_rv.setLayoutManager(lim);
        owl_rv.setAdapter(owlAdapter);

    }


    @Override
    public void prepareCategorySliderImages(final RelativeLayout sliderLayout, final InfiniteViewPager sliderPager, boolean bannerSlider, final ArrayList<SliderImageItem> sliderImages) {
        // Reverses the caller's list in place, as prepareSliderImages does, before building the
        // pager.
        Collections.reverse(sliderImages);
        PagerAdapter adapter = new SlidingImageAdapter(this, sliderImages, "", 2, bannerSlider, new SlidingImageAdapter.OnImageLoad() {
            @Override
            public void onImageLoad(int imageHeight, boolean loadFirstImage) {


                // Arrows are added only for more than one image, once the first image reports its
                // height; the overlay takes that height so it covers the image.
                if (sliderImages.size() > 1 && (loadFirstImage)) {
                    View sliderArrowsLayoutXML = LayoutInflater.from(ShowCategory.this).inflate(R.layout.slider_arrows_layout, null);
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
                    sliderArrowsLayoutXML.setLayoutParams(rlp);
                    sliderLayout.addView(sliderArrowsLayoutXML);
                    RelativeLayout leftLayout = sliderArrowsLayoutXML.findViewById(R.id.left_layout);
                    leftLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sliderPager.goPrior();

                        }
                    });

                    RelativeLayout rightLayout = sliderArrowsLayoutXML.findViewById(R.id.right_layout);
                    rightLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sliderPager.goNext();

                        }
                    });
                }
            }

        });

        InfinitePagerAdapter pagerAdapter = new InfinitePagerAdapter(adapter);
        sliderPager.setAdapter(pagerAdapter);

        // Starts on the last index, which after the reverse holds the first image received.
        sliderPager.setCurrentItem(sliderImages.size() - 1);

    }


    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode, String title, String brandId, String task, String entry) {
        // Forwards the page info to GC.gotoPageByInfo, which decides where to navigate.
        GC.gotoPageByInfo(this, linkUrl, linkType, pageId, postId, moduleCode, title, brandId, task, entry);
    }

    public void manageClicks(View btnClicked) {
        switch (btnClicked.getId()) {
            case R.id.back_button:
                // When the screen was opened with backToHome, the splash screen is started before
                // this activity finishes.
                if (backToHome) {
                    Intent splashIntent = new Intent(this, SplashActivity.class);
                    startActivity(splashIntent);
                }
                finish();
                break;
        }
    }

    //
    //RETRIEVE DATA FROM CONFIG XML FILE
    //
    private void getItemsOfConfig() {
        // Reads the widget list and counts product items. The count is a byte, so more than 127
        // product items wrap to a negative count and the array allocation in onCreate throws.
        this.listOfItems = GC.getItemsConfig(this, "category_items");
        for (int i = 0; i < this.listOfItems.size(); i++) {
            if (this.listOfItems.get(i).get("type").equalsIgnoreCase("product")) {
                this.countHorizontalProducts++;
            }
        }
    }


    //****************
    //This is for tree menu
    //**********************
    private ArrayList<StickyPageItem> getSelectedPage(String parent) {
        // Returns the pages whose parent matches the given id without regard to case, in
        // listAllPages order; only direct children are returned.
        int c;
        StickyPageItem pageItem = new StickyPageItem();
        ArrayList<StickyPageItem> childPages = new ArrayList<>();
        for (c = 0; c < this.listAllPages.size(); c++) {
            pageItem = this.listAllPages.get(c);
            if (pageItem.getPageParent().equalsIgnoreCase(parent)) {
                childPages.add(pageItem);

            }
        }

        return childPages;
    }

    @Override
    public void ClickedTryAgain(RelativeLayout _failLayoutR) {
        // failLayoutStatus and the passed layout are handed to ShowFailLayout if loading fails
        // again.
        this.failLayoutStatus = true;
        this.failLayoutR = _failLayoutR;
        Arrays.fill(errorInLoadProducts, false);
        Arrays.fill(horizontalViewsPlaced, false);
        // The old views are removed, then loadWidget builds everything again and restarts every
        // background load.
        this.dynamicLayout.removeAllViews();
        loadWidget();
    }


    /**
     * Loads one page of products for one row. args[0] is the row index and args[1] the URL. The
     * items are parsed in the background and appended to the row's list on the main thread, where
     * the row is built or refreshed. A failure is recorded in errorInLoadProducts and handled in
     * onPostExecute.
     */
    class LoadProducts extends AsyncTask<String, String, Integer> {
        // products read in the background, added to the row's list on the main thread
        ArrayList<ProductHorizontalItem> loadedItems = new ArrayList<>();

        protected void onPreExecute() {

            super.onPreExecute();
        }

        //** run in async thread
        protected Integer doInBackground(String... args) {
            final int whichHorizontal = Integer.parseInt(args[0]);
            GC.monitorLog("whichHorizontal: "+whichHorizontal);

            final String productsUrl = args[1];
            // Set here and cleared in onPostExecute, so the scroll listener starts no second load
            // for this row in between.
            loadingMore[whichHorizontal] = true;
            JSONObject response;

            String fullAddress = GC.makeFullAddress(productsUrl, "", getApplicationContext());
            GC.monitorLog(fullAddress);
            response = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress, "GET");
            try {
                // A null response marks the row as failed; no items are added.
                if (response == null) {
                    errorInLoadProducts[whichHorizontal] = true;
                    return whichHorizontal;
                } else {
                    // Each product needs thumb, title, price, old_price, id and product_status. A
                    // missing key throws JSONException and marks the row failed, but items parsed
                    // before it stay in loadedItems.
                    JSONArray products = response.getJSONArray("items");
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.getJSONObject(i);
                        ProductHorizontalItem newData = new ProductHorizontalItem();
                        newData.setImageUrl(product.getString("thumb"));
                        newData.setTitle(product.getString("title"));
                        newData.setPrice(product.getString("price"));
                        newData.setOldPrice(product.getString("old_price"));
                        newData.setUniqueId(product.getString("id"));
                        newData.setProductStatus(product.getInt("product_status"));
                        loadedItems.add(newData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorInLoadProducts[whichHorizontal] = true;
            }

            GC.monitorLog("Finish Load Products " + whichHorizontal);
            return whichHorizontal;
        }

        @Override
        protected void onPostExecute(final Integer whichHorizontal) {
            // onPostExecute already runs on the main thread, so runOnUiThread runs this block at
            // once.
            ShowCategory.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Items are appended whether or not the load failed.
                    horizontalList[whichHorizontal].addAll(loadedItems);
                    if (!errorInLoadProducts[whichHorizontal]) {
                        if (horizontalList[whichHorizontal].size() > 0) {
                            // The header and list are built on the first non-empty success. An
                            // empty first load leaves the row's box without content. Later pages
                            // only notify the adapter, which holds the same list that this block
                            // appends to.
                            if (!horizontalViewsPlaced[whichHorizontal]) {
                                fillInfinityWidget(whichHorizontal);
                            } else {
                                // Only one inserted position is reported, and a full data-set
                                // change follows, so every appended item is shown.
                                horizontalAdapter[whichHorizontal].notifyItemInserted(horizontalList[whichHorizontal].size() - 1);
                                horizontalAdapter[whichHorizontal].notifyDataSetChanged();
                            }
                        }
                    } else {
                        if (!errorToastShow) {
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                            errorToastShow = true;
                        }
                        // Rolls back the failed page, e.g. a failed page 3 sets the value to 2, so
                        // the next scroll to the end requests page 3 again.
                        if (lastScrollingPage[whichHorizontal] > 1) {
                            lastScrollingPage[whichHorizontal]--;
                        }
                        // Cleared so the row's next load is judged on its own result.
                        errorInLoadProducts[whichHorizontal] = false;
                        // Only a failure of the last product row shows the fail layout; earlier
                        // rows only get the toast.
                        if (countHorizontalProducts == (whichHorizontal+1)){
                            new ShowFailLayout(ShowCategory.this, failLayout, failLayoutStatus, failLayoutR).show();
                        }
                    }

                    // Cleared after the result is handled, which lets the scroll listener start
                    // the next page.
                    loadingMore[whichHorizontal] = false;
                }
            });
        }

    }


}
