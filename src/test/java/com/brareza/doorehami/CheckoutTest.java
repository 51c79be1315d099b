package com.brareza.doorehami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.items.VariantItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

/** The basket and checkout jobs, from a basket filled through BasketDialog, against the stub shop server. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Before
    public void up() throws Exception {
        Shop.up();
    }

    private static AppStarter app() {
        return (AppStarter) RuntimeEnvironment.getApplication();
    }

    /** Runs the looper and lets a frame pass, so lists lay out and spinners report their choice. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Adds a product as ProductPage starts BasketDialog: variant given by its position, or none. */
    private static void add(String id, String price, int variant, int ups) throws Exception {
        ArrayList<VariantItem> variants = new ArrayList<>();
        if (variant >= 0) {
            String[][] v = {{"101", "9800000"}, {"102", "11200000"}};
            for (String[] x : v) {
                VariantItem item = new VariantItem();
                item.setUniqueId(x[0]);
                item.setTilte("v" + x[0]);
                item.setPrice(x[1]);
                item.setStatus(true);
                variants.add(item);
            }
        }
        Intent i = new Intent(app(), BasketDialog.class).putExtra("uniqueId", id).putExtra("product_unit", "")
                .putExtra("variantsList", variants).putExtra("product_thumb_theme1", "")
                .putExtra("product_title", "p" + id).putExtra("product_price", price);
        BasketDialog d = Robolectric.buildActivity(BasketDialog.class, i).setup().get();
        if (variant > 0) {
            ((android.widget.Spinner) d.findViewById(R.id.spinner_model)).setSelection(variant);
            frame();
        }
        for (int k = 0; k < ups; k++) d.findViewById(R.id.numeric_up).performClick();
        d.findViewById(R.id.add_to_basket).performClick();
        Shop.waitFor(d::isFinishing);
    }

    private static Cart cart() throws Exception {
        Cart cart = Robolectric.buildActivity(Cart.class).setup().get();
        Shop.waitFor(() -> cart.findViewById(R.id.register_order_box).getVisibility() == View.VISIBLE);
        frame();
        return cart;
    }

    private static View row(Activity a, int listId, int position) {
        frame();
        RecyclerView.ViewHolder h = ((RecyclerView) a.findViewById(listId)).findViewHolderForAdapterPosition(position);
        return h.itemView;
    }

    private static String money(long v) {
        return GC.toPersianMoney(String.valueOf(v));
    }

    @Test
    public void job1SeeTheBasketAndOpenALine() throws Exception {
        add("1", null, 1, 1);
        add("2", "12500000", -1, 0);
        Cart cart = cart();
        assertEquals(2, app().basketCount);
        View r = row(cart, R.id.basket_recycler_view, 0);
        assertEquals("سفید ۱۲۸ گیگابایت", text(r, R.id.variant));
        assertTrue(text(r, R.id.count).startsWith("۲"));
        assertTrue(text(r, R.id.price).startsWith(money(11200000)));
        assertTrue(text(r, R.id.sum_price).startsWith(money(22400000)));
        // global_theme "normal": the plain total line of activity_cart1
        assertEquals(cart.getString(R.string.sum_price) + " " + money(34900000) + " " + cart.getString(R.string.toman),
                text(cart.getWindow().getDecorView(), R.id.price_text));
        r.findViewById(R.id.basket_top_panel).performClick();
        Intent product = shadowOf(cart).getNextStartedActivity();
        assertEquals(ProductPage.class.getName(), product.getComponent().getClassName());
        assertEquals("1", product.getStringExtra("uniqueId"));
    }

    /** Signs in as ProductPage's callers do: LoginActivity's sign-in tab with test / secret. */
    private static LoginActivity signIn(Intent start) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        frame();
        ((TextView) login.findViewById(R.id.user_name_edt)).setText("test");
        ((TextView) login.findViewById(R.id.password_edt)).setText("secret");
        login.findViewById(R.id.signin).performClick();
        Shop.waitFor(login::isFinishing);
        return login;
    }

    private static void answerDialog(int button) {
        frame();
        AlertDialog d = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
    }

    @Test
    public void job2RemoveLinesUntilTheBasketIsEmpty() throws Exception {
        add("1", null, 0, 0);
        add("2", "12500000", -1, 0);
        Cart cart = cart();
        // the remove button carries the product id as its view id
        row(cart, R.id.basket_recycler_view, 1).findViewById(2).performClick();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, app().basketCount);
        row(cart, R.id.basket_recycler_view, 1).findViewById(2).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Shop.waitFor(() -> app().basketCount == 1);
        assertTrue(text(cart.getWindow().getDecorView(), R.id.price_text).contains(money(9800000)));
        row(cart, R.id.basket_recycler_view, 0).findViewById(1).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Shop.waitFor(() -> cart.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertEquals(0, app().basketCount);
        assertTrue(Shop.get("/api/basket?session=" + app().basketSession).contains("\"error_code\": 11"));
    }

    @Test
    public void job3CheckOutSignsInFirstThenGoesOn() throws Exception {
        add("2", "12500000", -1, 0);
        Cart cart = cart();
        cart.findViewById(R.id.register_order).performClick();
        ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        LoginActivity done = signIn(login.intent);
        ShadowActivity sl = shadowOf(done);
        assertEquals(Activity.RESULT_OK, sl.getResultCode());
        shadowOf(cart).receiveResult(login.intent, sl.getResultCode(), sl.getResultIntent());
        Intent ship = shadowOf(cart).getNextStartedActivity();
        assertEquals(Shipping.class.getName(), ship.getComponent().getClassName());
        Shipping shipping = Robolectric.buildActivity(Shipping.class, ship).setup().get();
        Shop.waitFor(() -> text(shipping.getWindow().getDecorView(), R.id.receiver_text).equals("کاربر آزمایشی"));
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static int count(Activity a, int spinner) {
        android.widget.Spinner s = a.findViewById(spinner);
        return s.getAdapter() == null ? 0 : s.getAdapter().getCount();
    }

    /** Picks a spinner entry as a user would, once the entries have come from the server. */
    private static void pick(Activity a, int spinner, int position) throws Exception {
        Shop.waitFor(() -> count(a, spinner) > position);
        ((android.widget.Spinner) a.findViewById(spinner)).setSelection(position);
        frame();
    }

    /** Hands a finished screen's result back to the one that started it for a result. */
    private static void back(Activity caller, ShadowActivity.IntentForResult started, Activity done) {
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String addresses() throws Exception {
        return Shop.get("/api/addresses?private_key=test-private-key");
    }

    @Test
    public void job4ChooseAddAndEditThenDeleteAnAddress() throws Exception {
        add("2", "12500000", -1, 0);
        signIn(new Intent(app(), LoginActivity.class));
        Shipping shipping = start(Shipping.class, new Intent());
        View sv = shipping.getWindow().getDecorView();
        Shop.waitFor(() -> !text(sv, R.id.receiver_text).isEmpty());
        shipping.findViewById(R.id.change_address).performClick();
        ShadowActivity.IntentForResult toChange = shadowOf(shipping).getNextStartedActivityForResult();
        ChangeAddress change = start(ChangeAddress.class, toChange.intent);
        int n = change.addressAdapter.getItemCount();

        change.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult toForm = shadowOf(change).getNextStartedActivityForResult();
        PropertyForm form = start(PropertyForm.class, toForm.intent);
        pick(form, R.id.spinner_state, 2);
        pick(form, R.id.spinner_city, 1);
        form.findViewById(R.id.register_property).performClick();
        assertNotNull(((TextView) form.findViewById(R.id.userName)).getError());
        type(form, R.id.userName, "مینا");
        type(form, R.id.family, "رضایی");
        type(form, R.id.tel, "03112345678");
        type(form, R.id.mobile, "09131112233");
        type(form, R.id.address, "خیابان چهارباغ");
        type(form, R.id.postalcode, "8111111111");
        form.findViewById(R.id.register_property).performClick();
        Shop.waitFor(form::isFinishing);
        back(change, toForm, form);
        assertEquals(n + 1, change.addressAdapter.getItemCount());
        assertTrue(addresses().contains("خیابان چهارباغ"));

        row(change, R.id.address_recycler, n).findViewById(R.id.edit_address).performClick();
        toForm = shadowOf(change).getNextStartedActivityForResult();
        PropertyForm edit = start(PropertyForm.class, toForm.intent);
        assertEquals("مینا", text(edit.getWindow().getDecorView(), R.id.userName));
        Shop.waitFor(() -> count(edit, R.id.spinner_city) > 1);
        frame();
        type(edit, R.id.address, "خیابان حافظ");
        edit.findViewById(R.id.register_property).performClick();
        Shop.waitFor(edit::isFinishing);
        back(change, toForm, edit);
        assertTrue(addresses().contains("خیابان حافظ"));

        row(change, R.id.address_recycler, n).findViewById(R.id.receiver_name_text).performClick();
        assertTrue(change.isFinishing());
        back(shipping, toChange, change);
        assertEquals("خیابان حافظ", text(sv, R.id.address_text));
        assertEquals("اصفهان", text(sv, R.id.city_text));
        Shop.waitFor(() -> ((android.view.ViewGroup) shipping.findViewById(R.id.llSendingPanel)).getChildCount() == 1);

        shipping.findViewById(R.id.change_address).performClick();
        toChange = shadowOf(shipping).getNextStartedActivityForResult();
        ChangeAddress again = start(ChangeAddress.class, toChange.intent);
        row(again, R.id.address_recycler, n).findViewById(R.id.delete_address).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Shop.waitFor(() -> again.addressAdapter.getItemCount() == n);
        assertTrue(!addresses().contains("خیابان حافظ"));
        again.onBackPressed();
        back(shipping, toChange, again);
        assertEquals("کاربر آزمایشی", text(sv, R.id.receiver_text));
    }
}
