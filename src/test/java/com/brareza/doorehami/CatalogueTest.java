/*
 * Robolectric tests that drive the catalogue screens (CategoryList in four layouts, ShowCategory,
 * CategoryProducts, Brands and NoInternet) by clicking their views and checking the Intent each
 * click starts. Every test runs after the splash step has waited for AppStarter.pagesSaved and for
 * MainActivity to start, and after that start has been taken off the started-activity queue. Tests
 * that change a ConfigAssets key build a new activity after each change, and the @After step
 * resets the config before the next test. The helpers next, waitNext and assertOpens take started
 * intents in order, products and category build screens and wait for their first load, and views
 * walks a view tree.
 */
package com.brareza.doorehami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brareza.doorehami.adapters.InfinitePagerAdapter;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.customviews.InfiniteViewPager;
import com.brareza.doorehami.items.ProductHorizontalItem;
import com.brareza.doorehami.items.ProductVerticalItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Catalogue jobs against the stub shop server, after SplashActivity filled the page tree. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConfigAssets.class)
public class CatalogueTest {

    @Before
    public void splash() throws Exception {
        // The stub server is brought up before the splash starts, so each test begins with the
        // server answering.
        Shop.up();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppStarter app = (AppStarter) splash.getApplication();
        // Both conditions are needed: the page tree must be saved for the catalogue screens, and
        // the splash must already have started its next screen.
        Shop.waitFor(() -> app.pagesSaved && shadowOf(splash).peekNextStartedActivity() != null);
        // next() removes MainActivity's start from the queue, so later asserts see only the
        // intents that each test causes.
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @After
    public void plainConfig() throws Exception {
        // JUnit runs this after every test, including failing ones, so a key set by one test does
        // not carry into the splash of the next.
        ConfigAssets.set(null, null);
    }

    static Intent next(Activity a) {
        // getNextStartedActivity takes the intent off the shadow's queue, so two calls in a row
        // return two different starts; it returns null when nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertOpens(Activity a, Class<?> screen, String key, String value) {
        // If no activity was started, i is null and the assert below throws instead of comparing.
        Intent i = next(a);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(value, i.getStringExtra(key));
    }

    static void clickRow(ListView list, int position) {
        // The row view comes from the adapter rather than from the list's children, so a click
        // works whether or not the list has laid out that row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void categoryTreeInEachFormOpensACategory() throws Exception {
        ConfigAssets.set("category_list_type", "normal");
        CategoryList list = Robolectric.buildActivity(CategoryList.class).setup().get();
        StickyListHeadersListView sticky = list.findViewById(R.id.stickyList);
        // The "normal" layout shows 5 rows, and its first row opens ShowCategory for page 11.
        assertEquals(5, sticky.getAdapter().getCount());
        clickRow(sticky.getWrappedList(), 0);
        assertOpens(list, ShowCategory.class, "uniqueId", "11");
        // a row used again for a page without an image drops the image of the page before
        CategoryList.listChildPages.get(1).setPageImage("");
        // Row 0 is built fresh, and the wait below lasts until its thumbnail has loaded, so the
        // image is known to be set before the row is reused.
        View row = sticky.getAdapter().getView(0, null, sticky);
        Shop.waitFor(() -> ((ImageView) row.findViewById(R.id.thumbImage)).getDrawable() != null);
        // Passing row as convertView makes the adapter fill the same view for position 1, whose
        // image was cleared two lines above; the 500 ms idle lets pending loads finish before the
        // check.
        sticky.getAdapter().getView(1, row, sticky);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(((ImageView) row.findViewById(R.id.thumbImage)).getDrawable());

        ConfigAssets.set("category_list_type", "together");
        list = Robolectric.buildActivity(CategoryList.class).setup().get();
        // In the "together" layout each category view carries its page id as a tag, so tag "21"
        // picks page 21 directly.
        list.findViewById(R.id.categories).findViewWithTag("21").performClick();
        assertOpens(list, ShowCategory.class, "uniqueId", "21");

        ConfigAssets.set("category_list_type", "sidebar");
        list = Robolectric.buildActivity(CategoryList.class).setup().get();
        ViewGroup columns = list.findViewById(R.id.categories);
        ((RecyclerView) columns.getChildAt(0)).getChildAt(1).performClick();
        clickRow(((StickyListHeadersListView) columns.getChildAt(1)).getWrappedList(), 0);
        assertOpens(list, CategoryProducts.class, "categoryUrlExtra", "&page_id=111");

        ConfigAssets.set("category_list_type", "tabs");
        list = Robolectric.buildActivity(CategoryList.class).setup().get();
        ViewPager pager = list.findViewById(R.id.container);
        // The tabs layout has 3 tabs and starts on index 2, the last one.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            // Fragments are matched on their section_number argument rather than their position,
            // and the tab numbered 3 is the one shown at index 2.
            if (f.getArguments().getInt("section_number") == 3) clickRow(f.getView().findViewById(R.id.tabs_products_list), 1);
        }
        assertOpens(list, ShowCategory.class, "uniqueId", "12");
        // a parent that has no tab of its own selects the last tab, as no parent does
        list = Robolectric.buildActivity(CategoryList.class, new Intent().putExtra("isFullCategory", false)
                .putExtra("parentId", "11").putExtra("parentTitle", "t").putExtra("parentMenuTitle", "t")).setup().get();
        assertEquals(2, ((ViewPager) list.findViewById(R.id.container)).getCurrentItem());
    }

    static List<View> views(View root, Predicate<View> p) {
        // Pre-order, depth-first walk: a matching root comes before its children, and children are
        // taken in index order, so callers that use get(1) depend on this order.
        List<View> out = new ArrayList<>();
        if (p.test(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), p));
        }
        return out;
    }

    static Intent waitNext(Activity a) throws Exception {
        // peek leaves the intent in the queue while waiting, so the next() below still returns it;
        // this covers starts that happen after a server reply rather than during the click.
        Shop.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a);
    }

    static CategoryProducts products(Intent intent) throws Exception {
        CategoryProducts cp = Robolectric.buildActivity(CategoryProducts.class, intent).setup().get();
        // Returns only once the first page of products has arrived, so callers can read
        // verticalProducts at once.
        Shop.waitFor(() -> !cp.firstLoadingProducts);
        return cp;
    }

    static CategoryProducts products(String extra) throws Exception {
        // The title and the "new" order are fixed, so callers vary only the URL extra.
        return products(new Intent().putExtra("pageTitle", "t").putExtra("categoryUrlExtra", extra).putExtra("order", "new"));
    }

    static List<String> ids(CategoryProducts cp) {
        List<String> out = new ArrayList<>();
        // The ids keep the list order, so asserts on these lists check ordering as well as
        // content.
        for (ProductVerticalItem p : cp.verticalProducts) out.add(p.getUniqueId());
        return out;
    }

    static ShowCategory category(String id) throws Exception {
        ShowCategory sc = Robolectric.buildActivity(ShowCategory.class,
                new Intent().putExtra("uniqueId", id).putExtra("categoryTitle", "t")).setup().get();
        // Waits until dynamicLayout holds as many full_list views as countHorizontalProducts, the
        // point at which every product row has been added.
        Shop.waitFor(() -> views(sc.dynamicLayout, v -> v.getId() == R.id.full_list).size() == sc.countHorizontalProducts);
        return sc;
    }

    @Test
    public void categoryPageShowsSliderBannersSubCategoriesAndProductRows() throws Exception {
        ShowCategory sc = category("1");
        // Banners are matched by shape: a CardView whose first child is a LinearLayout that starts
        // with an ImageView. The test waits until exactly two of them are present.
        Shop.waitFor(() -> views(sc.dynamicLayout, v -> v instanceof CardView && ((CardView) v).getChildAt(0) instanceof LinearLayout
                && ((LinearLayout) ((CardView) v).getChildAt(0)).getChildAt(0) instanceof ImageView).size() == 2);
        InfiniteViewPager slider = sc.sliderLayout.findViewById(R.id.slider_pager);
        // getRealCount gives the slide count without the repeats the infinite pager adds.
        assertEquals(2, ((InfinitePagerAdapter) slider.getAdapter()).getRealCount());
        assertEquals(2, sc.listAdapter.getGroupCount());
        assertEquals(2, sc.listAdapter.getChildrenCount(0));
        for (ArrayList<ProductHorizontalItem> row : sc.horizontalList) assertTrue(row.size() > 0);
        // The third row's first product is id 13.
        assertEquals("13", sc.horizontalList[2].get(0).getUniqueId());

        ExpandableListView groups = sc.expListView;
        groups.expandGroup(0);
        // The flat position is read after expandGroup, because the children of group 0 get flat
        // positions only once the group is open.
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        // A null view is passed, as the click handler reads only the position.
        groups.performItemClick(null, flat, 0);
        assertOpens(sc, CategoryProducts.class, "categoryUrlExtra", "&page_id=112");
        ((RecyclerView) views(sc.dynamicLayout, v -> v.getId() == R.id.infinity_rv).get(1)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertOpens(sc, ProductPage.class, "uniqueId", "8");
        views(sc.dynamicLayout, v -> v.getId() == R.id.full_list).get(1).performClick();
        Intent full = next(sc);
        // The second row's "full list" link carries an ascending price sort, and the order extra
        // names that sort as "ascPrice".
        assertEquals("&sort=price&order=asc&page_id=1", full.getStringExtra("categoryUrlExtra"));
        assertEquals("ascPrice", full.getStringExtra("order"));

        ConfigAssets.set("expandable_list_seconnd_level", "false");
        ShowCategory flatList = category("1");
        // With this key set to "false" the groups get no children, and clicking a group opens its
        // product list at once with a date-descending sort.
        assertEquals(0, flatList.listAdapter.getChildrenCount(0));
        flatList.expListView.performItemClick(null, 0, 0);
        Intent group = next(flatList);
        assertEquals("11", group.getStringExtra("LevelId"));
        assertEquals("&sort=date&order=desc&page_id=11", group.getStringExtra("categoryUrlExtra"));
    }

    @Test
    public void bannersSlidesAndSiteLinksLandOnTheirTargets() throws Exception {
        ShowCategory sc = category("1");
        List<String> landed = new ArrayList<>();
        Shop.waitFor(() -> views(sc.dynamicLayout, v -> v instanceof CardView && ((CardView) v).getChildAt(0) instanceof LinearLayout).size() >= 2);
        // Only clickable LinearLayouts directly inside a CardView count as banners; each click is
        // followed by waitNext, which also takes that start off the queue.
        for (View banner : views(sc.dynamicLayout, v -> v instanceof LinearLayout && v.getParent() instanceof CardView && v.hasOnClickListeners())) {
            banner.performClick();
            Intent i = waitNext(sc);
            // Category targets have no uniqueId, so their URL extra is recorded instead.
            landed.add(i.getComponent().getShortClassName() + " " + i.getExtras().get(i.hasExtra("uniqueId") ? "uniqueId" : "categoryUrlExtra"));
        }
        InfiniteViewPager slider = sc.sliderLayout.findViewById(R.id.slider_pager);
        for (View slide : views(slider, v -> v.getId() == R.id.image)) {
            slide.performClick();
            Intent i = waitNext(sc);
            landed.add(i.getComponent().getShortClassName() + " " + i.getExtras().get(i.hasExtra("pageId") ? "pageId" : "categoryUrlExtra"));
        }
        // A set is compared, so the order of the walk does not matter and repeats of the same
        // target collapse.
        assertEquals(new HashSet<>(Arrays.asList(".CategoryProducts &sort=date&order=desc&brand_id=5", ".Article 501",
                ".HtmlPagesShow 91", ".CategoryProducts &sort=date&order=desc&brand_id=4")), new HashSet<>(landed));

        // Each entry holds a site path, the expected screen without its leading dot, the extra
        // key, and the extra value.
        String[][] links = {{"/product/1", "ProductPage", "uniqueId", "1"}, {"/category/11", "ShowCategory", "uniqueId", "11"},
                {"/category/111", "CategoryProducts", "categoryUrlExtra", "&sort=date&order=desc&page_id=111"},
                {"/search?q=" + Uri.encode("رمان"), "CategoryProducts", "categoryUrlExtra", "&sort=date&order=desc&q=" + Uri.encode("رمان")}};
        for (String[] link : links) {
            new GetPageInfo(sc).execute(Shop.SITE + link[0], "");
            Intent i = waitNext(sc);
            // getShortClassName starts with a dot for classes in the app's package, and
            // substring(1) drops it.
            assertEquals(link[1], i.getComponent().getShortClassName().substring(1));
            assertEquals(link[3], i.getStringExtra(link[2]));
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(Shop.SITE + "/no/such/page"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        // A resolver is registered for the ACTION_VIEW Intent, so the package manager has a
        // handler for that Uri before GetPageInfo tries the unknown page.
        shadowOf(sc.getPackageManager()).addResolveInfoForIntent(view, browser);
        new GetPageInfo(sc).execute(Shop.SITE + "/no/such/page", "");
        Intent chooser = waitNext(sc);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a view Intent for the same Uri that the page lookup did not match.
        assertEquals(view.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    @Config(qualifiers = "w320dp-h250dp-xxxhdpi")
    public void productListPagesOnScrollWithSubCategoryChipsAndTopButton() throws Exception {
        CategoryProducts cp = products(new Intent().putExtra("pageTitle", "t").putExtra("LevelId", "1")
                .putExtra("categoryUrlExtra", "&sort=date&order=desc&page_id=1").putExtra("order", "new"));
        assertEquals(10, cp.verticalProducts.size());
        RecyclerView chips = cp.findViewById(R.id.sub_pages_rv);
        // The chip row shows 3 sub-pages of page 1, and the chip at index 2 opens page 12.
        assertEquals(3, chips.getAdapter().getItemCount());
        chips.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertOpens(cp, CategoryProducts.class, "categoryUrlExtra", "&page_id=12");
        cp.categoryRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertOpens(cp, ProductPage.class, "uniqueId", "13");
        shadowOf(cp).clickMenuItem(R.id.searchAction);
        assertEquals(SearchActivity.class.getName(), next(cp).getComponent().getClassName());

        RecyclerView rv = cp.categoryRecyclerView;
        // Scrolling far past the end loads the next page; 13 products in all means that page added
        // 3, ending with product 1.
        rv.scrollBy(0, 100000);
        Shop.waitFor(() -> cp.verticalProducts.size() == 13 && !cp.loadingMore);
        assertEquals("1", ids(cp).get(12));
        rv.scrollBy(0, 100000);
        View top = cp.findViewById(R.id.top_scroll);
        // After the list reaches the bottom, a small upward scroll makes the back-to-top button
        // appear.
        rv.scrollBy(0, -10);
        Shop.waitFor(() -> top.getVisibility() == View.VISIBLE);
        top.performClick();
        // Three seconds of idle let the scroll back to the top finish, after which the first
        // visible position is 0 and the button is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(top.getVisibility() != View.VISIBLE);

        // Brand 4 lists four products, newest first, and the search lists six.
        assertEquals(Arrays.asList("20", "15", "10", "9"), ids(products("&brand_id=4")));
        assertEquals(6, products("&q=" + Uri.encode("رمان")).verticalProducts.size());
    }

    static void sort(CategoryProducts cp, int option) throws Exception {
        cp.findViewById(R.id.sort_button).performClick();
        // The option is clicked in the latest dialog, the one the sort button just opened; the
        // wait below covers the reload that follows.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        Shop.waitFor(() -> !cp.firstLoadingProducts && !cp.loadingMore);
    }

    @Test
    public void sortingChangesTheOrder() throws Exception {
        CategoryProducts cp = products("&page_id=1");
        sort(cp, R.id.asc_price_sort);
        // Ascending price puts products 8, 5, 6, 7, 3 first, and the label shows the matching
        // string.
        assertEquals(Arrays.asList("8", "5", "6", "7", "3"), ids(cp).subList(0, 5));
        assertEquals(cp.getString(R.string.asc_price), cp.sortText.getText().toString());
        sort(cp, R.id.desc_price_sort);
        assertEquals(Arrays.asList("13", "12", "10", "9", "11"), ids(cp).subList(0, 5));
        sort(cp, R.id.top_products);
        // "Top products" sends sort=hit with a descending order at the front of the URL extra.
        assertTrue(cp.categoryUrlExtra.startsWith("&sort=hit&order=desc&"));
        assertEquals(cp.getString(R.string.top_view), cp.sortText.getText().toString());
    }

    @Test
    public void inStockSwitchKeepsOnlyAvailableProducts() throws Exception {
        CategoryProducts cp = products("&page_id=1");
        assertTrue(ids(cp).contains("4"));
        cp.findViewById(R.id.switch_exist).performClick();
        Shop.waitFor(() -> !cp.firstLoadingProducts && !cp.loadingMore);
        // Product 4 is in the full list but missing once the switch is on; the other nine keep
        // their order.
        assertEquals(Arrays.asList("13", "12", "10", "9", "7", "6", "5", "2", "1"), ids(cp));
    }

    @Test
    public void listAndGridSwitch() throws Exception {
        CategoryProducts cp = products("&page_id=111");
        assertTrue(!(cp.categoryRecyclerView.getLayoutManager() instanceof GridLayoutManager));
        cp.findViewById(R.id.category_view_button).performClick();
        // The first click switches to a two-column grid and records "double" in AppStarter.
        assertEquals(2, ((GridLayoutManager) cp.categoryRecyclerView.getLayoutManager()).getSpanCount());
        assertEquals("double", ((AppStarter) cp.getApplication()).categoryViewStatus);
        cp.findViewById(R.id.category_view_button).performClick();
        assertTrue(!(cp.categoryRecyclerView.getLayoutManager() instanceof GridLayoutManager));
        // The second click goes back to a single list, and the adapter still holds page 111's 4
        // products.
        assertEquals(4, cp.categoryRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void brandsOpenABrandsProducts() throws Exception {
        Brands brands = Robolectric.buildActivity(Brands.class).setup().get();
        Shop.waitFor(() -> brands.brandsRV.getAdapter() != null);
        assertEquals(5, brands.brandsRV.getAdapter().getItemCount());
        brands.brandsRV.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The brand at position 3 gives the same four products as brand_id=4 in the paging test.
        assertEquals(Arrays.asList("20", "15", "10", "9"), ids(products(next(brands))));
    }

    // Phone model products: HomeTest.phoneModelRowOpensPhoneModelDialogWhichListsThePhonesProducts,
    // since MainActivity sets the query that PhoneModelDialog hands on.

    @Test
    public void serverDownShowsFailScreensAndTryAgainLoads() throws Exception {
        Shop.down();
        // backToHome is passed in so the check below can show that it survives the trip through
        // NoInternet.
        Intent list = new Intent().putExtra("pageTitle", "t").putExtra("LevelId", "1").putExtra("backToHome", true)
                .putExtra("categoryUrlExtra", "&page_id=1").putExtra("order", "new");
        CategoryProducts cp = Robolectric.buildActivity(CategoryProducts.class, list).setup().get();
        Intent noNet = waitNext(cp);
        // Each failing screen starts a fallback Intent that names itself in whichActivity.
        assertEquals("CategoryProducts", noNet.getStringExtra("whichActivity"));
        Brands brands = Robolectric.buildActivity(Brands.class).setup().get();
        Intent noNetBrands = waitNext(brands);
        assertEquals("Brands", noNetBrands.getStringExtra("whichActivity"));
        ShowCategory sc = Robolectric.buildActivity(ShowCategory.class,
                new Intent().putExtra("uniqueId", "1").putExtra("categoryTitle", "t")).setup().get();
        // ShowCategory does not leave the screen; it fills failLayout with a try-again button.
        Shop.waitFor(() -> sc.failLayout.findViewById(R.id.again_try) != null);

        Shop.up();
        // NoInternet is built from the captured Intent, and its retry click starts the original
        // screen again.
        NoInternet retry = Robolectric.buildActivity(NoInternet.class, noNet).setup().get();
        retry.findViewById(R.id.btnAgainTry).performClick();
        CategoryProducts again = products(next(retry));
        assertEquals(10, again.verticalProducts.size());
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.sub_pages_rv)).getAdapter().getItemCount());
        // The restarted list has its first page, its 3 sub-page chips and backToHome set, so the
        // extras came back with it.
        assertTrue(again.backToHome);
        retry = Robolectric.buildActivity(NoInternet.class, noNetBrands).setup().get();
        retry.findViewById(R.id.btnAgainTry).performClick();
        Brands brandsAgain = Robolectric.buildActivity(Brands.class, next(retry)).setup().get();
        Shop.waitFor(() -> brandsAgain.brandsRV.getAdapter() != null);
        sc.failLayout.findViewById(R.id.again_try).performClick();
        // ShowCategory's own retry rebuilds every product row, using the same wait as category().
        Shop.waitFor(() -> views(sc.dynamicLayout, v -> v.getId() == R.id.full_list).size() == sc.countHorizontalProducts);
    }

    @Test
    public void listEdges_laterPageFailureRetriesEmptyResultSameSortAndLeafParent() throws Exception {
        CategoryProducts cp = products("&page_id=1");
        Shop.down();
        cp.categoryRecyclerView.scrollBy(0, 100000);
        // While the server is down, a later page fails: the page counter stays at 1, the 10
        // products stay, and the screen does not close.
        Shop.waitFor(() -> cp.lastScrollingPage == 1 && !cp.loadingMore);
        assertEquals(10, cp.verticalProducts.size());
        assertTrue(!cp.isFinishing());
        Shop.up();
        // The small upward scroll before the long downward one gives the list a fresh move to its
        // end, which loads the page again.
        cp.categoryRecyclerView.scrollBy(0, -10);
        cp.categoryRecyclerView.scrollBy(0, 100000);
        Shop.waitFor(() -> cp.verticalProducts.size() == 13);

        // The list was opened with order "new", and picking that same sort keeps all 13 products
        // and closes the dialog.
        sort(cp, R.id.new_products);
        assertEquals(13, cp.verticalProducts.size());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        CategoryProducts none = products("&q=zzzz");
        // A query with no matches shows nothing_text.
        assertEquals(View.VISIBLE, none.findViewById(R.id.nothing_text).getVisibility());

        Intent leafParent = new Intent().putExtra("isFullCategory", false)
                .putExtra("parentId", "111").putExtra("parentTitle", "t").putExtra("parentMenuTitle", "t");
        CategoryList leaf = Robolectric.buildActivity(CategoryList.class, leafParent).setup().get();
        // Page 111 has no sub-pages, so CategoryList opens its product list at once and finishes.
        assertOpens(leaf, CategoryProducts.class, "categoryUrlExtra", "&page_id=111");
        assertTrue(leaf.isFinishing());
        // the same while the page tree is still being saved, then the window loses focus
        AppStarter app = (AppStarter) RuntimeEnvironment.getApplication();
        // pagesSaved is false while the activity is set up and true only afterwards, so the screen
        // waits for the tree; 300 ms of idle let it see the change.
        app.pagesSaved = false;
        ActivityController<CategoryList> waiting = Robolectric.buildActivity(CategoryList.class, leafParent).setup();
        app.pagesSaved = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(waiting.get().isFinishing());
        // The start is checked only after the window loses focus.
        waiting.windowFocusChanged(false);
        assertOpens(waiting.get(), CategoryProducts.class, "categoryUrlExtra", "&page_id=111");
        // An id that is not in the page database gives an empty title.
        assertEquals("", app.appDB.getPageTitle("999"));
    }
}
