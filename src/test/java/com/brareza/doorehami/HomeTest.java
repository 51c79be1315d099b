/*
 * Starts the app as the user does, SplashActivity to MainActivity, and checks the home widgets,
 * both menus, the ways back to home after a purchase or a failed load, the forced update and links
 * coming from outside. A home screen is reached through home(), and filled() polls until every
 * widget box holds children and returns their tags. row() then finds a widget by its rank among
 * the tagged children, and tapFirst() lays out that row's list so its first item can be clicked.
 * next() waits for a started activity, pops it and checks its class. Tests that change the
 * server's settings or the app's status set them before the splash is built.
 */
package com.brareza.doorehami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.InfiniteViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Start-up to the home screen (MainActivity), its widgets, menus and the ways back in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Widget keys in the order the home config must give them; filled() expects these nine tagged
     * children plus four untagged ones after child 0, 13 in all.
     */
    static final List<String> WIDGETS = Arrays.asList("product", "category_buttons", "product", "brands", "product",
            "category_scroll", "product", "articles", "vertical_products");

    @Before
    public void server() throws Exception {
        Shop.up();
    }

    /**
     * Waits for a start, pops it and fails if it is not the expected screen, so the chained calls
     * below also check the route.
     */
    private static Intent next(Activity from, Class<?> expected) throws Exception {
        Shop.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * The splash's first start must be MainActivity; that intent, with whatever extras the splash
     * put in it, builds the home screen.
     */
    private static MainActivity home() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next(splash, MainActivity.class)).setup().get();
        Shop.waitFor(() -> true);
        return home;
    }

    /** Waits until every widget box is filled and the banners are in; returns the widgets' tags in order. */
    private static List<Object> filled(MainActivity home) throws Exception {
        ViewGroup dynamic = home.findViewById(R.id.dynamicLayout);
        List<Object> tags = new ArrayList<>();
        // The lambda may run several times, so tags is cleared on each pass; a tagged child with
        // no children yet is a widget still loading, which fails this pass.
        Shop.waitFor(() -> {
            tags.clear();
            for (int i = 1; i < dynamic.getChildCount(); i++) {
                View v = dynamic.getChildAt(i);
                if (v.getTag() != null && ((ViewGroup) v).getChildCount() == 0) return false;
                // Untagged children are added as null, so they count toward the 13 and keep their
                // places in the order.
                tags.add(v.getTag());
            }
            return tags.size() == WIDGETS.size() + 4;
        });
        // A set adapter on the slider means the banners have arrived.
        assertTrue(((InfiniteViewPager) home.findViewById(R.id.slider_pager)).getAdapter() != null);
        return tags;
    }

    /**
     * Counts only tagged children; && keeps ++n from running on untagged ones, so with children
     * tagged null, null, product, category_buttons, widget 1 is found at index 3.
     */
    private static View row(MainActivity home, int widget) {
        int n = -1;
        ViewGroup dynamic = home.findViewById(R.id.dynamicLayout);
        for (int i = 0; i < dynamic.getChildCount(); i++) {
            if (dynamic.getChildAt(i).getTag() != null && ++n == widget) return dynamic.getChildAt(i);
        }
        // Null when there are fewer tagged children than asked for.
        return null;
    }

    private static void tapFirst(View row) {
        // A list that was never laid out has no view holders; measuring and laying it out at 1000
        // by 1000 creates them, so position 0 can be clicked.
        RecyclerView rv = row.findViewById(R.id.infinity_rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /**
     * Depth first: returns the view itself if it has a click listener, else the first such
     * descendant in child order, or null if none has one.
     */
    private static View firstClickable(View v) {
        if (v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = firstClickable(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Compares the title as a string because getTitle returns a CharSequence; throwing makes a
     * missing item fail the test.
     */
    private static MenuItem menuItem(MainActivity home, String title) {
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    private static Intent choose(MainActivity home, String title) throws Exception {
        home.onOptionsItemSelected(menuItem(home, title));
        Shop.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeShowsTheConfigWidgetsInOrderAndTheirTapsOpenTheirScreens() throws Exception {
        MainActivity home = home();
        List<Object> tags = filled(home);
        // Dropping the nulls removes the untagged places, leaving only widget keys to compare in
        // order.
        tags.removeAll(Arrays.asList((Object) null));
        assertEquals(WIDGETS, tags);

        // The first banner place (position 1, after the slider) links to product 1 through GetPageInfo
        firstClickable(((ViewGroup) home.findViewById(R.id.dynamicLayout)).getChildAt(1)).performClick();
        assertEquals("1", next(home, ProductPage.class).getStringExtra("uniqueId"));
        // Row 0 is the first product widget: its first item opens a product with an id, and its
        // full-list button opens a list sorted by date, newest first.
        tapFirst(row(home, 0));
        Intent product = next(home, ProductPage.class);
        assertFalse(product.getStringExtra("uniqueId").isEmpty());
        row(home, 0).findViewById(R.id.full_list).performClick();
        assertEquals("&sort=date&order=desc", next(home, CategoryProducts.class).getStringExtra("categoryUrlExtra"));
        // Row 3 is the brands widget, whose first brand filters the list by brand 1; row 7 is the
        // articles widget.
        tapFirst(row(home, 3));
        assertEquals("&brand_id=1", next(home, CategoryProducts.class).getStringExtra("categoryUrlExtra"));
        tapFirst(row(home, 7));
        next(home, Article.class);
        // The category taps are made only once the application's pagesSaved flag is set.
        Shop.waitFor(() -> ((AppStarter) home.getApplication()).pagesSaved);
        tapFirst(row(home, 1));
        assertEquals("1", next(home, ShowCategory.class).getStringExtra("uniqueId"));
        // Row 5 is the category scroll, whose full list opens the whole category list.
        row(home, 5).findViewById(R.id.full_list).performClick();
        assertTrue(next(home, CategoryList.class).getBooleanExtra("isFullCategory", false));
    }

    @Test
    public void phoneModelRowOpensPhoneModelDialogWhichListsThePhonesProducts() throws Exception {
        // Splash's detection posts from a WebView and waits for its JavaScript, which Robolectric
        // never runs; so the model and page are set here as the detection stores them.
        AppStarter app = (AppStarter) RuntimeEnvironment.getApplication();
        // Sets the model and page id as the splash's detection would leave them on the
        // application.
        app.phoneModel = "Pixel";
        app.phonePageId = "112";
        HashMap<String, String> item = new HashMap<>();
        // Builds a single phone_model product row sorted by date descending; the counts are passed
        // as byte values.
        for (String[] kv : new String[][]{{"type", "product"}, {"key", "phone_model"}, {"title", "phone"}, {"theme", "normal"},
                {"items_theme", "normal"}, {"sort", "date"}, {"order", "desc"}}) item.put(kv[0], kv[1]);
        Intent intent = new Intent(app, MainActivity.class).putExtra("homeItem0", item)
                .putExtra("countHomeItems", (byte) 1).putExtra("countHorizontalProducts", (byte) 1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Shop.waitFor(() -> ((ViewGroup) row(home, 0)).getChildCount() > 0);
        // The row's query is its sort and order followed by the phone page id:
        // &sort=date&order=desc plus &page_id=112.
        assertEquals("&sort=date&order=desc&page_id=112", app.phoneModelQuery);

        row(home, 0).findViewById(R.id.full_list).performClick();
        // The row's full list opens PhoneModelDialog, whose accessories button must pass that same
        // query on to CategoryProducts.
        PhoneModelDialog dialog = Robolectric.buildActivity(PhoneModelDialog.class, next(home, PhoneModelDialog.class)).setup().get();
        dialog.findViewById(R.id.show_accessories_btn).performClick();
        assertEquals(app.phoneModelQuery, next(dialog, CategoryProducts.class).getStringExtra("categoryUrlExtra"));
    }

    @Test
    public void homeSetsAppStatusAndRebuildsWhenSuccessShoppingReturnsWithNoExtras() throws Exception {
        home();
        // Once home has opened the app status is set, and a second plain splash finishes at once
        // instead of starting up again.
        assertTrue(((AppStarter) RuntimeEnvironment.getApplication()).getAppStatus());
        assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());

        Intent paid = new Intent(RuntimeEnvironment.getApplication(), SuccessShopping.class)
                .putExtra("paymentCode", "1001").putExtra("sumPayment", "1000");
        SuccessShopping success = Robolectric.buildActivity(SuccessShopping.class, paid).setup().get();
        // Back from the purchase screen returns to MainActivity with no extras, and a home built
        // from that must still fill all 13 children.
        success.onBackPressed();
        Intent back = next(success, MainActivity.class);
        assertNull(back.getExtras());
        assertEquals(WIDGETS.size() + 4, filled(Robolectric.buildActivity(MainActivity.class, back).setup().get()).size());
    }

    @Test
    public void navigationMenuReachesEveryScreenAndSignsOut() throws Exception {
        MainActivity home = home();
        Shop.waitFor(() -> ((AppStarter) home.getApplication()).pagesSaved);
        // Each pair is a title, given as a string resource id or as literal text, and the screen
        // that entry must open.
        Object[][] screens = {{R.string.all_category, CategoryList.class}, {"برندها", Brands.class}, {"مقالات", Articles.class},
                {"علاقه‌مندی‌ها", WishProductList.class}, {"سفارش‌ها", FollowOrders.class}, {R.string.edit_profile, Profile.class},
                {"پیام‌ها", MessageCenter.class}, {R.string.activity_setting, Setting.class}, {"تماس با ما", ContactUs.class},
                {R.string.sign_in, LoginActivity.class}, {"درباره ما", HtmlPagesShow.class}, {"کالای دیجیتال", ShowCategory.class}};
        for (Object[] s : screens) {
            String title = s[0] instanceof Integer ? home.getString((Integer) s[0]) : (String) s[0];
            Intent intent = choose(home, title);
            // The title is the failure message, so a broken entry names itself.
            assertEquals(title, ((Class<?>) s[1]).getName(), intent.getComponent().getClassName());
            if (s[1] == HtmlPagesShow.class) {
                // The about entry must open page 90 as an HTML page.
                assertEquals("HtmlPage", intent.getStringExtra("whichHtmlPage"));
                assertEquals("90", intent.getStringExtra("pageId"));
            }
        }
        // menuItem throws when the entry is absent, so this checks the sign-in entry is in the
        // menu after the loop.
        menuItem(home, home.getString(R.string.sign_in));
    }

    @Test
    public void optionsMenuOpensSearchAndTheBasketWithItsBadge() throws Exception {
        MainActivity home = home();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The basket icon must be a BitmapDrawable when the options menu is checked.
        assertTrue(menu.findItem(R.id.basketAction).getIcon() instanceof BitmapDrawable);
        home.onOptionsItemSelected(menu.findItem(R.id.searchAction));
        next(home, SearchActivity.class);
        home.onOptionsItemSelected(menu.findItem(R.id.basketAction));
        next(home, Cart.class);
    }

    @Test
    public void serverDownShowsNoInternetAndTryAgainReachesHome() throws Exception {
        // With the server down the splash goes to NoInternet; once it is back, retry goes through
        // the splash again and on to home.
        Shop.down();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        NoInternet noInternet = Robolectric.buildActivity(NoInternet.class, next(splash, NoInternet.class)).setup().get();
        Shop.up();
        noInternet.findViewById(R.id.btnAgainTry).performClick();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, next(noInternet, SplashActivity.class)).setup().get();
        next(again, MainActivity.class);
    }

    @Test
    public void forcedUpdateOpensFailVersionAndNotHome() throws Exception {
        // Sets min_version to 9 through the stub path before the splash starts; the finally block
        // sets it back to 0 so the other tests see the normal value even when an assertion fails.
        Shop.get("/stub/site?min_version=9");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            FailVersion fail = Robolectric.buildActivity(FailVersion.class, next(splash, FailVersion.class)).setup().get();
            assertNotNull(((ImageView) fail.findViewById(R.id.logo_image)).getDrawable());
            // with no store app, the update button opens the store's web page in a browser
            Application app = RuntimeEnvironment.getApplication();
            // With checkActivities on, starting an intent nothing resolves throws, so only the web
            // address, given a browser below, can be opened.
            shadowOf(app).checkActivities(true);
            Uri web = Uri.parse(fail.getString(R.string.default_market_web) + fail.getPackageName());
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser());
            fail.findViewById(R.id.update).performClick();
            assertEquals(web, shadowOf(fail).getNextStartedActivity().getData());
            shadowOf(app).checkActivities(false);
            // Eight seconds of real time pass with nothing else started by the splash, so home
            // never follows the update screen.
            long end = System.currentTimeMillis() + 8000;
            Shop.waitFor(() -> System.currentTimeMillis() > end);
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            Shop.get("/stub/site?min_version=0");
        }
    }

    @Test
    public void siteLinkFromOutsideOpensItsScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Shop.SITE + "/product/1"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // A product link opens product 1 with backToHome set.
        Intent product = next(splash, ProductPage.class);
        assertEquals("1", product.getStringExtra("uniqueId"));
        assertTrue(product.getBooleanExtra("backToHome", false));
        // a search link, with its text raw or percent-encoded as a browser hands it over
        for (String q : new String[]{"لوتوس", Uri.encode("لوتوس")}) {
            link = new Intent(Intent.ACTION_VIEW, Uri.parse(Shop.SITE + "/search?q=" + q));
            Intent list = next(Robolectric.buildActivity(SplashActivity.class, link).setup().get(), CategoryProducts.class);
            assertEquals("لوتوس", list.getStringExtra("pageTitle"));
            assertEquals("&sort=date&order=desc&q=" + Uri.encode("لوتوس"), list.getStringExtra("categoryUrlExtra"));
        }
        // the home page's link while the app runs leaves the home screen that is open
        ((AppStarter) RuntimeEnvironment.getApplication()).setAppStatus(true);
        link = new Intent(Intent.ACTION_VIEW, Uri.parse(Shop.SITE + "/"));
        assertTrue(Robolectric.buildActivity(SplashActivity.class, link).setup().get().isFinishing());
    }

    /**
     * A bare handler entry with a package and activity name, enough for the package manager to
     * resolve a VIEW intent to it.
     */
    private static ResolveInfo browser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        return browser;
    }

    @Test
    public void unknownSiteLinkGoesToTheBrowser() throws Exception {
        // Product 9999 is a site link the app does not open itself; the splash must offer a
        // chooser wrapping a VIEW intent for the same address.
        Uri page = Uri.parse(Shop.SITE + "/product/9999");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, page)).setup().get();
        Shop.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(page, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    public void linkWhileAppRunsIsRoutedWithoutStartUp() throws Exception {
        ((AppStarter) RuntimeEnvironment.getApplication()).setAppStatus(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Shop.SITE + "/article/501"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        assertEquals("501", next(splash, Article.class).getStringExtra("uniqueId"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeWithoutServerShowsTryAgainWhichReloadsTheWidgets() throws Exception {
        Shop.down();
        // Home started directly, with no widget extras, while the server is down must add the
        // again_try view and show the internet_fail toast.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        Shop.waitFor(() -> home.<View>findViewById(R.id.again_try) != null);
        assertEquals(home.getString(R.string.internet_fail), ShadowToast.getTextOfLatestToast());
        Shop.up();
        // After the server is back, again_try must reload the full set of 13 children.
        home.findViewById(R.id.again_try).performClick();
        assertEquals(WIDGETS.size() + 4, filled(home).size());
    }
}
