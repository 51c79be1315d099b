/*
 * Drives the app's basket and checkout screens under Robolectric against the shop server that
 * Shop.up() prepares before each test, so every test begins from a fresh server state. Products
 * reach the basket through add(), which starts BasketDialog as ProductPage would. The tests then
 * walk Cart, LoginActivity, Shipping, ChangeAddress, PropertyForm, Payment and SuccessShopping by
 * hand: Robolectric does not start the next screen, so a test takes the recorded intent, builds
 * that activity, and hands results back with back(). Shared app state (basketCount, basketSession)
 * lives on the AppStarter application, and the assertions read it between steps.
 */
package com.brareza.doorehami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.items.CustomerAddressesItem;
import com.brareza.doorehami.items.VariantItem;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The basket and checkout jobs, from a basket filled through BasketDialog, against the stub shop server. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Before
    public void up() throws Exception {
        // Runs before every test, so each test starts from the server state Shop.up() gives.
        Shop.up();
        // the info rows SplashActivity inserts on the first run, which the screens here update
        for (int i = 0; i < 32; i++) app().appDB.insertInfo(i, "info" + i, "");
    }

    /**
     * The application object holds the basket state (basketCount, basketSession) and appDB, which
     * persist across screens within a test.
     */
    private static AppStarter app() {
        return (AppStarter) RuntimeEnvironment.getApplication();
    }

    /** Runs the looper and lets a frame pass, so lists lay out and spinners report their choice. */
    private static void frame() {
        // Idling the main looper for 50 ms runs pending posts and layout passes; without it
        // findViewHolderForAdapterPosition can return null and spinner selections are not yet
        // delivered to their listeners.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Accepts either an Activity or a row View, so the same helper reads screen-level and
     * row-level text; it throws ClassCastException if the id is not a TextView.
     */
    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Waits for the screen to start another one and takes its intent. */
    private static Intent next(Activity a) throws Exception {
        // Starting the next screen can follow a server reply, so a plain read could find nothing
        // yet; the peek leaves the intent queued until getNextStartedActivity consumes it.
        Shop.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Compares class names because the intent holds only a ComponentName, not a Class.
     */
    private static void is(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /** Adds a product as ProductPage starts BasketDialog: variant given by its position, or none. */
    private static void add(String id, String price, int variant, int ups) throws Exception {
        ArrayList<VariantItem> variants = new ArrayList<>();
        // A negative variant leaves the list empty, giving a product without variants; any value
        // of 0 or more builds the same two variants, ids "101" and "102", priced 9800000 and
        // 11200000.
        for (int k = 0; variant >= 0 && k < 2; k++) {
            VariantItem item = new VariantItem();
            item.setUniqueId("10" + (k + 1));
            item.setTitle("v" + k);
            item.setPrice(k == 0 ? "9800000" : "11200000");
            item.setStatus(true);
            variants.add(item);
        }
        Intent i = new Intent(app(), BasketDialog.class).putExtra("uniqueId", id).putExtra("product_unit", "")
                .putExtra("variantsList", variants).putExtra("product_thumb_theme1", "")
                .putExtra("product_title", "p" + id).putExtra("product_price", price);
        BasketDialog d = start(BasketDialog.class, i);
        // Position 0 is the spinner's default, so a pick is only made for later positions; variant
        // 1 selects the 11200000 entry.
        if (variant > 0) pick(d, R.id.spinner_model, variant);
        // Each click raises the quantity by one from its start of 1, so ups = 1 gives a line count
        // of 2, as seeTheBasketAndOpenALine checks.
        for (int k = 0; k < ups; k++) d.findViewById(R.id.numeric_up).performClick();
        d.findViewById(R.id.add_to_basket).performClick();
        // The dialog finishes once the line is stored, so waiting on isFinishing makes the next
        // add or cart() see the updated basket.
        Shop.waitFor(d::isFinishing);
    }

    private static Cart cart() throws Exception {
        Cart cart = start(Cart.class, new Intent());
        // register_order_box only becomes visible after the basket has loaded from the server,
        // which marks the screen as ready to read.
        Shop.waitFor(() -> cart.findViewById(R.id.register_order_box).getVisibility() == View.VISIBLE);
        frame();
        return cart;
    }

    private static View row(Activity a, int listId, int position) {
        frame();
        // Returns null for positions not laid out on screen, which makes the itemView access
        // throw; tests with many rows use a tall screen qualifier for this reason.
        return ((RecyclerView) a.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String money(long v) {
        // Every price assertion compares against the app's own formatting, so tests stay
        // independent of digit and separator style.
        return GC.toPersianMoney(String.valueOf(v));
    }

    @Test
    public void seeTheBasketAndOpenALine() throws Exception {
        add("1", null, 1, 1);
        add("2", "12500000", -1, 0);
        Cart cart = cart();
        // basketCount counts lines, not units: two products give 2 even though the first has a
        // quantity of 2.
        assertEquals(2, app().basketCount);
        View r = row(cart, R.id.basket_recycler_view, 0);
        assertEquals("سفید ۱۲۸ گیگابایت", text(r, R.id.variant));
        assertTrue(text(r, R.id.count).startsWith("۲"));
        // Variant 1's price 11200000 times count 2 gives 22400000; adding the second product's
        // 12500000 gives the 34900000 total checked below.
        assertTrue(text(r, R.id.price).startsWith(money(11200000)));
        assertTrue(text(r, R.id.sum_price).startsWith(money(22400000)));
        // global_theme "normal": the plain total line of activity_cart1
        assertEquals(cart.getString(R.string.sum_price) + " " + money(34900000) + " " + cart.getString(R.string.toman),
                text(cart, R.id.price_text));
        // Tapping a row's top panel opens the product page for that line's uniqueId.
        r.findViewById(R.id.basket_top_panel).performClick();
        Intent product = shadowOf(cart).getNextStartedActivity();
        is(ProductPage.class, product);
        assertEquals("1", product.getStringExtra("uniqueId"));
        // the row of the line without a variant, used again for the line with one
        RecyclerView list = cart.findViewById(R.id.basket_recycler_view);
        // Position 1 is the product added with no variants, so its variant view is hidden.
        RecyclerView.ViewHolder plain = list.findViewHolderForAdapterPosition(1);
        assertEquals(View.GONE, plain.itemView.findViewById(R.id.variant).getVisibility());
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(plain, 0);
        // Rebinding that holder with position 0's data shows the variant view again, so the
        // adapter must set visibility in both directions for recycled rows.
        assertEquals(View.VISIBLE, plain.itemView.findViewById(R.id.variant).getVisibility());
    }

    @Test
    public void anEmptyBasketScreenLeftOpenShowsTheBasketStartedMeanwhile() throws Exception {
        // Built with an empty basket, so the empty text shows and there is no order box.
        ActivityController<Cart> c = Robolectric.buildActivity(Cart.class, new Intent()).setup();
        Cart cart = c.get();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.empty_text).getVisibility());
        // The screen is stopped while a product is added, and then restarted.
        c.pause().stop();
        add("2", "12500000", -1, 0);
        // After restart and resume the screen reloads the basket, and the stopped screen now shows
        // the line added while it was away.
        c.restart().resume();
        Shop.waitFor(() -> cart.findViewById(R.id.register_order_box).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cart.findViewById(R.id.empty_text).getVisibility());
        assertNotNull(row(cart, R.id.basket_recycler_view, 0));
    }

    @Test
    @Config(shadows = ConfigAssets.class)
    public void advancedThemePadsOnlyTheLastBasketRow() throws Exception {
        // Changes global_theme in the served config.xml; the static setting must be cleared in
        // finally, or later tests under this shadow would keep the advanced theme.
        ConfigAssets.set("global_theme", "advanced");
        try {
            add("1", null, 0, 0);
            add("2", "12500000", -1, 0);
            Cart cart = cart();
            // Under this theme, rows other than the last have 5 dp of bottom padding and the last
            // row has 75 dp.
            assertEquals(GC.dpToPx(5), row(cart, R.id.basket_recycler_view, 0).getPaddingBottom());
            assertEquals(GC.dpToPx(75), row(cart, R.id.basket_recycler_view, 1).getPaddingBottom());
        } finally {
            ConfigAssets.set(null, null);
        }
    }

    /** Signs in on LoginActivity's sign-in tab, test / secret unless given. */
    private static LoginActivity signIn(Intent start, String... userPass) throws Exception {
        LoginActivity login = start(LoginActivity.class, start);
        frame();
        // The varargs are read as a pair, name then password, so a single argument would throw.
        type(login, R.id.user_name_edt, userPass.length > 0 ? userPass[0] : "test");
        type(login, R.id.password_edt, userPass.length > 0 ? userPass[1] : "secret");
        login.findViewById(R.id.signin).performClick();
        // The screen finishes only after a sign-in the server accepts; a rejected sign-in makes
        // this wait time out.
        Shop.waitFor(login::isFinishing);
        return login;
    }

    private static void answerDialog(int button) {
        // Lets the dialog appear before its button is pressed; getLatestDialog must be an
        // AppCompat AlertDialog for the cast.
        frame();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void removeLinesUntilTheBasketIsEmpty() throws Exception {
        add("1", null, 0, 0);
        add("2", "12500000", -1, 0);
        Cart cart = cart();
        // the remove button carries the product id as its view id
        row(cart, R.id.basket_recycler_view, 1).findViewById(2).performClick();
        // The negative answer keeps the line, so the count stays at 2.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, app().basketCount);
        row(cart, R.id.basket_recycler_view, 1).findViewById(2).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After removing product 2, the total falls to the 9800000 of variant 0 of product 1.
        Shop.waitFor(() -> text(cart, R.id.price_text).contains(money(9800000)));
        assertEquals(1, app().basketCount);
        row(cart, R.id.basket_recycler_view, 0).findViewById(1).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Shop.waitFor(() -> cart.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertEquals(0, app().basketCount);
        // With the last line gone, the server answers a query for this session with error_code 11.
        assertTrue(Shop.get("/api/basket?session=" + app().basketSession).contains("\"error_code\": 11"));
    }

    @Test
    public void checkOutSignsInFirstThenGoesOn() throws Exception {
        add("2", "12500000", -1, 0);
        Cart cart = cart();
        // With no user signed in, the order button starts LoginActivity for a result rather than
        // going on to Shipping.
        cart.findViewById(R.id.register_order).performClick();
        ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
        is(LoginActivity.class, login.intent);
        LoginActivity done = signIn(login.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        // Feeding RESULT_OK back to Cart makes it carry on to Shipping without a second press.
        back(cart, login, done);
        Intent ship = shadowOf(cart).getNextStartedActivity();
        is(Shipping.class, ship);
        Shipping shipping = start(Shipping.class, ship);
        // The receiver name comes from the signed-in test user's saved address, read from the
        // server.
        Shop.waitFor(() -> text(shipping, R.id.receiver_text).equals("کاربر آزمایشی"));
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static int count(Activity a, int spinner) {
        Spinner s = a.findViewById(spinner);
        return s.getAdapter() == null ? 0 : s.getAdapter().getCount();
    }

    /** Picks a spinner entry as a user would, once the entries have come from the server. */
    private static void pick(Activity a, int spinner, int position) throws Exception {
        Shop.settle();
        Shop.waitFor(() -> count(a, spinner) > position);
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        frame();
    }

    /** Hands a finished screen's result back to the one that started it for a result. */
    private static void back(Activity caller, ShadowActivity.IntentForResult started, Activity done) {
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String addresses(String... key) throws Exception {
        return Shop.get("/api/addresses?private_key=" + (key.length > 0 ? key[0] : "test-private-key"));
    }

    @Test
    public void chooseAddAndEditThenDeleteAnAddress() throws Exception {
        add("2", "12500000", -1, 0);
        signIn(new Intent(app(), LoginActivity.class));
        Shipping shipping = start(Shipping.class, new Intent());
        Shop.waitFor(() -> !text(shipping, R.id.receiver_text).isEmpty());
        shipping.findViewById(R.id.change_address).performClick();
        ShadowActivity.IntentForResult toChange = shadowOf(shipping).getNextStartedActivityForResult();
        ChangeAddress change = start(ChangeAddress.class, toChange.intent);
        // n is the number of saved addresses before adding, so the new address lands at position
        // n.
        int n = change.addressAdapter.getItemCount();

        change.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult toForm = shadowOf(change).getNextStartedActivityForResult();
        PropertyForm form = start(PropertyForm.class, toForm.intent);
        // The state spinner must be picked before the city spinner, because city entries load for
        // the chosen state.
        pick(form, R.id.spinner_state, 2);
        pick(form, R.id.spinner_city, 1);
        form.findViewById(R.id.register_property).performClick();
        // The first submit has an empty name, so the form sets an error on that field and does not
        // finish.
        assertNotNull(((TextView) form.findViewById(R.id.userName)).getError());
        type(form, R.id.userName, "مینا");
        type(form, R.id.family, "رضایی");
        type(form, R.id.tel, "03112345678");
        type(form, R.id.mobile, "09131112233");
        type(form, R.id.address, "خیابان چهارباغ");
        type(form, R.id.postalcode, "8111111111");
        form.findViewById(R.id.register_property).performClick();
        // The form finishes after the server saves the address, and its result makes ChangeAddress
        // add one row.
        Shop.waitFor(form::isFinishing);
        back(change, toForm, form);
        assertEquals(n + 1, change.addressAdapter.getItemCount());
        assertTrue(addresses().contains("خیابان چهارباغ"));

        row(change, R.id.address_recycler, n).findViewById(R.id.edit_address).performClick();
        toForm = shadowOf(change).getNextStartedActivityForResult();
        PropertyForm edit = start(PropertyForm.class, toForm.intent);
        assertEquals("مینا", text(edit, R.id.userName));
        // In edit mode the city list reloads for the saved state, and the city spinner must be
        // filled before saving so that the stored city is kept.
        Shop.waitFor(() -> count(edit, R.id.spinner_city) > 1);
        frame();
        type(edit, R.id.address, "خیابان حافظ");
        edit.findViewById(R.id.register_property).performClick();
        Shop.waitFor(edit::isFinishing);
        back(change, toForm, edit);
        assertTrue(addresses().contains("خیابان حافظ"));

        // Tapping a receiver name chooses that address and finishes ChangeAddress with it as the
        // result.
        row(change, R.id.address_recycler, n).findViewById(R.id.receiver_name_text).performClick();
        assertTrue(change.isFinishing());
        back(shipping, toChange, change);
        assertEquals("خیابان حافظ", text(shipping, R.id.address_text));
        // State 2, city 1 from the form's picks appear on Shipping as the city name.
        assertEquals("اصفهان", text(shipping, R.id.city_text));
        // The new destination reloads the shipping methods; for this state only one method row is
        // offered.
        Shop.waitFor(() -> ((ViewGroup) shipping.findViewById(R.id.llSendingPanel)).getChildCount() == 1);

        shipping.findViewById(R.id.change_address).performClick();
        toChange = shadowOf(shipping).getNextStartedActivityForResult();
        ChangeAddress again = start(ChangeAddress.class, toChange.intent);
        row(again, R.id.address_recycler, n).findViewById(R.id.delete_address).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Shop.waitFor(() -> again.addressAdapter.getItemCount() == n);
        // The deleted address is gone from the server list as well as from the adapter.
        assertTrue(!addresses().contains("خیابان حافظ"));
        again.onBackPressed();
        back(shipping, toChange, again);
        // With the chosen address deleted, Shipping falls back to the user's remaining saved
        // address.
        assertEquals("کاربر آزمایشی", text(shipping, R.id.receiver_text));
    }

    /**
     * The h2000dp screen height lays out all four address rows, so row() can find position 3.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void deletingAddressesOneAfterAnotherKeepsOneCheckedAndRemovesTheTappedOnes() throws Exception {
        // Builds "0936" plus the current microseconds modulo 10^7, zero-padded to 7 digits, so
        // each run signs up with a fresh mobile number.
        String mobile = String.format("0936%07d", System.nanoTime() / 1000 % 10000000);
        String key = new JSONObject(Shop.get("/api/signup?user_nickname=x&user_mobile=" + mobile + "&user_password=pass1"))
                .getString("private_key");
        for (String street : new String[]{"A", "B", "C", "D"}) {
            // Adds four addresses A to D through the API; the list shows them in this order, which
            // the position picks rely on.
            HttpURLConnection post = (HttpURLConnection) new URL(Shop.SITE + "/api/addresses?private_key=" + key + "&name=n&family=f&mobile="
                    + mobile + "&state_id=2&city_id=4&address=" + street).openConnection();
            post.setRequestMethod("POST");
            assertEquals(200, post.getResponseCode());
        }
        signIn(new Intent(app(), LoginActivity.class), mobile, "pass1");
        add("2", "12500000", -1, 0);
        Shipping shipping = start(Shipping.class, new Intent());
        Shop.waitFor(() -> !text(shipping, R.id.receiver_text).isEmpty());
        shipping.findViewById(R.id.change_address).performClick();
        ShadowActivity.IntentForResult toChange = shadowOf(shipping).getNextStartedActivityForResult();
        ChangeAddress pickB = start(ChangeAddress.class, toChange.intent);
        // Row 1 is address B; choosing it makes B the checked address.
        row(pickB, R.id.address_recycler, 1).findViewById(R.id.receiver_name_text).performClick();
        back(shipping, toChange, pickB);
        assertEquals("B", text(shipping, R.id.address_text));

        shipping.findViewById(R.id.change_address).performClick();
        ChangeAddress change = start(ChangeAddress.class, shadowOf(shipping).getNextStartedActivityForResult().intent);
        // Deletes D at position 3; afterwards exactly one address must still be checked.
        row(change, R.id.address_recycler, 3).findViewById(R.id.delete_address).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Shop.waitFor(() -> change.addressAdapter.getItemCount() == 3);
        int checked = 0;
        for (CustomerAddressesItem a : change.customerAddressesList) checked += a.getChecked() ? 1 : 0;
        assertEquals(1, checked);

        // The view of C is held at its old position 2 before A is deleted, so C's row moves to
        // position 1 under the held view.
        View rowOfC = row(change, R.id.address_recycler, 2);
        row(change, R.id.address_recycler, 0).findViewById(R.id.delete_address).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Shop.waitFor(() -> change.addressAdapter.getItemCount() == 2);
        // Lets the removal settle before tapping the held view, so the delete acts on C's current
        // position rather than its position at bind time.
        frame();
        rowOfC.findViewById(R.id.delete_address).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Shop.waitFor(() -> change.addressAdapter.getItemCount() == 1);
        // After deleting D, A and C, only the chosen B remains, both in the adapter and on the
        // server.
        assertEquals("B", change.customerAddressesList.get(0).getAddress());
        assertTrue(addresses(key).contains("\"B\"") && !addresses(key).contains("\"C\""));
    }

    /** Shipping as Cart opens it for a new user with no saved address: the typed-address form. */
    private static Shipping shippingWithoutAddress() throws Exception {
        // Same fresh-mobile scheme with "0935", so the new user has no saved address.
        String mobile = String.format("0935%07d", System.nanoTime() / 1000 % 10000000);
        Shop.get("/api/signup?user_nickname=x&user_mobile=" + mobile + "&user_password=pass1");
        signIn(new Intent(app(), LoginActivity.class), mobile, "pass1");
        add("2", "12500000", -1, 0);
        Cart cart = cart();
        cart.findViewById(R.id.register_order).performClick();
        Shipping shipping = start(Shipping.class, shadowOf(cart).getNextStartedActivity());
        // no_login_panel holds the fields for typing an address; it appears once Shipping learns
        // that no address is saved.
        Shop.waitFor(() -> shipping.findViewById(R.id.no_login_panel).getVisibility() == View.VISIBLE);
        return shipping;
    }

    private static String total(Activity a) {
        return text(a, R.id.price_text);
    }

    private static void waitTotal(Activity a, long sum) throws Exception {
        // Polls because the total is refreshed after the server returns the shipping price.
        Shop.waitFor(() -> total(a).contains(money(sum)));
    }

    @Test
    public void typeTheAddressWhenNoneIsSaved() throws Exception {
        Shipping shipping = shippingWithoutAddress();
        pick(shipping, R.id.spinner_state, 1);
        pick(shipping, R.id.spinner_city, 1);
        // State 1, city 1 adds 45000 to the 12500000 basket, giving 12545000.
        waitTotal(shipping, 12545000);
        shipping.findViewById(R.id.continue_buy).performClick();
        assertNotNull(((TextView) shipping.findViewById(R.id.userName)).getError());
        // With the name empty, continuing sets an error and starts no screen.
        assertNull(shadowOf(shipping).getNextStartedActivity());
        type(shipping, R.id.userName, "سارا");
        type(shipping, R.id.family, "کریمی");
        type(shipping, R.id.address, "خیابان ولیعصر");
        type(shipping, R.id.tel, "02188888888");
        type(shipping, R.id.mobile, "09121234567");
        type(shipping, R.id.postalcode, "1111111111");
        shipping.findViewById(R.id.continue_buy).performClick();
        Intent pay = shadowOf(shipping).getNextStartedActivity();
        is(Payment.class, pay);
        Payment pv = start(Payment.class, pay);
        // Payment shows the typed name and family joined by a space, carried from Shipping.
        Shop.waitFor(() -> text(pv, R.id.txt_receiver).equals("سارا کریمی"));
        assertTrue(text(pv, R.id.txt_address).contains("خیابان ولیعصر"));
    }

    @Test
    public void shippingMethodAndDestinationChangeTheTotal() throws Exception {
        Shipping shipping = shippingWithoutAddress();
        pick(shipping, R.id.spinner_state, 1);
        pick(shipping, R.id.spinner_city, 1);
        waitTotal(shipping, 12545000);
        // The tag carries the method id; choosing method 3 costs 35000 instead of 45000, so the
        // total becomes 12535000.
        shipping.findViewById(R.id.llSendingPanel).findViewWithTag("postMethod_3").performClick();
        assertTrue(total(shipping).contains(money(12535000)));
        assertEquals("3", shipping.postMethod);
        pick(shipping, R.id.spinner_state, 2);
        pick(shipping, R.id.spinner_city, 1);
        // State 2 costs 65000 over the basket, giving 12565000, and it offers only one method.
        waitTotal(shipping, 12565000);
        assertEquals(1, ((ViewGroup) shipping.findViewById(R.id.llSendingPanel)).getChildCount());
    }

    /** The test user's checkout as far as Shipping with the saved address and its shipping options. */
    private static Shipping shippingSignedIn() throws Exception {
        signIn(new Intent(app(), LoginActivity.class));
        add("2", "12500000", -1, 0);
        Cart cart = cart();
        cart.findViewById(R.id.register_order).performClick();
        Shipping shipping = start(Shipping.class, shadowOf(cart).getNextStartedActivity());
        // coupon_box shows once Shipping has loaded the saved address and its options.
        Shop.waitFor(() -> shipping.findViewById(R.id.coupon_box).getVisibility() == View.VISIBLE);
        return shipping;
    }

    /** Payment as Shipping opens it, once the invoice and the payment methods are shown. */
    private static ActivityController<Payment> payment(Intent fromShipping) throws Exception {
        ActivityController<Payment> c = Robolectric.buildActivity(Payment.class, fromShipping).setup();
        // Payment methods are added to llPaymentPanel after the server replies, so a child there
        // marks the screen as ready.
        Shop.waitFor(() -> ((ViewGroup) c.get().findViewById(R.id.llPaymentPanel)).getChildCount() > 0);
        return c;
    }

    private static ActivityController<Payment> payment() throws Exception {
        Shipping shipping = shippingSignedIn();
        shipping.findViewById(R.id.continue_buy).performClick();
        return payment(shadowOf(shipping).getNextStartedActivity());
    }

    private static String find(String regex, String in) {
        Matcher m = Pattern.compile(regex).matcher(in);
        // Fails with the regex as its message when the page lacks it; group 1 is the captured
        // part.
        assertTrue(regex, m.find());
        return m.group(1);
    }

    /** Plays the browser: the form page posts to the bank stand-in, whose return page leads back to the app. */
    private static Intent bank(Payment p) throws Exception {
        // Payment opens the bank through a chooser whose EXTRA_INTENT is the browser intent.
        Shop.waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent browser = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.browser", browser.getComponent().getPackageName());
        // Requests the form page by its path on the server, with the SITE prefix cut off.
        String form = Shop.get(browser.getDataString().substring(Shop.SITE.length()));
        // Takes the form's action path, dropping the host, and posts its session field as a query
        // string.
        String pay = find("action=\"http://[^/]+([^\"]+)\"", form) + "?session=" + find("name=\"session\" value=\"(\\w+)\"", form);
        // The page after paying carries a url= address back; only its path is kept.
        String back = find("url=http://[^/]+([^\"]+)\"", Shop.get(pay));
        HttpURLConnection redirect = (HttpURLConnection) new URL(Shop.SITE + back).openConnection();
        // Redirects are not followed, so the Location header, an intent: URI, can be read and
        // parsed.
        redirect.setInstanceFollowRedirects(false);
        Intent intent = Intent.parseUri(redirect.getHeaderField("Location"), Intent.URI_INTENT_SCHEME);
        // The returned intent must resolve to Payment in this app's manifest.
        assertEquals(Payment.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    @Test
    public void couponAndNoteThenOnToPayment() throws Exception {
        Shipping shipping = shippingSignedIn();
        type(shipping, R.id.coupon_code, "NOPE");
        shipping.findViewById(R.id.continue_buy).performClick();
        Shop.waitFor(() -> shipping.getString(R.string.coupon_code_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(shipping).getNextStartedActivity());
        type(shipping, R.id.coupon_code, "OFF10");
        type(shipping, R.id.send_message, "زنگ بزنید");
        shipping.findViewById(R.id.continue_buy).performClick();
        Intent pay = next(shipping);
        assertEquals("زنگ بزنید", pay.getStringExtra("basketMessage"));
        Payment pv = payment(pay).get();
        // The OFF10 coupon takes 1250000, a tenth of 12500000, shown as a negative amount.
        assertTrue(text(pv, R.id.post_discount_price).startsWith(money(1250000) + "-"));
        // 12500000 + 45000 - 1250000 = 11295000.
        assertTrue(text(pv, R.id.sum_payment).startsWith(money(12500000 + 45000 - 1250000)));
    }

    @Test
    public void payOfflineThenSuccessAndBackHome() throws Exception {
        Payment payment = payment().get();
        // The tag names the offline method to choose.
        payment.findViewById(R.id.llPaymentPanel).findViewWithTag("radioOffline_1_0").performClick();
        payment.findViewById(R.id.payment_button).performClick();
        Intent done = next(payment);
        is(SuccessShopping.class, done);
        // A completed order clears basketSession, so the next add starts a new basket.
        assertEquals("", app().basketSession);
        String code = done.getStringExtra("paymentCode");
        assertTrue(Shop.get("/api/orders?private_key=test-private-key").contains(code));

        SuccessShopping success = start(SuccessShopping.class, done);
        assertEquals(GC.toPersianNumber(code), text(success, R.id.basket_id));
        // The order price is the 12545000 total of basket and shipping.
        assertTrue(text(success, R.id.price_order).startsWith(money(12545000)));
        assertEquals(12545000L, (long) success.sumPaymentLong);
        app().setAppStatus(true);
        success.findViewById(R.id.back_button).performClick();
        is(MainActivity.class, shadowOf(success).getNextStartedActivity());
        Cart cart = start(Cart.class, new Intent());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void bankReturnsUnpaidThenPaid() throws Exception {
        // The server's bank page is set to report the payment as not made.
        Shop.get("/stub/bank?paid=0");
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        // Registers a browser activity with an http VIEW filter, so the bank intent has a target
        // to resolve to.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        ActivityController<Payment> c = payment();
        Payment p = c.get();
        ViewGroup panel = p.findViewById(R.id.llPaymentPanel);
        // The current methods view is kept, to detect when the panel is rebuilt after the failure.
        View methods = panel.getChildAt(0);
        // the first bank is shown chosen, and pay goes to it
        p.findViewById(R.id.payment_button).performClick();
        // Delivers the return intent as onNewIntent, as it would arrive when the browser sends the
        // user back.
        c.newIntent(bank(p));
        assertEquals(View.VISIBLE, p.findViewById(R.id.payment_error_cv).getVisibility());
        assertEquals("پرداخت انجام نشد", text(p, R.id.payment_status_error));
        Shop.waitFor(() -> panel.getChildCount() > 0 && panel.getChildAt(0) != methods);

        Shop.get("/stub/bank?paid=1");
        // Chooses the first bank again before the second, now paid, attempt.
        row(p, R.id.banks_rv, 0).performClick();
        p.findViewById(R.id.payment_button).performClick();
        c.newIntent(bank(p));
        Intent done = shadowOf(p).getNextStartedActivity();
        is(SuccessShopping.class, done);
        assertEquals("", app().basketSession);
        assertTrue(Shop.get("/api/orders?private_key=test-private-key").contains(done.getStringExtra("paymentCode")));
        // Resets the bank page to unpaid, the state this test began by setting.
        Shop.get("/stub/bank?paid=0");
    }

    @Test
    public void expiredBasketSessionStartsANewBasketOrClosesTheScreens() throws Exception {
        // A session the server does not know is replaced by a new one when a product is added.
        app().basketSession = "gone";
        add("2", "12500000", -1, 0);
        assertTrue(!app().basketSession.equals("gone") && !app().basketSession.isEmpty());
        app().basketSession = "gone";
        Cart cart = start(Cart.class, new Intent());
        // Cart with an unknown session clears it and closes.
        Shop.waitFor(cart::isFinishing);
        assertEquals("", app().basketSession);

        signIn(new Intent(app(), LoginActivity.class));
        app().basketSession = "gone";
        Shipping shipping = start(Shipping.class, new Intent());
        // Shipping with an unknown session sends the user to MainActivity and clears the session.
        is(MainActivity.class, next(shipping));
        assertEquals("", app().basketSession);
    }

    @Test
    public void changedBasketAtCheckoutReturnsToTheBasket() throws Exception {
        Payment p = payment().get();
        // Removing the only line on the server makes the basket differ from the one on the
        // invoice.
        Shop.get("/api/basket?remove=2&session=" + app().basketSession);
        p.findViewById(R.id.payment_button).performClick();
        Intent back = next(p);
        is(Cart.class, back);
        Cart cart = start(Cart.class, back);
        // Cart shows the payment_error extra as a toast.
        assertEquals(back.getStringExtra("payment_error"), ShadowToast.getTextOfLatestToast());
        Shop.waitFor(() -> cart.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void serverDownAtPaymentAndAtTheBasket() throws Exception {
        Payment p = payment().get();
        // With the server down, paying shows a toast and a retry view and leaves the pay button
        // enabled.
        Shop.down();
        p.findViewById(R.id.payment_button).performClick();
        Shop.waitFor(() -> p.getString(R.string.internet_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((ViewGroup) p.findViewById(R.id.fail_layout)).getChildCount());
        assertTrue(p.findViewById(R.id.payment_button).isEnabled());
        Cart cart = start(Cart.class, new Intent());
        Intent next = next(cart);
        is(NoInternet.class, next);
        // NoInternet is told which screen to return to.
        assertEquals("Cart", next.getStringExtra("whichActivity"));
    }
}
