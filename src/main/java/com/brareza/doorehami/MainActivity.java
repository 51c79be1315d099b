package com.brareza.doorehami;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareza.doorehami.adapters.ArticlesAdapter;
import com.brareza.doorehami.adapters.ButtonsGroupAdapter;
import com.brareza.doorehami.adapters.HorizontalBrandsAdapter;
import com.brareza.doorehami.adapters.InfinitePagerAdapter;
import com.brareza.doorehami.adapters.OwlAdapter;
import com.brareza.doorehami.adapters.ProductHorizontalAdapter;
import com.brareza.doorehami.adapters.ProductVerticalAdapter;
import com.brareza.doorehami.adapters.ScrollingCategoryAdapter;
import com.brareza.doorehami.adapters.SlidingImageAdapter;
import com.brareza.doorehami.customclasses.AddBanners;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.customclasses.LoadArticlesClass;
import com.brareza.doorehami.customclasses.LoadBanners;
import com.brareza.doorehami.customclasses.LoadBrands;
import com.brareza.doorehami.customclasses.LoadParentPages;
import com.brareza.doorehami.customclasses.LoadProducts;
import com.brareza.doorehami.customclasses.LoadSliderImage;
import com.brareza.doorehami.customclasses.ShowFailLayout;
import com.brareza.doorehami.customviews.CircleIndicator;
import com.brareza.doorehami.customviews.InfiniteViewPager;
import com.brareza.doorehami.customviews.TypefacedButton;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.ArticleItem;
import com.brareza.doorehami.items.BannerImageItem;
import com.brareza.doorehami.items.BrandItem;
import com.brareza.doorehami.items.ProductHorizontalItem;
import com.brareza.doorehami.items.ProductVerticalItem;
import com.brareza.doorehami.items.SliderImageItem;
import com.brareza.doorehami.items.StickyPageItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The home screen. Shows the home_items widgets of the config in order, with the extras
 * SplashActivity loaded; started with no extras (Shipping, SuccessShopping) it reads the config
 * and loads banners and slider itself. Its options menu holds search, basket and the navigation.
 */
public class MainActivity extends AppBaseActivity implements
        LoadBanners.getBanners, LoadSliderImage.getSliderImages, GetPageInfo.GetInfo, AddBanners.prepareBanners,
        AddBanners.prepareCategoryBanners, AddBanners.prepareOwlSliderBanners, LoadProducts.GetProductsI,
        LoadBrands.GetBrands, LoadArticlesClass.GetArticles, LoadParentPages.GetParentPagesI, ShowFailLayout.ClickedTryAgainI {

    LinearLayout dynamicLayout, failLayout;
    List<HashMap<String, String>> listOfItems;
    byte countHomeItems, countHorizontalProducts;
    ArrayList<BannerImageItem> bannerImages;
    ArrayList<SliderImageItem> sliderImages;
    int sliderDimensionX, sliderDimensionY;
    View sliderLayout;
    int numInsertedElement;
    LinearLayout[] productsBox;
    HashMap<String, String>[] productsItem;
    ArrayList<ProductHorizontalItem>[] horizontalList;
    ProductHorizontalAdapter[] horizontalAdapter;
    String[] productsUrl;
    boolean[] loadingMore;
    int[] lastScrollingPage;
    // The box of each non-product widget, keyed by its config entry, which the loaders hand back
    IdentityHashMap<HashMap<String, String>, LinearLayout> widgetBoxes = new IdentityHashMap<>();
    ArrayList<String[]> menuItems = new ArrayList<>();
    boolean errorToastShow, failLayoutStatus;
    RelativeLayout failLayoutR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Read by Splash, Payment and SuccessShopping: the home screen is in the task
        ((AppStarter) getApplication()).setAppStatus(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        ((TextView) v.findViewById(R.id.title)).setText(getString(R.string.app_name));
        actionBar.setCustomView(v);

        dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);
        failLayout = (LinearLayout) findViewById(R.id.fail_layout);

        Intent inputIntent = getIntent();
        countHomeItems = inputIntent.getByteExtra("countHomeItems", (byte) 0);
        countHorizontalProducts = inputIntent.getByteExtra("countHorizontalProducts", (byte) 0);
        listOfItems = new ArrayList<>();
        for (int i = 0; i < countHomeItems; i++) {
            listOfItems.add((HashMap<String, String>) inputIntent.getSerializableExtra("homeItem" + i));
        }
        bannerImages = (ArrayList<BannerImageItem>) inputIntent.getSerializableExtra("bannerImages");
        sliderImages = (ArrayList<SliderImageItem>) inputIntent.getSerializableExtra("sliderImages");
        sliderDimensionX = inputIntent.getIntExtra("sliderDimensionX", 855);
        sliderDimensionY = inputIntent.getIntExtra("sliderDimensionY", 314);

        // No extras: started with CLEAR_TOP by Shipping or SuccessShopping
        boolean online = countHomeItems == 0;
        if (online) {
            listOfItems = GC.getItemsConfig(this, "home_items");
            for (HashMap<String, String> item : listOfItems) {
                if (item.get("type").equalsIgnoreCase("product") || item.get("type").equalsIgnoreCase("vertical_products")) {
                    countHorizontalProducts++;
                }
            }
        }
        loadWidget(online);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.signOperation();
        // Rebuilds the basket badge and the sign-in entry
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Leaving home ends the app, so the next launch starts it again from Splash
        ((AppStarter) getApplication()).setAppStatus(false);
        super.onBackPressed();
    }

    /**
     * Adds one box per widget in config order and starts its loader. With online false the
     * banners and slider come from Splash's extras.
     */
    public void loadWidget(boolean online) {
        int horizontalPlace = 0;
        numInsertedElement = 0;
        productsBox = new LinearLayout[countHorizontalProducts];
        productsItem = new HashMap[countHorizontalProducts];
        horizontalList = new ArrayList[countHorizontalProducts];
        horizontalAdapter = new ProductHorizontalAdapter[countHorizontalProducts];
        productsUrl = new String[countHorizontalProducts];
        loadingMore = new boolean[countHorizontalProducts];
        lastScrollingPage = new int[countHorizontalProducts];
        AppStarter app = (AppStarter) getApplication();

        for (int i = 0; i < listOfItems.size(); i++) {
            HashMap<String, String> item = listOfItems.get(i);
            String type = item.get("type");
            if (type.equalsIgnoreCase("slider")) {
                numInsertedElement++;
                sliderLayout = LayoutInflater.from(this).inflate(R.layout.slider_layout, null);
                dynamicLayout.addView(sliderLayout);
                if (online) {
                    new LoadSliderImage(this, String.valueOf(i), item.get("query"), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getSliderOutput(-1, "", true, i, sliderImages, sliderDimensionX, sliderDimensionY);
                }
            } else if (type.equalsIgnoreCase("banners")) {
                if (online) {
                    new LoadBanners(this, String.valueOf(i), item.get("query"), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                numInsertedElement++;
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setTag(type);
                dynamicLayout.addView(box);
                widgetBoxes.put(item, box);
                if (type.equalsIgnoreCase("product") || type.equalsIgnoreCase("vertical_products")) {
                    String url = getString(R.string.category_products_url) + GC.makeQuery(item);
                    // The phone model row lists the products of the page detected for this phone
                    if ("phone_model".equalsIgnoreCase(item.get("key"))) {
                        app.phoneModelQuery = GC.makeQuery(item) + "&page_id=" + app.phonePageId;
                        url = app.phonePageId.isEmpty() ? null : getString(R.string.category_products_url) + app.phoneModelQuery;
                    }
                    productsBox[horizontalPlace] = box;
                    productsItem[horizontalPlace] = item;
                    horizontalList[horizontalPlace] = new ArrayList<>();
                    lastScrollingPage[horizontalPlace] = 1;
                    productsUrl[horizontalPlace] = url;
                    if (url != null) {
                        new LoadProducts(this, "no_scroll", url, item, horizontalPlace).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    horizontalPlace++;
                } else if (type.equalsIgnoreCase("category_buttons") || type.equalsIgnoreCase("category_scroll")) {
                    new LoadParentPages(this, item, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getString(R.string.pagesUrl) + "?parent=0");
                } else if (type.equalsIgnoreCase("brands")) {
                    new LoadBrands(this, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getString(R.string.brands_url));
                } else if (type.equalsIgnoreCase("articles")) {
                    new LoadArticlesClass(this, String.valueOf(i), this, "horizontal", item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getString(R.string.contents_page));
                }
            }
        }

        // Every box is placed now, so the banners' positions refer to the finished list
        if (!online && bannerImages != null) {
            new AddBanners(this, bannerImages, numInsertedElement, dynamicLayout).addBanners();
        }
    }

    private static String attr(HashMap<String, String> item, String name, String def) {
        return item.get(name) == null ? def : item.get(name);
    }

    /**
     * Puts a widget header (title, "full list" opening fullList) into box and returns its list.
     */
    private RecyclerView addHeader(LinearLayout box, HashMap<String, String> item, String theme, final Intent fullList) {
        View widgetHeaderXML = LayoutInflater.from(this).inflate(GC.getXmlId(attr(item, "theme", theme)), null);
        TypefacedButton fullListButton = widgetHeaderXML.findViewById(R.id.full_list);
        fullListButton.measure(0, 0);
        fullListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(fullList);
            }
        });
        TypefacedTextView headerText = widgetHeaderXML.findViewById(R.id.header_text);
        headerText.setText(item.get("title"));
        headerText.setPadding(fullListButton.getMeasuredWidth() + GC.dpToPx(10), 0, 0, 0);
        box.setPadding(GC.dpToPx(Integer.parseInt(attr(item, "margin_side", "0"))), GC.dpToPx(Integer.parseInt(attr(item, "margin_top", "0"))),
                GC.dpToPx(Integer.parseInt(attr(item, "margin_side", "0"))), GC.dpToPx(Integer.parseInt(attr(item, "margin_bottom", "0"))));
        box.addView(widgetHeaderXML);
        RecyclerView rv = widgetHeaderXML.findViewById(R.id.infinity_rv);
        rv.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        return rv;
    }

    private void fillInfinityWidget(final int whichHorizontal, HashMap<String, String> item) {
        Intent fullList;
        if ("phone_model".equalsIgnoreCase(item.get("key"))) {
            fullList = new Intent(this, PhoneModelDialog.class);
        } else {
            fullList = new Intent(this, CategoryProducts.class);
            fullList.putExtra("pageTitle", item.get("title"));
            fullList.putExtra("categoryUrlExtra", GC.makeQuery(item));
            fullList.putExtra("order", attr(item, "key", "new"));
        }
        RecyclerView infinityRecyclerView = addHeader(productsBox[whichHorizontal], item, "normal", fullList);

        if (item.get("type").equalsIgnoreCase("vertical_products")) {
            ArrayList<ProductVerticalItem> verticalList = new ArrayList<>();
            for (ProductHorizontalItem p : horizontalList[whichHorizontal]) {
                ProductVerticalItem v = new ProductVerticalItem();
                v.setUniqueId(p.getUniqueId());
                v.setTitle(p.getTitle());
                v.setImageUrl(p.getImageUrl());
                v.setPrice(p.getPrice());
                v.setOldPrice(p.getOldPrice());
                v.setProductStatus(p.getProductStatus());
                verticalList.add(v);
            }
            infinityRecyclerView.setLayoutManager(new GridLayoutManager(this,
                    ((AppStarter) getApplication()).categoryViewStatus.equalsIgnoreCase("single") ? 1 : 2));
            infinityRecyclerView.setNestedScrollingEnabled(false);
            infinityRecyclerView.setAdapter(new ProductVerticalAdapter(verticalList, this, new ProductVerticalAdapter.showRecycler() {
                @Override
                public void showRecycleView() {
                }
            }));
            return;
        }

        final LinearLayoutManager infinityLM = (LinearLayoutManager) infinityRecyclerView.getLayoutManager();
        infinityRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = infinityLM.getChildCount();
                int totalItemCount = infinityLM.getItemCount();
                // Same paging rule as ShowCategory: the next page once the last item shows
                if (!loadingMore[whichHorizontal] && visibleItemCount < totalItemCount
                        && infinityLM.findFirstVisibleItemPosition() + visibleItemCount == totalItemCount) {
                    int numberItemsPage = GC.getIntConfig(MainActivity.this, "global_config", "number_item_page");
                    int page = (totalItemCount + numberItemsPage) / numberItemsPage;
                    if (page > lastScrollingPage[whichHorizontal]) {
                        lastScrollingPage[whichHorizontal] = page;
                        loadingMore[whichHorizontal] = true;
                        new LoadProducts(MainActivity.this, "scroll", productsUrl[whichHorizontal] + "&page=" + page,
                                productsItem[whichHorizontal], whichHorizontal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
        horizontalAdapter[whichHorizontal] = new ProductHorizontalAdapter(horizontalList[whichHorizontal], this, attr(item, "items_theme", "normal"));
        infinityRecyclerView.setAdapter(horizontalAdapter[whichHorizontal]);
    }

    @Override
    public void GetProducts(boolean success, int errorCode, String errorString, ArrayList<ProductHorizontalItem> productItems,
                            HashMap<String, String> homeItem, int horizontalPlace, String typeInfinity) {
        loadingMore[horizontalPlace] = false;
        if (success) {
            horizontalList[horizontalPlace].addAll(productItems);
            if (typeInfinity.equals("no_scroll")) {
                if (productItems.size() > 0) fillInfinityWidget(horizontalPlace, homeItem);
            } else {
                horizontalAdapter[horizontalPlace].notifyDataSetChanged();
            }
        } else {
            // The failed page is asked for again on the next scroll to the end
            if (lastScrollingPage[horizontalPlace] > 1) lastScrollingPage[horizontalPlace]--;
            loadFail();
        }
    }

    @Override
    public void GetBrands(boolean ok, int errorCode, String errorString, List<BrandItem> brandsList, String imageUrl, HashMap<String, String> item) {
        if (!ok) {
            loadFail();
        } else if (brandsList.size() > 0) {
            RecyclerView rv = addHeader(widgetBoxes.get(item), item, "normal", new Intent(this, Brands.class));
            rv.setAdapter(new HorizontalBrandsAdapter(brandsList, this, new HorizontalBrandsAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(String title, String brandId) {
                    openBrand(title, brandId);
                }
            }, imageUrl));
        }
    }

    @Override
    public void getArticlesList(int errorCode, String errorString, boolean internalError, boolean jsonIsNull, int whichThread,
                                ArrayList<ArticleItem> articleItems, HashMap<String, String> item) {
        if (jsonIsNull) {
            loadFail();
        } else if (articleItems.size() > 0) {
            RecyclerView rv = addHeader(widgetBoxes.get(item), item, "article", new Intent(this, Articles.class));
            rv.setAdapter(new ArticlesAdapter(articleItems, this, "horizontal", attr(item, "items_theme", "thumb")));
        }
    }

    @Override
    public void getParentPages(ArrayList<StickyPageItem> results, HashMap<String, String> item, String widgetType) {
        if (results.size() == 0) return;
        Intent categoryList = new Intent(this, CategoryList.class);
        categoryList.putExtra("isFullCategory", true);
        RecyclerView rv = addHeader(widgetBoxes.get(item), item, "normal", categoryList);
        if (widgetType.equalsIgnoreCase("category_buttons")) {
            rv.setAdapter(new ButtonsGroupAdapter(this, results, attr(item, "theme", "normal"), new ButtonsGroupAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(StickyPageItem page) {
                    GC.showCategoryPage(MainActivity.this, page.getPageId(), page.getPageTitle());
                }
            }));
        } else {
            rv.setAdapter(new ScrollingCategoryAdapter(this, results, "horizontal", "-1", attr(item, "theme", "normal"), new ScrollingCategoryAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(StickyPageItem page) {
                    GC.showCategoryPage(MainActivity.this, page.getPageId(), page.getPageTitle());
                }
            }));
        }
    }

    private void openBrand(String title, String id) {
        Intent categoryProducts = new Intent(this, CategoryProducts.class);
        categoryProducts.putExtra("categoryUrlExtra", "&brand_id=" + id);
        categoryProducts.putExtra("pageTitle", getString(R.string.brand_products_list) + " " + title);
        categoryProducts.putExtra("order", "new");
        startActivity(categoryProducts);
    }

    /**
     * A widget found no server: one toast and the "try again" panel, which reloads every widget.
     */
    private void loadFail() {
        if (!errorToastShow) {
            errorToastShow = true;
            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
            new ShowFailLayout(this, failLayout, failLayoutStatus, failLayoutR).show();
        }
    }

    @Override
    public void ClickedTryAgain(RelativeLayout _failLayoutR) {
        failLayoutStatus = true;
        failLayoutR = _failLayoutR;
        errorToastShow = false;
        dynamicLayout.removeAllViews();
        widgetBoxes.clear();
        loadWidget(true);
    }

    @Override
    public void getBannersOutput(int errorCode, String errorString, boolean done, int whichThread, ArrayList<BannerImageItem> bannerImagesList) {
        if (!done) {
            loadFail();
        } else if (bannerImagesList.size() > 0) {
            new AddBanners(this, bannerImagesList, numInsertedElement, dynamicLayout).addBanners();
        }
    }

    @Override
    public void getSliderOutput(int errorCode, String errorString, boolean done, int whichThread, ArrayList<SliderImageItem> sliderImagesList,
                                int sliderDimensionX, int sliderDimensionY) {
        if (!done) {
            loadFail();
        } else if (sliderImagesList != null && sliderImagesList.size() > 0) {
            if (sliderImagesList.size() == 1) {
                sliderLayout.findViewById(R.id.indicator_box_marginer).setVisibility(View.GONE);
            }
            prepareSliderImages((InfiniteViewPager) sliderLayout.findViewById(R.id.slider_pager),
                    (CircleIndicator) sliderLayout.findViewById(R.id.slider_indicator), false, sliderImagesList, sliderDimensionX, sliderDimensionY, null);
        } else {
            sliderLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void prepareSliderImages(InfiniteViewPager sliderPager, CircleIndicator sliderIndicator, final boolean bannerSlider, ArrayList<SliderImageItem> sliderImages,
                                    final int sliderDimX, final int sliderDimY, final RelativeLayout bannerSliderLayout) {
        // Reversed, as on ShowCategory, so that the pager starting at the last page shows the first image
        Collections.reverse(sliderImages);
        PagerAdapter adapter = new SlidingImageAdapter(this, sliderImages, "", 0, bannerSlider, new SlidingImageAdapter.OnImageLoad() {
            @Override
            public void onImageLoad(int imageHeight, boolean loadFirstImage) {
                if (!bannerSlider && loadFirstImage) {
                    sliderLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    sliderLayout.getLayoutParams().height = Math.round((float) GC.getScreenWidth(MainActivity.this) * ((float) sliderDimY / (float) sliderDimX));
                    sliderLayout.requestLayout();
                } else if (loadFirstImage) {
                    bannerSliderLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    bannerSliderLayout.getLayoutParams().height = imageHeight;
                    bannerSliderLayout.requestLayout();
                }
            }
        });
        sliderPager.setAdapter(new InfinitePagerAdapter(adapter));
        sliderPager.setCurrentItem(sliderImages.size() - 1);
        if (sliderImages.size() > 1 && sliderIndicator != null) {
            sliderIndicator.setViewPager(sliderPager);
        }
    }

    @Override
    public void prepareCategorySliderImages(final RelativeLayout sliderLayout, final InfiniteViewPager sliderPager, boolean bannerSlider, final ArrayList<SliderImageItem> sliderImages) {
        Collections.reverse(sliderImages);
        PagerAdapter adapter = new SlidingImageAdapter(this, sliderImages, "", 2, bannerSlider, new SlidingImageAdapter.OnImageLoad() {
            @Override
            public void onImageLoad(int imageHeight, boolean loadFirstImage) {
                if (sliderImages.size() > 1 && loadFirstImage) {
                    View arrows = LayoutInflater.from(MainActivity.this).inflate(R.layout.slider_arrows_layout, null);
                    arrows.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
                    sliderLayout.addView(arrows);
                    arrows.findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sliderPager.goPrior();
                        }
                    });
                    arrows.findViewById(R.id.right_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sliderPager.goNext();
                        }
                    });
                }
            }
        });
        sliderPager.setAdapter(new InfinitePagerAdapter(adapter));
        sliderPager.setCurrentItem(sliderImages.size() - 1);
    }

    @Override
    public void prepareOwlSliderImages(LinearLayout owlLayout, RecyclerView owl_rv, ArrayList<SliderImageItem> sliderImages) {
        owl_rv.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        owl_rv.setAdapter(new OwlAdapter(sliderImages, this, new OwlAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String title, String id) {
                openBrand(title, id);
            }
        }));
    }

    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode, String title, String brandId, String task, String entry) {
        GC.gotoPageByInfo(this, linkUrl, linkType, pageId, postId, moduleCode, title, brandId, task, entry);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        AppStarter app = (AppStarter) getApplication();
        menu.findItem(R.id.basketAction).setIcon(GC.buildCounterDrawable(this, app.basketCount, R.drawable.basket_icon));

        // The navigation: the full category tree, the server's menu (menu.xml, loaded by Splash), then the account
        menuItems.clear();
        menuItems.add(new String[]{"categories", "", getString(R.string.all_category)});
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(app.dynamicMenuXml));
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && parser.getName().equals("item") && !"false".equals(parser.getAttributeValue(null, "show"))) {
                    menuItems.add(new String[]{parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "title")});
                }
            }
        } catch (Exception e) {
            GC.monitorLog("Menu XML: " + e);
        }
        menuItems.add(new String[]{"profile", "", getString(R.string.edit_profile)});
        menuItems.add(new String[]{"setting", "", getString(R.string.activity_setting)});
        menuItems.add(app.signIn ? new String[]{"signout", "", getString(R.string.sign_out)} : new String[]{"signin", "", getString(R.string.sign_in)});
        for (int n = 0; n < menuItems.size(); n++) {
            menu.add(Menu.NONE, Menu.FIRST + n, n, menuItems.get(n)[2]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.searchAction) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (id == R.id.basketAction) {
            startActivity(new Intent(this, Cart.class));
        } else if (id >= Menu.FIRST && id < Menu.FIRST + menuItems.size()) {
            openMenuItem(menuItems.get(id - Menu.FIRST));
        }
        return super.onOptionsItemSelected(item);
    }

    private void openMenuItem(String[] entry) {
        Intent intent = null;
        switch (entry[0]) {
            case "categories":
                intent = new Intent(this, CategoryList.class);
                intent.putExtra("isFullCategory", true);
                break;
            case "category":
                GC.showCategoryPage(this, entry[1], entry[2]);
                break;
            case "brands":
                intent = new Intent(this, Brands.class);
                break;
            case "articles":
                intent = new Intent(this, Articles.class);
                break;
            case "wishlist":
                intent = new Intent(this, WishProductList.class);
                break;
            case "orders":
                intent = new Intent(this, FollowOrders.class);
                break;
            case "messages":
                intent = new Intent(this, MessageCenter.class);
                break;
            case "contact":
                intent = new Intent(this, ContactUs.class);
                break;
            case "profile":
                intent = new Intent(this, Profile.class);
                break;
            case "setting":
                intent = new Intent(this, Setting.class);
                break;
            case "page":
                intent = new Intent(this, HtmlPagesShow.class);
                intent.putExtra("whichHtmlPage", "HtmlPage");
                intent.putExtra("pageId", entry[1]);
                intent.putExtra("pageTitle", entry[2]);
                break;
            case "signin":
                // The sign-in screen depends on login_method, as in Cart
                intent = new Intent(this, GC.getStringConfig(this, "global_config", "login_method")
                        .equalsIgnoreCase("normal_method") ? LoginActivity.class : RecieveMobileCode.class);
                break;
            case "signout":
                // Signing out also drops the basket, as a 401 does in NoInternet
                GC.signOut(this);
                GC.clearSession(this);
                invalidateOptionsMenu();
                break;
        }
        if (intent != null) startActivity(intent);
    }
}
