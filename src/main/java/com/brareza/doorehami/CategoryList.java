/*
 * Shows the store's category tree from the local database in one of four layouts, chosen by the
 * "category_list_type" config value: a sticky-header list, parent titles over thumbnail grids
 * built in code, a side column of top-level pages beside a sticky list, or one tab per parent.
 * onCreate picks the layout and reads the launching intent. It then calls prepareCategoryList at
 * once, or keeps polling every 250 ms until the application reports its pages saved.
 * getPagesAndChilds fills the static listParentPages and listChildPages lists, which every layout
 * and the tab fragments read. Clicking a child opens it through GC.showCategoryPage, and a parent
 * with no children is opened directly instead of being listed.
 */
package com.brareza.doorehami;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.CategoryTabsAdapter;
import com.brareza.doorehami.adapters.ScrollingCategoryAdapter;
import com.brareza.doorehami.adapters.StickyAdapter;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.StickyPageItem;

import java.util.ArrayList;
import java.util.Collections;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CategoryList extends AppCompatActivity {

    Context context;
    LayoutInflater inflator;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Read from the "isFullCategory" extra, which defaults to true. When it is true, the title is
     * the all-products string and the parents are the top-level pages. When it is false,
     * limitPageItem is built from the other extras.
     */
    private boolean isFullCategory;
    /**
     * Set true when a childless page has been opened directly. onWindowFocusChanged then rebuilds
     * the list once the user comes back. While it is true, getPagesAndChilds also skips its own
     * direct open and finish.
     */
    boolean pageNoHaveLevel3Status = false;
    private DBHelper localDB = null;
    /**
     * Stays 0 when the screen shows all categories; otherwise holds the numeric parentId extra,
     * and the tabs layout uses it to choose the first selected tab.
     */
    int defaultParent = 0;
 /**
  * Static so the static PlaceholderFragment and getTabItems can reach them without an activity
  * reference. Each onCreate replaces both lists, so fragments read the lists of whichever instance
  * ran onCreate last.
  */
 static ArrayList<StickyPageItem> listParentPages, listChildPages;
    RecyclerView category_recycler_view;
    /**
     * Non-null only when the screen was opened for one parent, until onWindowFocusChanged clears
     * it.
     */
    StickyPageItem limitPageItem;
    CircularProgressView progressView;
    Handler handlerRunPrepareCategoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than the four named ones falls back to category_list.
        // prepareCategoryList only has branches for the four names, so it fills views only for
        // those.
        String categoryListType = GC.getStringConfig(CategoryList.this, "global_config", "category_list_type");

        if (categoryListType.equalsIgnoreCase("normal")) {
            //use category_list layout here
            setContentView(R.layout.category_list);
        }else if (categoryListType.equalsIgnoreCase("together")){
            //use category_list2 layout here
            setContentView(R.layout.category_list2);
        }
        else if (categoryListType.equalsIgnoreCase("sidebar")){
            //use category_list3 layout here
            setContentView(R.layout.category_list3);
        }
        else if (categoryListType.equalsIgnoreCase("tabs")){
            //use category_list_tabs layout here
            setContentView(R.layout.category_list_tabs);
        }
        else {
            //use category_list layout
            setContentView(R.layout.category_list);
        }



        //*********** Local database ****************
        localDB = ((AppStarter) getApplication()).appDB;
        //*********** Init global variables ***************
        context = this;

        //*********** Initial variables **************
        //Page ProgressBar
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        //******** Get parameters from previous page ******
        Intent inputIntent = getIntent();
        // A missing extra counts as the full category list, so a plain launch shows every
        // top-level page.
        isFullCategory = inputIntent.getBooleanExtra("isFullCategory", true);

        //******* Initial custom appBar ****************
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        //set ActionBar
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        if (isFullCategory) {
            ((TextView) v.findViewById(R.id.title)).setText(getString(R.string.all_products_list));
        } else {
            ((TextView) v.findViewById(R.id.title)).setText(inputIntent.getStringExtra("parentTitle"));
            //Create Selected Category Item
            limitPageItem = new StickyPageItem();

            // The parentId extra must be a decimal integer string, because it is parsed into
            // defaultParent below and Integer.parseInt throws NumberFormatException otherwise.
            limitPageItem.setPageId(inputIntent.getStringExtra("parentId"));
            limitPageItem.setPageImage(inputIntent.getStringExtra("parentImage"));
            limitPageItem.setPageModule(inputIntent.getStringExtra("parentModule"));
            limitPageItem.setPageOrder(inputIntent.getStringExtra("parentOrder"));
            limitPageItem.setPageParent(inputIntent.getStringExtra("parentParent"));
            limitPageItem.setPageTitle(inputIntent.getStringExtra("parentTitle"));
            limitPageItem.setMenuTitle(inputIntent.getStringExtra("parentMenuTitle"));
            defaultParent = Integer.parseInt(limitPageItem.getPageId());
        }
        actionBar.setCustomView(v);

        //*********** Prepare Category List ****************

        listParentPages = new ArrayList<StickyPageItem>();
        listChildPages = new ArrayList<StickyPageItem>();

        //Check DataBase Pages Status
        if (  ((AppStarter) getApplication()).pagesSaved) {
            // The pages are already stored, so the list is built at once and the progress view is
            // never shown.
            prepareCategoryList();
        } else {
            //Page ProgressBar
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            handlerRunPrepareCategoryList = new Handler();
            // RunPrepareCategoryList keeps re-posting itself at this 250 ms interval until the
            // application flag turns true.
            handlerRunPrepareCategoryList.postDelayed(RunPrepareCategoryList, 250);
        }


    }


    @Override
    public void onResume() {
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the basket icon picks up a
        // count changed on another screen.
        super.onResume();
        //Update Basket Number
        invalidateOptionsMenu();

    }
    @Override
    public void onStart() {
        super.onStart();
        //Send To Google Analytic
        GC.trackPageTitleInAnalytic(CategoryList.this);
    }
    /**
     * Removing the pending callbacks keeps the polling runnable from calling prepareCategoryList
     * after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        //Stop polling for saved pages
        if (handlerRunPrepareCategoryList != null)
            handlerRunPrepareCategoryList.removeCallbacks(RunPrepareCategoryList);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is true only after a childless category was opened directly from here.
        // Regaining focus therefore means the user came back from that page, and the list is
        // rebuilt from the root.
        if (hasFocus && pageNoHaveLevel3Status){
            //Clear Old Pages
            pageNoHaveLevel3Status = false;
            GC.monitorLog("Yes!!! Goto Item Repair");
            // With limitPageItem null, prepareCategoryList asks for parent "0", and
            // getPagesAndChilds skips the childless direct-open check.
            limitPageItem = null;
            listParentPages.clear();
            listChildPages.clear();
            //Show new Items
            prepareCategoryList();
        }
    }

    // Polls until the database pages are saved, then builds the list
    private Runnable RunPrepareCategoryList = new Runnable() {
        // Each tick checks the application flag once. When the flag is set, it builds the list and
        // hides the progress view; otherwise it schedules the next tick 250 ms later.
        @Override
        public void run() {
            if (  ((AppStarter) getApplication()).pagesSaved) {
                GC.monitorLog("DataBase Pages Is Ready!");
                //Remove Handler
                handlerRunPrepareCategoryList.removeCallbacks(RunPrepareCategoryList);
                //Prepare Menu
                prepareCategoryList();
                progressView.setVisibility(View.GONE);
                progressView.stopAnimation();
            } else {
                handlerRunPrepareCategoryList.postDelayed(RunPrepareCategoryList, 250);
            }
        }
    };

    /**
     * Fills the two shared lists for the selected parent (or the root "0"), then builds the views
     * of the active layout from them. Views are looked up by id, so the layout picked in onCreate
     * must contain the ids used by the matching branch.
     */
    private void prepareCategoryList(){
        String categoryListType = GC.getStringConfig(CategoryList.this, "global_config", "category_list_type");
            if (limitPageItem != null ) {
                getPagesAndChilds(limitPageItem.getPageId());
            }else
                getPagesAndChilds("0");
        if (categoryListType.equalsIgnoreCase("normal")) {
            //prepare category list normal layout here
            //****** All Products with Sticky ListView ********
            //sticky listview
            StickyListHeadersListView stickyList = (StickyListHeadersListView) findViewById(R.id.stickyList);
            // The click handler uses the clicked position directly as an index into
            // listChildPages. The adapter's rows must therefore follow listChildPages in the same
            // order, one row per child.
            StickyAdapter adapter = new StickyAdapter(CategoryList.this, listParentPages, listChildPages);
            stickyList.setAdapter(adapter);
            //Items Listeners
            stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    StickyPageItem childItem = listChildPages.get(position);
                    GC.showCategoryPage(CategoryList.this, childItem.getPageId(), childItem.getPageTitle());
                }
            });
            //Section Listeners
            stickyList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                    // The header id is used as the parent page id, and its title is read back from
                    // the database before opening that page.
                    String clickedHeaderId = String.valueOf(headerId);
                    String clickedHeaderTitle = localDB.getPageTitle(clickedHeaderId);
                    GC.showCategoryPage(CategoryList.this, clickedHeaderId, clickedHeaderTitle);
                }
            });

        }else if (categoryListType.equalsIgnoreCase("together")){
            //prepare category list together layout here
            //All Parent With Childs In Linearlayout
            TypefacedTextView pleaseWaittext = (TypefacedTextView) findViewById(R.id.please_wait_text);
            //Show Please Wait Text
            pleaseWaittext.setVisibility(View.VISIBLE);

            // Builds, for each parent, a vertical block with the parent title over a grid of child
            // thumbnails, and adds every block to the "categories" container.
            LinearLayout category;
            LinearLayout categories = (LinearLayout) findViewById(R.id.categories);
            // startPlace carries over between parents, so each parent's scan resumes where the
            // previous one stopped. This works because getPagesAndChilds appends children grouped
            // by parent, in listParentPages order.
            int counter, startPlace = 0;
            // The defaults give one column whose item width is the screen width in pixels minus 10
            // px, used on screens of 200 dip or less.
            int numColumn = 1, screenWidthInDIP = ((AppStarter) getApplicationContext()).screenWidthInDIP;
            LinearLayout.LayoutParams xmlParams = new LinearLayout.LayoutParams(GC.dpToPx(screenWidthInDIP) - 10, LinearLayout.LayoutParams.WRAP_CONTENT);
            int imageMaxWidth = 115;
            if (screenWidthInDIP > 200) {
                // The column count is the integer quotient of the screen width by the computed
                // thumb width. For example, if a 360 dip screen gives a thumb width of 120,
                // numColumn is 3 and each item is 120 dp wide.
                imageMaxWidth = GC.getCategoryThumbWidth(imageMaxWidth, 10, screenWidthInDIP);
                numColumn = screenWidthInDIP / imageMaxWidth;
                xmlParams = new LinearLayout.LayoutParams(GC.dpToPx(imageMaxWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            int hPadding = GC.dpToPx(5);
            int vPadding = GC.dpToPx(18);
            for (int i = 0; i < listParentPages.size(); i++) {
                //Create Parent Item
                StickyPageItem pageItem = listParentPages.get(i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                category = new LinearLayout(getApplicationContext());
                category.setLayoutParams(params);
                category.setPadding(0, vPadding, 0, vPadding);
                category.setOrientation(LinearLayout.VERTICAL);
                category.setGravity(Gravity.CENTER_HORIZONTAL);
                TypefacedTextView categoryTitle = new TypefacedTextView(this);
                categoryTitle.setText(pageItem.getMenuTitle());
                categoryTitle.setTextColor(getResources().getColor(R.color.expandable_list_title_color));
                categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                categoryTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                categoryTitle.setPadding(hPadding, hPadding, hPadding, hPadding);
                category.addView(categoryTitle);
                //****** Child's images create dynamic ************

                    //show all child pages of current parent as thumbnails
                    LinearLayout categoryThumbs = new LinearLayout(getApplicationContext());
                    categoryThumbs.setOrientation(LinearLayout.VERTICAL);
                    categoryThumbs.setPadding(hPadding, hPadding, hPadding, hPadding);

                    counter = 0;
                    LinearLayout rowItem = new LinearLayout(getApplicationContext());
                    rowItem.setOrientation(LinearLayout.HORIZONTAL);
                    // Children are ordered by parent, so stop at the first child of another parent
                    for (int j = startPlace; j < listChildPages.size(); j++) {
                        // startPlace is set before the parent test, so after a break it points at
                        // the first child of the next parent. A parent with no children breaks at
                        // once and leaves startPlace unchanged.
                        startPlace = j;
                        final StickyPageItem childItem = listChildPages.get(j);
                        if (childItem.getPageParent().equalsIgnoreCase(pageItem.getPageId())) {
                            // Each child gets its own inflated item with its title, a sized
                            // thumbnail, a tag holding its page id and a click listener.
                            View categoryItemXML = inflator.inflate(R.layout.category_item, null);
                            ((TextView) categoryItemXML.findViewById(R.id.title)).setText(childItem.getMenuTitle());
                            //Image Size
                            ImageView thumbImage = (ImageView) categoryItemXML.findViewById(R.id.category_image);
                            int imageThumbWidth = getResources().getInteger(R.integer.category_list_image_width);
                            // The thumbnail height is the width times the third entry of the
                            // application's thumbImage array, cast to int before dp conversion.
                            // For example, a width of 100 with a factor of 0.75 gives 75 dp.
                            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(GC.dpToPx(imageThumbWidth), GC.dpToPx((int) (((AppStarter) getApplication()).thumbImage[2] * imageThumbWidth)));
                            thumbImage.setLayoutParams(imageParams);

                            categoryItemXML.setTag(childItem.getPageId());
                            categoryItemXML.setLayoutParams(xmlParams);
                            //Set Listener
                            categoryItemXML.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    GC.showCategoryPage(CategoryList.this, childItem.getPageId(), childItem.getPageTitle());
                                }
                            });
                            //Check For Pushing New row
                            if (counter % numColumn == 0) {
                                // A new row starts every numColumn children. The first push adds
                                // the empty row created before the loop. With 3 columns and 7
                                // children, rows of 3, 3 and 1 follow that empty row, and the last
                                // one is added after the loop.
                                if (rowItem != null) {
                                    categoryThumbs.addView(rowItem);
                                }
                                rowItem = new LinearLayout(getApplicationContext());
                                rowItem.setLayoutParams(params);
                                rowItem.setOrientation(LinearLayout.HORIZONTAL);
                            }
                            rowItem.addView(categoryItemXML);
                            counter++;
                        } else {
                            break;
                        }
                    }
                    //Add Last Row
                    if (rowItem != null) {
                        categoryThumbs.addView(rowItem);
                    }
                    category.addView(categoryThumbs);
                    categories.addView(category);
                }


            //Hide Please Wait Text
            pleaseWaittext.setVisibility(View.GONE);
        }
        else if (categoryListType.equalsIgnoreCase("sidebar")) {
            GC.monitorLog("Category Type 3");
            RecyclerView.LayoutParams params;
            //Set Childs Contains
            LinearLayout dynamicCategories = (LinearLayout) findViewById(R.id.categories);
            dynamicCategories.removeAllViews();
            //Create RecyclerView Dynamically And Add Parents into it
            category_recycler_view = new RecyclerView(getApplicationContext());
            // The left column is a RecyclerView with a fixed width taken from a dimension
            // resource. The sticky list added after it fills the rest of the container.
            params = new RecyclerView.LayoutParams(
                    (int)  getResources().getDimension(R.dimen.scrolling_category_width), ViewGroup.LayoutParams.WRAP_CONTENT);
            category_recycler_view.setLayoutParams(params);
            // set a LinearLayoutManager with vertical orientation
            final RecyclerView.LayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
            category_recycler_view.setLayoutManager(mLayoutManager);
            dynamicCategories.addView(category_recycler_view);
            final StickyListHeadersListView stickyList = new StickyListHeadersListView(this);
            // The column lists the top-level pages and is only filled when the root has at least
            // one page. The adapter receives the current parent id, or "-1" when no parent is set.
            if (localDB.getPagesCount("0") > 0) {
                //RecyclerView Vertical Step
                ScrollingCategoryAdapter adapter = new ScrollingCategoryAdapter(this, localDB.getPages("0"),"vertical", limitPageItem != null ? limitPageItem.getPageId() : "-1","normal", new ScrollingCategoryAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(StickyPageItem item) {
                        // Each selection clears both lists and reloads them for the chosen page,
                        // where "-1" means the root. A new StickyAdapter is then set, because
                        // getPagesAndChilds may replace listParentPages with a new list.
                        GC.monitorLog("item.getPageId(): "+item.getPageId());
                        //Clear Old items
                        listParentPages.clear();
                        listChildPages.clear();
                        // Setting the flag before getPagesAndChilds stops that method from opening
                        // the page and finishing the activity itself. Here the page is opened
                        // below without finishing, and the flag stays true only in that case, so
                        // the list is rebuilt when the user returns.
                        pageNoHaveLevel3Status = true;

                        if (item.getPageId().equalsIgnoreCase("-1")) {
                            getPagesAndChilds("0");
                        }else
                        getPagesAndChilds(item.getPageId());
                        //StickyList
                        StickyAdapter adapter = new StickyAdapter(CategoryList.this, listParentPages, listChildPages);
                        stickyList.setAdapter(adapter);
                        //Open the category page directly when it has no children
                        if (listChildPages.size() == 0){
                            GC.showCategoryPage(CategoryList.this, item.getPageId(), item.getPageTitle());
                        }else pageNoHaveLevel3Status = false;
                    }
                });
                category_recycler_view.setAdapter(adapter);
            }

            //sticky listview
            params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            stickyList.setLayoutParams(params);
            dynamicCategories.addView(stickyList);
            // The first sticky list shows whatever getPagesAndChilds loaded at the top of this
            // method, before any column item is clicked.
            StickyAdapter adapter = new StickyAdapter(CategoryList.this, listParentPages, listChildPages);
            stickyList.setAdapter(adapter);
            //Items Listeners
            stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // As in the normal layout, the position indexes listChildPages directly.
                    StickyPageItem childItem = listChildPages.get(position);
                    GC.showCategoryPage(CategoryList.this, childItem.getPageId(), childItem.getPageTitle());
                }
            });
            //Section Listeners
            stickyList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                    // The header id is again taken as the parent page id and its title is read
                    // from the database.
                    String clickedHeaderId = String.valueOf(headerId);
                    String clickedHeaderTitle = localDB.getPageTitle(clickedHeaderId);
                    GC.showCategoryPage(CategoryList.this, clickedHeaderId, clickedHeaderTitle);
                }
            });
        }
        else if (categoryListType.equalsIgnoreCase("tabs")) {
            //prepare category list tabs layout here
            Collections.reverse(listParentPages);
            // Create the adapter that will return a fragment for each parent category.
             mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
             mViewPager = (ViewPager) findViewById(R.id.container);
            // The pager shows one page per entry of listParentPages, in reversed order. The last
            // tab is therefore the first parent the database returned.
            mViewPager.setAdapter(mSectionsPagerAdapter);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
                   tabLayout.setupWithViewPager(mViewPager);
           //add title to each tabs
            for (int i=0; i < tabLayout.getTabCount(); i++) {
                // set custom layout to view
                TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_title, null);
                // Each tab gets the custom title view in place of the default label that
                // setupWithViewPager created.
                tabLayout.getTabAt(i).setCustomView(tv);
            }
            // defaultParent is non-zero only when the screen was opened for one parent.
            // getWhichTab returns listParentPages.size() when no parent has that id, and then the
            // last tab is selected, as without a parent.
            if (defaultParent != 0)    {
                //get the position of clicked category
                int firstTab = getWhichTab(defaultParent);
                // For example, with reversed parent ids "2", "9", "5" and defaultParent 9, the
                // second tab (index 1) is selected. With an unknown id such as 7, the index 3 is
                // clamped to 2, the last tab.
                tabLayout.getTabAt(Math.min(firstTab, listParentPages.size()-1)).select();
            }   else   {
                // Without a parent, the last tab is selected, which holds the first parent from
                // the database before the reverse.
                tabLayout.getTabAt(listParentPages.size()-1).select();//last tab
            }
        }
    }

    /**
     * Loads listParentPages for the given parent and the layout's rules, then appends every
     * parent's children to listChildPages in parent order. listChildPages is never cleared here,
     * so callers must clear it first to avoid duplicates.
     */
    private void getPagesAndChilds(String parent){
        //Get Parent By ID
        String categoryListType = GC.getStringConfig(CategoryList.this, "global_config", "category_list_type");
        if (categoryListType.equalsIgnoreCase("sidebar")) {
            // In the sidebar layout, with the "category_list_show_subchilds" config false and a
            // non-root parent, only that page itself becomes the header, so only its own children
            // are listed. Otherwise the pages under the parent become headers, with their own
            // children as items.
            boolean category_list_show_subchilds = GC.getBoolConfig(this,"global_config","category_list_show_subchilds");
            if (!category_list_show_subchilds){
                //Get Parent And Their Sub Parent
                if (!parent.equalsIgnoreCase("0"))
                    listParentPages = localDB.getPageByID(parent);
                else
                    listParentPages = localDB.getPages(parent);
            }else
                listParentPages = localDB.getPages(parent);

        } else if (isFullCategory || GC.getStringConfig(CategoryList.this, "global_config", "category_list_type").equalsIgnoreCase("tabs")) {
            //Get All Parent Childs
            listParentPages = localDB.getPages("0");
        } else {
            // Appends limitPageItem to the current list instead of replacing the list. The tabs
            // layout and the full list never reach this branch and always load the root pages,
            // whatever parent is passed.
            listParentPages.add(limitPageItem);
        }
        //*****************************************

        //Loop On Parent And Get Related Child
        for (int i = 0; i < listParentPages.size(); i++) {
            StickyPageItem pageItem = listParentPages.get(i);
            // Children are fetched one parent at a time. The "together" grid and getTabItems rely
            // on this grouping and order.
            listChildPages.addAll(localDB.getPages(pageItem.getPageId()));
        }
        //Open the category page directly when it has no children
        if (listChildPages.size() == 0 && limitPageItem != null && !pageNoHaveLevel3Status){
            pageNoHaveLevel3Status = true;
            GC.showCategoryPage(this, limitPageItem.getPageId(), limitPageItem.getPageTitle());
            finish();
        }
    }
    //***********************************
        public void manageClicks(View Clicked) {
        // Only the back button id is handled; it closes the activity. Any other view id is
        // ignored.
        switch (Clicked.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        //Update BasketCount
        MenuItem menuItem = menu.findItem(R.id.basketAction);
        // The basket icon is redrawn with the application's current basketCount each time the menu
        // is built, including after invalidateOptionsMenu in onResume.
        menuItem.setIcon(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.basket_icon));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.searchAction) {
            Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
            startActivity(searchIntent);
        } else if (id == R.id.basketAction) {
            Intent basketManegeIntent = new Intent(CategoryList.this, Cart.class);
            startActivity(basketManegeIntent);
        }
        return super.onOptionsItemSelected(item);
    }
    //********************tabs********************************
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Tab numbers passed to fragments start at 1, and getTabItems subtracts 1 to index
         * listParentPages.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * The count is read from the static list each time it is called, so it follows that list
         * after the reverse in prepareCategoryList.
         */
        @Override
        public int getCount() {
            // Show number of total pages.
            return listParentPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            StickyPageItem pageItem = listParentPages.get(position);
            return pageItem.getMenuTitle();
        }
    }


        /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * A public no-argument constructor is needed because the framework recreates fragments by
         * reflection. The tab number travels in the arguments Bundle set by newInstance.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Storing the number in the arguments keeps it available when the framework recreates
            // the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_category_list_tabs, container, false);
            ListView tabsList = (ListView) rootView.findViewById(R.id.tabs_products_list);
            final ArrayList<StickyPageItem> tabsChildPages = getTabItems(getArguments().getInt(ARG_SECTION_NUMBER));
            CategoryTabsAdapter productsAdapter = new CategoryTabsAdapter(getActivity(), R.layout.category_page_sticky_items, tabsChildPages);
            tabsList.setAdapter(productsAdapter);
            tabsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list rows come from tabsChildPages, so the position indexes that
                    // filtered list, not listChildPages.
                    StickyPageItem childItem = tabsChildPages.get(position);
                    // Uses the CategoryList this fragment is attached to.
                    GC.showCategoryPage(getActivity(), childItem.getPageId(), childItem.getPageTitle());
                }
            });
            return rootView;
        }
    }
    // Children of the parent shown in the given tab (tab numbers start at 1)
    private static ArrayList<StickyPageItem> getTabItems(int tabNum){
        // Scans every child and keeps, in their stored order, those whose parent id matches the
        // tab's parent, ignoring case. For example, tab 1 uses the first entry of the reversed
        // parent list.
        StickyPageItem pageItem = listParentPages.get(tabNum-1);
        String parentId = pageItem.getPageId();
        ArrayList<StickyPageItem> tabsChildPages = new ArrayList<>();
        for (StickyPageItem listChildPage : listChildPages) {
            if (listChildPage.getPageParent().equalsIgnoreCase(parentId)) {
                tabsChildPages.add(listChildPage);
            }
        }
        return tabsChildPages;
    }
    /**
     * Returns the index of the first parent whose id parses to pageId, or listParentPages.size()
     * if none matches. For example, ids "2", "9", "5" with 9 give 1, and with 7 give 3. A
     * non-numeric page id makes Integer.parseInt throw.
     */
    private static int getWhichTab(int pageId){
        int tabNum = 0;
        StickyPageItem pageItem;
        for(int itemPos = 0; itemPos < listParentPages.size(); ++itemPos){
            pageItem = listParentPages.get(itemPos);
            if (Integer.parseInt(pageItem.getPageId())==pageId){
                 break;
            }else tabNum++;
        }
        return  tabNum;
    }
}
