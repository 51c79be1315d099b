/*
 * Runs the account screens under Robolectric and, after each action, checks three things. First,
 * what the screen shows or toasts. Second, the session fields on the AppStarter application
 * object. Third, the info rows in DBHelper: 9 sign-in flag, 11 private key, 12 nickname, 14 basket
 * session, 15 basket count. When a test needs an account or an order, it makes it directly through
 * Shop.get calls to the API paths instead of through the screens. signedInAs then places the key
 * into the app without any sign-in screen. Results that depend on a server reply are awaited with
 * Shop.waitFor, while checks done locally on the device are asserted straight after the click.
 */
package com.brareza.doorehami;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.StickyOrders;
import com.brareza.doorehami.items.BasketOrderProduct;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Account jobs: sign-up, sign-in by password and by mobile code, lost password, profile, orders, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Added into newMobile's number so that two calls in the same millisecond still give different
     * results. It is static, so it keeps counting across all tests in one run.
     */
    private static int seq;
    private AppStarter app;
    /**
     * The app's own database object, so rows the screens write can be read back directly here.
     */
    private DBHelper db;

    /**
     * Runs before each test. It seeds rows 9, 11, 12, 14 and 15 empty, so the tests' getInfoData
     * and updateInfo calls work on rows that already exist, as after a first start-up.
     */
    @Before
    public void setUp() throws Exception {
        Shop.up();
        // The application object carries signIn, privateKey, userNickName, basketSession and
        // basketCount, which the screens update and the tests assert.
        app = (AppStarter) RuntimeEnvironment.getApplication();
        db = app.appDB;
        // the sign-in and basket rows a first start-up (SplashActivity) stores
        for (int i : new int[]{9, 11, 12, 14, 15}) db.insertInfo(i, "", "");
    }

    /**
     * Builds "091" plus eight digits: the clock in milliseconds times ten plus the counter, modulo
     * 10^8, zero-padded by %08d. For example, clock 1700000000123 and seq 4 give 17000000001234 %
     * 100000000 = 1234, so the result is "09100001234".
     */
    private static String newMobile() {
        return String.format("091%08d", (System.currentTimeMillis() * 10 + seq++) % 100000000L);
    }

    /**
     * Registers an account straight through the signup API, skipping the form, and returns its
     * private key. Each such account has nickname "Nick" and password "pass1"; the profile test
     * relies on the "Nick" value when it opens the form.
     */
    private static String signUpByServer(String mobile) throws Exception {
        return new JSONObject(Shop.get("/api/signup?user_nickname=Nick&user_password=pass1&user_mobile=" + mobile))
                .getString("private_key");
    }

    /**
     * Sets only the in-memory session fields. The DBHelper rows stay as setUp left them, so the
     * screens see a signed-in user without a stored one.
     */
    private void signedInAs(String key) {
        app.privateKey = key;
        app.signIn = true;
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so views
     * are laid out and listeners attached before the test touches them.
     */
    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Text of the most recent toast, or null if none has been shown since the last
     * ShadowToast.reset.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes view and text in pairs. An Integer is looked up as a view id, and anything else as a
     * view tag, which is how the sign-up form's dynamic fields such as "user_mobile_1" are
     * reached. An odd number of arguments throws on the last pair, and a lookup that finds no view
     * throws on setText.
     */
    private static void type(Activity a, Object... viewAndText) {
        for (int i = 0; i < viewAndText.length; i += 2) {
            View root = a.getWindow().getDecorView();
            Object v = viewAndText[i];
            ((EditText) (v instanceof Integer ? root.findViewById((Integer) v) : root.findViewWithTag(v)))
                    .setText((String) viewAndText[i + 1]);
        }
    }

    /**
     * performClick runs the listener at once on the test thread, so a local validation toast can
     * be asserted on the very next line.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Used where the toast only appears after a server reply. The literal texts passed in are
     * compared exactly.
     */
    private static void waitToast(String text) throws Exception {
        Shop.waitFor(() -> text.equals(toast()));
    }

    /**
     * Opens the sign-in screen with extra "cart", selects tab 0 (the sign-up tab) and waits for
     * the dynamic form to hold eight child views. Those views are the server-driven fields that
     * type() then reaches by tag.
     */
    private LoginActivity signUpForm() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("extra", "cart"));
        ((TabLayout) login.findViewById(R.id.tabs)).getTabAt(0).select();
        LinearLayout form = login.findViewById(R.id.dynamic_fields);
        Shop.waitFor(() -> form.getChildCount() == 8);
        return login;
    }

    @Test
    public void signUpTabRegistersAndSignsIn() throws Exception {
        LoginActivity login = signUpForm();
        String mobile = newMobile();
        // Fields 0, 1 and 3 are filled while field 2, the email, stays empty, and sign-up still
        // succeeds.
        type(login, "user_nickname_0", "Sara", "user_mobile_1", mobile, "user_password_3", "pass1");
        click(login, R.id.register_button);
        // The screen finishes only after the server reply. The result must be RESULT_OK and carry
        // the caller's "cart" extra back unchanged.
        Shop.waitFor(login::isFinishing);
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("cart", shadowOf(login).getResultIntent().getStringExtra("extra"));
        assertTrue(app.signIn);
        assertEquals("Sara", app.userNickName);
        // A new account starts with an empty basket, and its count is stored as "0" in row 15.
        assertEquals(0, app.basketCount);
        assertEquals(app.privateKey, db.getInfoData(11));
        assertEquals("Sara", db.getInfoData(12));
        assertEquals("1", db.getInfoData(9));
        assertEquals("0", db.getInfoData(15));
        // The server must have saved exactly the mobile typed on the form.
        assertEquals(mobile, new JSONObject(Shop.get("/api/user?private_key=" + app.privateKey))
                .getJSONObject("user").getString("mobile"));
    }

    @Test
    public void signUpAcrossRecreatedScreensLoadsTheFormAndKeepsTheSession() throws Exception {
        // The form is loaded on a screen that was already recreated once, checking that it still
        // fills after a configuration change.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        c.recreate();
        ((TabLayout) c.get().findViewById(R.id.tabs)).getTabAt(0).select();
        Shop.waitFor(() -> ((LinearLayout) c.get().findViewById(R.id.dynamic_fields)).getChildCount() == 8);
        type(c.get(), "user_nickname_0", "Sara", "user_mobile_1", newMobile(), "user_password_3", "pass1");
        click(c.get(), R.id.register_button);
        // the screen is made again while the request runs
        c.recreate();
        // The reply must still reach the app-wide session and row 12 even though the screen that
        // sent it was replaced.
        Shop.waitFor(() -> app.signIn);
        assertEquals("Sara", db.getInfoData(12));
    }

    @Test
    public void signUpRefusesEmptyRequiredFieldAndWrongMobileOrEmail() throws Exception {
        LoginActivity login = signUpForm();
        type(login, "user_mobile_1", newMobile(), "user_password_3", "pass1");
        click(login, R.id.register_button);
        // The missing nickname is caught on the device, so the resource-text toast is there right
        // after the click.
        assertEquals(login.getString(R.string.fill_require_fields), toast());
        type(login, "user_nickname_0", "Sara", "user_mobile_1", "12345");
        click(login, R.id.register_button);
        // A short mobile gets literal text, not a resource string, and only after a wait.
        waitToast("شماره موبایل نامعتبر است");
        // The mobile is made valid first, so the malformed email in field 2 is the only error
        // left.
        type(login, "user_mobile_1", newMobile(), "user_email_2", "sara.example.com");
        click(login, R.id.register_button);
        waitToast("ایمیل نامعتبر است");
        assertFalse(login.isFinishing());
        assertFalse(app.signIn);
    }

    @Test
    public void signInTabSignsInWithUserNameAndPassword() throws Exception {
        // Signs in with the known account "test"/"secret" and passes extra "comment", which must
        // come back in the result.
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("extra", "comment"));
        type(login, R.id.user_name_edt, "test", R.id.password_edt, "secret");
        click(login, R.id.signin);
        Shop.waitFor(login::isFinishing);
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("comment", shadowOf(login).getResultIntent().getStringExtra("extra"));
        // The server's fixed key and nickname for that account, stored in row 11 with row 9 set to
        // "1".
        assertEquals("test-private-key", app.privateKey);
        assertEquals("کاربر آزمایشی", app.userNickName);
        assertEquals("test-private-key", db.getInfoData(11));
        assertEquals("1", db.getInfoData(9));
    }

    @Test
    public void signInTabRefusesEmptyFieldsWrongPasswordAndUnknownUserForRecovery() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // Both fields are empty, so the check is local and the toast is read without waiting.
        click(login, R.id.signin);
        assertEquals(login.getString(R.string.please_fill_empty_filed), toast());
        // A user name shaped like an email with a wrong password gets the resource text for bad
        // credentials.
        type(login, R.id.user_name_edt, "test@example.com", R.id.password_edt, "wrong");
        click(login, R.id.signin);
        waitToast(login.getString(R.string.error_invalid_userpass));
        assertFalse(app.signIn);
        // Only the user name changes. The forget link sends it for recovery, and an unknown name
        // is refused with literal text.
        type(login, R.id.user_name_edt, "nobody");
        click(login, R.id.forget_password_text);
        waitToast("کاربری با این مشخصات پیدا نشد");
    }

    @Test
    public void forgotPasswordFromSignInTabAndFromSignInWithPass() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.user_name_edt, "test");
        // The sign-in tab's recovery reads the user-name field, while SignInWithPass uses its
        // userMobile extra.
        click(login, R.id.forget_password_text);
        waitToast(login.getString(R.string.recovery_email_send));
        // Clears the first toast so the second waitToast cannot pass on the toast left by the
        // first screen.
        ShadowToast.reset();
        SignInWithPass pass = start(SignInWithPass.class, new Intent().putExtra("userMobile", "test@example.com"));
        click(pass, R.id.forget_password_text);
        waitToast(login.getString(R.string.recovery_email_send));
    }

    @Test
    public void mobileCodeSignsInAndHandsTheCallersExtraBack() throws Exception {
        String mobile = newMobile();
        RecieveMobileCode recv = start(RecieveMobileCode.class, new Intent().putExtra("extra", "cart"));
        ShadowActivity sr = shadowOf(recv);
        // A plain mobile number leads to SendMobileCode started for a result. The wait peeks so
        // the intent stays queued for the get that follows.
        type(recv, R.id.mobile_number, mobile);
        click(recv, R.id.mobile_reg_btn);
        Shop.waitFor(() -> sr.peekNextStartedActivityForResult() != null);
        Intent next = sr.getNextStartedActivityForResult().intent;
        assertEquals(SendMobileCode.class.getName(), next.getComponent().getClassName());
        // The queued intent is started by hand, because Robolectric records a started activity but
        // does not launch it.
        SendMobileCode send = start(SendMobileCode.class, next);
        // The code sent to that mobile is read back from the server's SMS stub.
        String code = new JSONObject(Shop.get("/stub/sms?mobile=" + mobile)).getString("code");
        // No button is clicked: typing the code alone completes the sign-in and finishes the
        // screen.
        type(send, R.id.code_edt, code);
        Shop.waitFor(send::isFinishing);
        Intent result = shadowOf(send).getResultIntent();
        assertEquals(RESULT_OK, shadowOf(send).getResultCode());
        assertEquals("cart", result.getStringExtra("extra"));
        assertTrue(app.signIn);
        assertEquals(app.privateKey, result.getStringExtra("privateKey"));
        assertEquals(mobile, new JSONObject(Shop.get("/api/user?private_key=" + app.privateKey))
                .getJSONObject("user").getString("mobile"));
        // Hands the child's result to the first screen, which must finish and pass on both the
        // caller's extra and the new key.
        sr.receiveResult(next, RESULT_OK, result);
        assertTrue(recv.isFinishing());
        assertEquals("cart", sr.getResultIntent().getStringExtra("extra"));
        assertEquals(app.privateKey, sr.getResultIntent().getStringExtra("privateKey"));
    }

    @Test
    public void mobileSignInRefusesEmptyOrMalformedNumberAndWrongCode() throws Exception {
        RecieveMobileCode recv = start(RecieveMobileCode.class, new Intent());
        // An empty number is checked locally, with the resource toast at once.
        click(recv, R.id.mobile_reg_btn);
        assertEquals(recv.getString(R.string.please_enter_mobile_number), toast());
        // A too-short number is refused with literal text, and no next screen is started.
        type(recv, R.id.mobile_number, "0912");
        click(recv, R.id.mobile_reg_btn);
        waitToast("شماره موبایل نامعتبر است");
        assertNull(shadowOf(recv).peekNextStartedActivityForResult());

        String mobile = newMobile();
        // Requests a code straight from the API so the test knows it, then enters a wrong one.
        Shop.get("/api/signin_mobile?user_mobile=" + mobile);
        String code = new JSONObject(Shop.get("/stub/sms?mobile=" + mobile)).getString("code");
        SendMobileCode send = start(SendMobileCode.class, new Intent().putExtra("user_mobile", mobile));
        // Only the first digit changes, by adding one modulo 10, so the length stays the same but
        // the value always differs. For example, "4821" becomes "5821", and a leading 9 wraps to
        // 0.
        type(send, R.id.code_edt, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        waitToast("کد وارد شده درست نیست");
        assertFalse(send.isFinishing());
        assertFalse(app.signIn);
    }

    @Test
    public void emailAndPasswordFromTheMobileScreen() throws Exception {
        RecieveMobileCode recv = start(RecieveMobileCode.class, new Intent().putExtra("extra", "comment"));
        ShadowActivity sr = shadowOf(recv);
        // An email typed in the mobile field leads to the password screen instead of the code
        // screen.
        type(recv, R.id.mobile_number, "test@example.com");
        click(recv, R.id.mobile_reg_btn);
        // No wait is needed here, because that choice is made without a server call.
        Intent next = sr.getNextStartedActivityForResult().intent;
        assertEquals(SignInWithPass.class.getName(), next.getComponent().getClassName());
        SignInWithPass pass = start(SignInWithPass.class, next);
        type(pass, R.id.password_edt, "secret");
        click(pass, R.id.signin);
        Shop.waitFor(pass::isFinishing);
        assertEquals(RESULT_OK, shadowOf(pass).getResultCode());
        assertEquals("test-private-key", app.privateKey);
        // The result goes back to the first screen as in the mobile-code test, with extra and key
        // passed on.
        sr.receiveResult(next, RESULT_OK, shadowOf(pass).getResultIntent());
        assertTrue(recv.isFinishing());
        assertEquals("comment", sr.getResultIntent().getStringExtra("extra"));
        assertEquals("test-private-key", sr.getResultIntent().getStringExtra("privateKey"));
    }

    @Test
    public void signInWithPassRefusesEmptyPasswordAndShowsTheServersWrongPasswordText() throws Exception {
        SignInWithPass pass = start(SignInWithPass.class, new Intent().putExtra("userMobile", "test@example.com"));
        // An empty password is refused locally with a resource toast.
        click(pass, R.id.signin);
        assertEquals(pass.getString(R.string.please_enter_password), toast());
        type(pass, R.id.password_edt, "wrong");
        click(pass, R.id.signin);
        // A wrong password shows literal text, unlike the resource text on the sign-in tab.
        waitToast("نام کاربری یا رمز عبور اشتباه است");
        assertFalse(pass.isFinishing());
    }

    /**
     * Waits until the mobile field has text, the sign that the profile has loaded, before a test
     * reads or edits the form.
     */
    private Profile openProfile() throws Exception {
        Profile p = start(Profile.class, new Intent());
        Shop.waitFor(() -> ((TextView) p.findViewById(R.id.mobile)).length() > 0);
        return p;
    }

    @Test
    public void profileEditIsKeptWhenTheScreenOpensAgain() throws Exception {
        // signUpByServer names every account "Nick", which is the value checked next.
        signedInAs(signUpByServer(newMobile()));
        Profile p = openProfile();
        assertEquals("Nick", ((TextView) p.findViewById(R.id.userName)).getText().toString());
        String mobile = newMobile();
        type(p, R.id.userName, "Reza", R.id.mobile, mobile, R.id.email, "reza@example.com");
        ((RadioButton) p.findViewById(R.id.femaleRadio)).setChecked(true);
        // Saving finishes the screen, toasts success and writes the new nickname to row 12.
        click(p, R.id.register_profile);
        Shop.waitFor(p::isFinishing);
        assertEquals(p.getString(R.string.your_profile_updated), toast());
        assertEquals("Reza", db.getInfoData(12));

        // A fresh screen loads the profile again, so every edited value, the female radio
        // included, must have been saved and sent back.
        Profile again = openProfile();
        assertEquals("Reza", ((TextView) again.findViewById(R.id.userName)).getText().toString());
        assertEquals(mobile, ((TextView) again.findViewById(R.id.mobile)).getText().toString());
        assertEquals("reza@example.com", ((TextView) again.findViewById(R.id.email)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.femaleRadio)).isChecked());
    }

    @Test
    public void profileRefusesEmptyNameWrongMobileOrEmailAndShowsTheServersRefusal() throws Exception {
        signedInAs(signUpByServer(newMobile()));
        Profile p = openProfile();
        EditText mobile = p.findViewById(R.id.mobile), email = p.findViewById(R.id.email);
        // An empty name sets an error on its field and sends no request.
        type(p, R.id.userName, "");
        click(p, R.id.register_profile);
        assertTrue(((EditText) p.findViewById(R.id.userName)).getError() != null);
        // Each following step fixes the previous error, leaving a single new one, so mobile and
        // email errors are checked in turn.
        type(p, R.id.userName, "Reza", R.id.mobile, "0912");
        click(p, R.id.register_profile);
        assertEquals(p.getString(R.string.mobile_number_isnt_correct), mobile.getError().toString());
        type(p, R.id.mobile, newMobile(), R.id.email, "reza@");
        click(p, R.id.register_profile);
        assertEquals(p.getString(R.string.email_isnt_correct), email.getError().toString());
        // This mobile and empty email pass the form's own checks, so the request goes out and the
        // server's refusal text is awaited.
        type(p, R.id.mobile, "1234567890", R.id.email, "");
        click(p, R.id.register_profile);
        waitToast("نام و شماره موبایل درست لازم است");
        assertFalse(p.isFinishing());
    }

    /**
     * Makes one finished order without any screen. It adds product 6 to a new basket session, adds
     * product 7 to the same session, sends the address with post method 2, then checks out with
     * payment method 1. Every order it makes therefore has two lines.
     */
    private static void placeOrder(String key) throws Exception {
        String s = new JSONObject(Shop.get("/api/basket?add=6&private_key=" + key)).getString("session_id");
        Shop.get("/api/basket?add=7&session=" + s + "&private_key=" + key);
        Shop.get("/api/payment?session=" + s + "&name=Ali&family=Test&address=Street1&mobile=09120000001"
                + "&state_id=1&city_id=1&post_method=2&private_key=" + key);
        Shop.get("/api/checkout?session=" + s + "&payment_method=1&private_key=" + key);
    }

    @Test
    public void followOrdersShowsEachOrderWithDateStatusAndLinesPaged() throws Exception {
        String key = signUpByServer(newMobile());
        // Thirteen orders are more than one page of ten, so a second page must load.
        for (int i = 0; i < 13; i++) placeOrder(key);
        // The orders API lists the newest first, and that order's session is the code the top
        // header must show.
        String last = new JSONObject(Shop.get("/api/orders?private_key=" + key)).getJSONArray("baskets")
                .getJSONObject(0).getString("session");
        signedInAs(key);
        FollowOrders f = start(FollowOrders.class, new Intent());
        StickyListHeadersListView list = f.findViewById(R.id.stickyList);
        Shop.waitFor(() -> list.getAdapter() != null);
        StickyOrders a = (StickyOrders) list.getAdapter();
        assertEquals(20, a.getCount()); // 10 orders of two lines each
        // Row 0's header belongs to the newest order.
        View h = a.getHeaderView(0, null, list.getWrappedList());
        String date = ((TextView) h.findViewById(R.id.date)).getText().toString();
        // The date must show in Persian digits with a Jalali year in the 1400s, followed by the
        // time.
        assertTrue(date, date.matches("۱۴[۰-۹]{2}/[۰-۹]{2}/[۰-۹]{2}, [۰-۹]{1,2}:[۰-۹]{1,2}"));
        assertEquals("ثبت شده، پرداخت در محل", ((TextView) h.findViewById(R.id.status)).getText().toString());
        assertEquals("Ali Test", ((TextView) h.findViewById(R.id.family)).getText().toString());
        assertEquals(last, ((TextView) h.findViewById(R.id.order_code)).getText().toString());
        View row = a.getView(0, null, list.getWrappedList());
        assertEquals("شارژر سریع آریا", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("۱", ((TextView) row.findViewById(R.id.count)).getText().toString());

        // the next page is counted in orders, so page 2 brings orders 11 to 13, each once
        list.setSelection(19);
        // Reaching the last row of page one loads page 2. Twenty rows plus three orders of two
        // lines each gives 26.
        Shop.waitFor(() -> list.getAdapter().getCount() == 26);
        // Scrolling to the new last row must not load a page beyond 2, since only 13 orders exist.
        list.setSelection(25);
        Shop.waitFor(() -> true);
        assertEquals(2, f.lastScrollingPage);
        // Header ids are one per order. Thirteen distinct ids over 26 rows shows every order
        // appeared and none came twice.
        java.util.Set<Long> orders = new java.util.HashSet<>();
        for (int i = 0; i < 26; i++) orders.add(a.getHeaderId(i));
        assertEquals(13, orders.size());
    }

    @Test
    public void orderLineRowUsedAgainShowsTheVariantOfItsNewLine() throws Exception {
        String key = signUpByServer(newMobile());
        // One basket holds product 2 with no variant and product 1 in variant 101, so the order
        // has one line without a variant title and one with.
        String s = new JSONObject(Shop.get("/api/basket?add=2&private_key=" + key)).getString("session_id");
        Shop.get("/api/basket?add=1&variant_id=101&session=" + s + "&private_key=" + key);
        Shop.get("/api/payment?session=" + s + "&name=Ali&family=Test&address=Street1&mobile=09120000001"
                + "&state_id=1&city_id=1&post_method=2&private_key=" + key);
        Shop.get("/api/checkout?session=" + s + "&payment_method=1&private_key=" + key);
        signedInAs(key);
        FollowOrders f = start(FollowOrders.class, new Intent());
        StickyListHeadersListView list = f.findViewById(R.id.stickyList);
        Shop.waitFor(() -> list.getAdapter() != null);
        StickyOrders a = (StickyOrders) list.getAdapter();
        int plain = ((BasketOrderProduct) a.getItem(0)).getVariantTitle().isEmpty() ? 0 : 1;
        View row = a.getView(plain, null, list.getWrappedList());
        assertEquals(View.GONE, row.findViewById(R.id.variant).getVisibility());
        // The same row view is passed back as convertView for the other line. The variant field
        // must be shown again rather than stay hidden from the first bind.
        row = a.getView(1 - plain, row, list.getWrappedList());
        assertEquals(View.VISIBLE, row.findViewById(R.id.variant).getVisibility());
    }

    @Test
    public void followOrdersWithNoOrdersShowsTheEmptyText() throws Exception {
        // A new account has no orders, so the list shows its empty text.
        signedInAs(signUpByServer(newMobile()));
        FollowOrders f = start(FollowOrders.class, new Intent());
        Shop.waitFor(() -> f.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void signOutClearsKeyAndBasketAndUserScreensAskForSignInAgain() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.user_name_edt, "test", R.id.password_edt, "secret");
        click(login, R.id.signin);
        Shop.waitFor(() -> app.signIn);
        // a basket kept as BasketDialog keeps it
        app.basketSession = new JSONObject(Shop.get("/api/basket?add=6&private_key=" + app.privateKey)).getString("session_id");
        app.basketCount = 1;
        db.updateInfo(14, "basketSession", app.basketSession);
        db.updateInfo(15, "basketCount", "1");

        // Sign-out is found by its menu title and selected by calling onOptionsItemSelected
        // directly.
        MainActivity home = start(MainActivity.class, new Intent());
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (home.getString(R.string.sign_out).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                home.onOptionsItemSelected(menu.getItem(i));
            }
        }
        // Sign-out clears the key, basket session and count both in memory and in rows 9, 11, 14
        // and 15.
        assertFalse(app.signIn);
        assertEquals("", app.privateKey);
        assertEquals("", app.basketSession);
        assertEquals(0, app.basketCount);
        assertEquals("0", db.getInfoData(9));
        assertEquals("", db.getInfoData(11));
        assertEquals("", db.getInfoData(14));
        assertEquals("0", db.getInfoData(15));

        Cart cart = start(Cart.class, new Intent());
        // With no session, ordering from the cart opens the sign-in screen for a result.
        click(cart, R.id.register_order);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(cart).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The orders screen refuses a signed-out user with a literal toast.
        start(FollowOrders.class, new Intent());
        waitToast("ابتدا وارد حساب کاربری شوید");
    }

    @Test
    public void a401AtStartUpSignsOutThroughNoInternet() throws Exception {
        // A key the server answers with 401.
        signedInAs("key-of-a-deleted-account");
        app.basketSession = "s1";
        app.basketCount = 2;
        // Stored as a signed-in session would be, so start-up sends this key.
        db.updateInfo(9, "signin", "1");
        db.updateInfo(11, "privatekey", app.privateKey);
        db.updateInfo(14, "basketSession", "s1");
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // Start-up opens NoInternet and passes errorCode 401.
        Shop.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NoInternet.class.getName(), next.getComponent().getClassName());
        assertEquals(401, next.getIntExtra("errorCode", -1));

        // The session and rows 9, 11 and 14 are checked as cleared once NoInternet is created with
        // that code and shows the deleted-account text.
        NoInternet ni = start(NoInternet.class, next);
        assertEquals(ni.getString(R.string.account_deleted), ((TextView) ni.findViewById(R.id.error_text)).getText().toString());
        assertFalse(app.signIn);
        assertEquals("", app.privateKey);
        assertEquals("", app.basketSession);
        assertEquals(0, app.basketCount);
        assertEquals("0", db.getInfoData(9));
        assertEquals("", db.getInfoData(11));
        assertEquals("", db.getInfoData(14));
    }
}
