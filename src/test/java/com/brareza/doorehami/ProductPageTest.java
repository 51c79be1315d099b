/*
 * Opens ProductPage and the screens it leads to, the basket dialog, gallery, video,
 * specifications, comments, stock alarm and wish list, and checks what they show and what reaches
 * the server. Pages are built by open(), which waits until product_box is visible. The next() here
 * pops a started intent without waiting and checks its class, so each caller uses it only after
 * the start is known to have happened. The sign-in, wish and comment tests read their server side
 * back with Shop.get, and signIn() takes its key and user from the login response.
 */
package com.brareza.doorehami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.brareza.doorehami.adapters.InfinitePagerAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.InfiniteViewPager;
import com.brareza.doorehami.items.SiteUserItem;
import com.brareza.doorehami.items.VariantItem;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

    @Before
    public void up() throws Exception {
        Shop.up();
    }

    private static AppStarter app() {
        return (AppStarter) RuntimeEnvironment.getApplication();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started, checked to be of the given class. */
    private static Intent next(Activity a, Class<?> c) {
        // The intent must already be queued, or getNextStartedActivity returns null and
        // getComponent throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * A visible product_box means the product request has returned and been shown.
     */
    private static ProductPage open(Intent i) throws Exception {
        ProductPage page = start(ProductPage.class, i);
        Shop.waitFor(() -> page.findViewById(R.id.product_box).getVisibility() == View.VISIBLE);
        return page;
    }

    private static ProductPage open(String id) throws Exception {
        // The title extra is "p" plus the id, for example "p2".
        return open(new Intent(app(), ProductPage.class).putExtra("uniqueId", id).putExtra("productTitle", "p" + id));
    }

    /** Signs in as the test user the way LoginActivity does after the server accepts the password. */
    private static void signIn() throws Exception {
        // Reads the user object and private_key from the login response and copies four of the
        // user's fields into a SiteUserItem.
        JSONObject r = new JSONObject(Shop.get("/api/login?user_name=test&user_password=secret"));
        JSONObject u = r.getJSONObject("user");
        SiteUserItem user = new SiteUserItem();
        user.setUsername(u.getString("username"));
        user.setNickname(u.getString("nickname"));
        user.setEmail(u.getString("email"));
        user.setMobile(u.getString("mobile"));
        GC.signInDone(app(), r.getString("private_key"), user);
    }

    private static void waitToast(String text) throws Exception {
        Shop.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void productRowOpensPageWithPicturesPricesDescriptionAndRelated() throws Exception {
        ProductPage from = open("2");
        RecyclerView row = from.findViewById(R.id.related_rv);
        Shop.waitFor(() -> row.getChildCount() > 0);
        // Scrolling to 2 lays out the wanted item; the poll clicks it inside the lambda, and
        // returning true stops the polling after one click.
        row.scrollToPosition(2);
        Shop.waitFor(() -> {
            for (int c = 0; c < row.getChildCount(); c++)
                if (((TextView) row.getChildAt(c).findViewById(R.id.title)).getText().toString().equals("گوشی نوا A10")) {
                    row.getChildAt(c).performClick();
                    return true;
                }
            return false;
        });
        ProductPage page = open(next(from, ProductPage.class));

        assertEquals("گوشی نوا A10", text(page, R.id.product_title));
        // The pager's real count must be three pictures, before its wraparound.
        assertEquals(3, ((InfinitePagerAdapter) ((InfiniteViewPager) page.findViewById(R.id.images_pager)).getAdapter()).getRealCount());
        // The price carries the toman suffix, but the old price does not.
        assertEquals(GC.toPersianMoney("9800000") + " " + page.getString(R.string.toman), text(page, R.id.price));
        assertEquals(GC.toPersianMoney("10500000"), text(page, R.id.old_price));
        View old = page.findViewById(R.id.old_price); // struck through only as wide as its text
        // The old price view must be wider than zero but under half its parent's width.
        assertTrue(old.getWidth() > 0 && old.getWidth() < ((View) old.getParent()).getWidth() / 2);
        assertTrue(text(page, R.id.html_text).contains("صفحه ۶.۱ اینچی"));
        RecyclerView related = page.findViewById(R.id.related_rv);
        Shop.waitFor(() -> related.getChildCount() > 0);
    }

    @Test
    public void chosenModelAndQuantityGoToBasketAndBadgeIsRedrawn() throws Exception {
        ProductPage page = open("1");
        RecyclerView models = page.findViewById(R.id.models_rv);
        // Product 1 lists three models; choosing the second changes the price and makes variant
        // 102 the one sent to the basket dialog.
        Shop.waitFor(() -> models.getChildCount() == 3);
        models.getChildAt(1).performClick();
        assertEquals(GC.toPersianMoney("11200000") + " " + page.getString(R.string.toman), text(page, R.id.price));
        page.findViewById(R.id.add_to_basket).performClick();
        Intent basketIntent = next(page, BasketDialog.class);
        assertEquals("102", ((ArrayList<VariantItem>) basketIntent.getSerializableExtra("variantsList")).get(0).getUniqueId());

        int before = app().basketCount;
        BasketDialog dialog = start(BasketDialog.class, basketIntent);
        // One tap up takes the quantity from 1 to 2, which the basket must record as count 2,
        // while basketCount rises by only one.
        dialog.findViewById(R.id.numeric_up).performClick();
        dialog.findViewById(R.id.add_to_basket).performClick();
        Shop.waitFor(dialog::isFinishing);
        assertEquals(before + 1, app().basketCount);
        String basket = Shop.get("/api/basket?session=" + app().basketSession);
        assertTrue(basket.contains("\"variant_id\": \"102\"") && basket.contains("\"count\": \"2\""));

        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // The badge is compared by identity, so only a newly drawn icon ends the wait after the
        // result is handed back.
        Object badge = toolbar.getMenu().findItem(R.id.basketAction).getIcon();
        shadowOf(page).receiveResult(basketIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Shop.waitFor(() -> toolbar.getMenu().findItem(R.id.basketAction).getIcon() != badge);
    }

    @Test
    public void basketDialogWithServerDownStaysOpenAndSaysSo() throws Exception {
        ProductPage page = open("2");
        page.findViewById(R.id.add_to_basket).performClick();
        // The dialog is built before the server goes down, so only its send fails; the button must
        // be enabled again and the dialog stay open.
        BasketDialog dialog = start(BasketDialog.class, next(page, BasketDialog.class));
        Shop.down();
        dialog.findViewById(R.id.add_to_basket).performClick();
        waitToast(dialog.getString(R.string.no_internet_connection));
        assertTrue(dialog.findViewById(R.id.add_to_basket).isEnabled());
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void tappedPictureOpensGalleryAtThatPicture() throws Exception {
        ProductPage page = open("1");
        InfiniteViewPager pager = page.findViewById(R.id.images_pager);
        pager.setCurrentItem(2);
        Shop.waitFor(() -> pager.getChildCount() > 0);
        // The child whose left edge equals the scroll position is the picture in view, here
        // picture 2.
        for (int c = 0; c < pager.getChildCount(); c++)
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) pager.getChildAt(c).performClick();
        Intent galleryIntent = next(page, ImageGallery.class);
        // The gallery must receive position 2 and open at that same picture.
        assertEquals(2, galleryIntent.getIntExtra("imagePosition", -1));
        ImageGallery gallery = start(ImageGallery.class, galleryIntent);
        InfiniteViewPager galleryPager = gallery.findViewById(R.id.pager);
        Shop.waitFor(() -> galleryPager.getAdapter() != null);
        assertEquals(2, galleryPager.getCurrentItem());
    }

    @Test
    public void videoPlaysWhereTheProductHasOne() throws Exception {
        // Product 2 hides the video button; product 1's button opens the player with its mp4
        // address.
        assertEquals(View.GONE, open("2").findViewById(R.id.video_button).getVisibility());
        ProductPage page = open("1");
        page.findViewById(R.id.video_button).performClick();
        Intent videoIntent = next(page, PlayProductVideo.class);
        assertTrue(videoIntent.getStringExtra("videoAddress").endsWith("/static/videos/v1.mp4"));
        PlayProductVideo video = start(PlayProductVideo.class, videoIntent);
        // Robolectric's VideoView plays nothing, so the play tap itself cannot be tried here.
        assertEquals(videoIntent.getStringExtra("videoAddress"),
                shadowOf((VideoView) video.findViewById(R.id.product_video)).getVideoURIString());
    }

    @Test
    public void specificationsAreGroupedUnderHeaders() throws Exception {
        ProductPage page = open("1");
        page.findViewById(R.id.details_button).performClick();
        ProductsDetails details = start(ProductsDetails.class, next(page, ProductsDetails.class));
        StickyListHeadersListView list = details.findViewById(R.id.details_sticky_list);
        StickyListHeadersAdapter adapter = list.getAdapter();
        // Seven specification rows; position 4 falls under the screen header and row 2 shows the
        // yes mark as its value.
        assertEquals(7, adapter.getCount());
        View header = adapter.getHeaderView(4, null, list);
        assertEquals("صفحه نمایش", ((TextView) header.findViewById(R.id.text)).getText().toString());
        View row = adapter.getView(2, null, list);
        assertEquals(details.getString(R.string.yes_tick), ((TextView) row.findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void commentsLoadPageByPageAndASignedInUserPostsOne() throws Exception {
        // Eleven new comments on entry 4 give more than the first page of ten, so scrolling to row
        // 9 must load more.
        for (int i = 0; i < 11; i++)
            Shop.get("/api/comments/new?private_key=test-private-key&comment_module_code=2102&comment_entry_id=4&comment_message=c" + System.nanoTime());
        ProductPage page = open("4");
        page.findViewById(R.id.comment_button).performClick();
        Comment comment = start(Comment.class, next(page, Comment.class));
        RecyclerView list = comment.findViewById(R.id.commentRecycler);
        Shop.waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        Shop.waitFor(() -> list.getAdapter().getItemCount() > 10);

        // Signed in after the comment screen opened, the form must show the user's name.
        signIn();
        comment.findViewById(R.id.fab).performClick();
        Intent saveIntent = next(comment, SaveComment.class);
        SaveComment save = start(SaveComment.class, saveIntent);
        assertEquals("test", text(save, R.id.user_name));
        String message = "خوب است " + System.nanoTime();
        ((EditText) save.findViewById(R.id.edtCommentMessage)).setText(message);
        save.findViewById(R.id.btnSaveComment).performClick();
        assertTrue(save.isFinishing());
        // The form's result is handed to the comment screen by hand; only then is the
        // comment_saved toast awaited and the server checked for the text.
        shadowOf(comment).receiveResult(saveIntent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        waitToast(comment.getString(R.string.comment_saved));
        assertTrue(Shop.get("/api/comments?entry_id=4").contains(message));
    }

    @Test
    public void saveCommentRefusesAMissingNameOrText() throws Exception {
        signIn();
        SaveComment save = start(SaveComment.class, new Intent(app(), SaveComment.class).putExtra("uniqueId", "1"));
        // An empty message is refused with a toast, and so is a message with the name cleared,
        // leaving the form open.
        save.findViewById(R.id.btnSaveComment).performClick();
        assertEquals(save.getString(R.string.please_fill_empty_filed), ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.edtCommentMessage)).setText("متن");
        ((EditText) save.findViewById(R.id.user_name)).setText("");
        save.findViewById(R.id.btnSaveComment).performClick();
        assertFalse(save.isFinishing());
    }

    @Test
    public void unavailableProductTakesAnAlarmRequest() throws Exception {
        ProductPage page = open("3");
        // Product 3 is out of stock: its price shows dont_exist and the basket button is hidden.
        assertEquals(page.getString(R.string.dont_exist), text(page, R.id.price));
        assertEquals(View.GONE, page.findViewById(R.id.add_to_basket).getVisibility());
        page.findViewById(R.id.alarm_button).performClick();
        AlarmDialog alarm = start(AlarmDialog.class, next(page, AlarmDialog.class));
        // The alarm is refused without a phone number and kept open; with one it is registered and
        // closes.
        alarm.findViewById(R.id.send_alarm).performClick();
        assertEquals(alarm.getString(R.string.fill_require_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(alarm.isFinishing());
        ((EditText) alarm.findViewById(R.id.phone_number)).setText("09120000000");
        alarm.findViewById(R.id.send_alarm).performClick();
        waitToast(alarm.getString(R.string.request_registered));
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void wishToggleAddsAndRemovesTheProduct() throws Exception {
        signIn();
        ProductPage page = open("2");
        View wish = page.findViewById(R.id.wish_button);
        // Each tap must flip the button's label and add or remove product 2 in the server's wish
        // list.
        assertEquals(page.getString(R.string.add_to_wish), text(page, R.id.wish_button));
        wish.performClick();
        Shop.waitFor(() -> text(page, R.id.wish_button).equals(page.getString(R.string.remove_from_wish)));
        assertTrue(Shop.get("/api/wishlist?private_key=test-private-key").contains("\"id\": \"2\""));
        wish.performClick();
        Shop.waitFor(() -> text(page, R.id.wish_button).equals(page.getString(R.string.add_to_wish)));
        assertFalse(Shop.get("/api/wishlist?private_key=test-private-key").contains("\"id\": \"2\""));
    }

    @Test
    public void guestWishIsRefusedWithTheServerText() throws Exception {
        // Without signing in the server refuses the wish; its own text is shown and the label
        // stays unchanged.
        ProductPage page = open("2");
        page.findViewById(R.id.wish_button).performClick();
        waitToast("ابتدا وارد حساب کاربری شوید");
        assertEquals(page.getString(R.string.add_to_wish), text(page, R.id.wish_button));
    }

    @Test
    public void serverDownOpensNoInternetWhoseRetryOpensTheSameProduct() throws Exception {
        Shop.down();
        // Built with start rather than open, since the page never loads; the wait comes first
        // because next does not wait.
        ProductPage page = start(ProductPage.class, new Intent(app(), ProductPage.class)
                .putExtra("uniqueId", "1").putExtra("productTitle", "p1"));
        Shop.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent noInternetIntent = next(page, NoInternet.class);
        // NoInternet is told which screen to restart, and the product page closes.
        assertEquals("ProductPage", noInternetIntent.getStringExtra("whichActivity"));
        assertTrue(page.isFinishing());

        Shop.up();
        NoInternet noInternet = start(NoInternet.class, noInternetIntent);
        noInternet.findViewById(R.id.btnAgainTry).performClick();
        // Retry must open the same product, which now loads its title.
        ProductPage again = open(next(noInternet, ProductPage.class));
        assertEquals("گوشی نوا A10", text(again, R.id.product_title));
    }

    @Test
    public void unknownProductShowsTheServerErrorAndCloses() throws Exception {
        // An unknown id shows the server's error text and closes the page without starting another
        // screen.
        ProductPage page = start(ProductPage.class, new Intent(app(), ProductPage.class).putExtra("uniqueId", "999"));
        Shop.waitFor(page::isFinishing);
        assertEquals("کالا پیدا نشد", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void productLinkOpensThePageAndBackGoesHome() throws Exception {
        ProductPage from = open("2");
        // Routes a link to product 1 from product 2's page; the opened page's back button must go
        // through the splash and close the page.
        GC.gotoPageByInfo(from, Shop.SITE + "/product/1", "", "111", "1", "2102", "p1", "", "", "");
        ProductPage page = open(next(from, ProductPage.class));
        page.findViewById(R.id.back_button).performClick();
        next(page, SplashActivity.class);
        assertTrue(page.isFinishing());
    }
}
