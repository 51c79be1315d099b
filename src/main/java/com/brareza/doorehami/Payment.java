package com.brareza.doorehami;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.BanksListAdapter;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetBasketUserInfo;
import com.brareza.doorehami.customclasses.ShowFailLayout;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.CustomTabActivityHelper;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.BankListItem;
import com.brareza.doorehami.items.CustomerAddressesItem;
import com.brareza.doorehami.items.InfoPaymentItem;
import com.brareza.doorehami.items.PaymentMethodItem;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends AppCompatActivity implements GetBasketUserInfo.GetUserInfo,ShowFailLayout.ClickedTryAgainI {

    /**
     * Filled from a string resource in onCreate and reused by every LoadPayments run, including
     * the reload in getUserInfoLoaded.
     */
    String paymentUrl = "";
    String checkoutUrl = "";
    /**
     * Post method id from the launching intent; LoadPayments sends it as post_method.
     */
    String postMethod = "";
    /**
     * Stays empty unless the intent says addressIdExist; LoadPayments sends address_id when this
     * is non-empty and the fields of paymentAddressItem otherwise.
     */
    String addressId = "";
    /**
     * Id of the selected method, written by the bank list and the offline radio rows; empty means
     * nothing is chosen and the payment button refuses, and "1" selects the offline checkout path.
     */
    String paymentMethod = "";
    String lastOnlinePaymentMethod = "";
    String basketDiscountCoupon = "";
    String basketMessage = "";
    /**
     * Intent action at creation; when it equals the package name, the activity was opened as a
     * return from the payment page rather than from the basket.
     */
    String action;
    /**
     * Read again in onBackPressed to decide whether the address list should be refreshed;
     * raiseFromBrowser resets it from the login state.
     */
    boolean addressIdExist;
    /**
     * Only when this is true and a coupon is present does LoadPayments send
     * basket_discount_coupon.
     */
    boolean enableDiscountCoupon;

    CircularProgressView paymentProgress;
    CircularProgressView paymentMethodsProgress;
    View paymentButtonLayout;
    LinearLayout failLayout;
    TypefacedTextView paymentButtonText;
    SharedPreferences pref;
    /**
     * Shared editor; LoadPayments writes the coupon and message through it so that
     * getUserInfoLoaded can restore them after a browser round trip.
     */
    SharedPreferences.Editor editor;
    Intent inputIntent;
    TypefacedTextView txtReceiver;
    TypefacedTextView txtAddress;
    /**
     * Filled by LoadPayments on its background thread and read by showPaymentInfo and the click
     * handlers on the UI thread; it is replaced with a new list before each reload.
     */
    ArrayList<PaymentMethodItem> paymentMethodList;
    /**
     * Price and receiver data from the "update" object of the payment response, which
     * showPaymentInfo renders.
     */
    InfoPaymentItem infoPaymentItem;
    /**
     * Address entered by the user, used by LoadPayments when no address id is available;
     * getUserInfoLoaded replaces it with the address loaded from the basket.
     */
    CustomerAddressesItem paymentAddressItem = null;

    /**
     * Set true in onCreate; raiseFromBrowser starts GetBasketUserInfo only while it is true.
     */
    boolean bankActivityNowRunning = false;
    /**
     * App-wide database taken from AppStarter; values are stored under numeric keys paired with
     * names, such as 14 with basketSession and 31 with postMethodId.
     */
    private DBHelper localDB = null;

    //for fail layout section
    private boolean failLayoutStatus = false;
    /**
     * Container handed back by ClickedTryAgain and passed to each later ShowFailLayout, together
     * with failLayoutStatus.
     */
    RelativeLayout failLayoutR = null;

    //+ 1 Function onCreate+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment);

        // Must be set before any AsyncTask starts, because LoadPayments and the click handlers
        // write to it.
        localDB = ((AppStarter)getApplication()).appDB;

        // Lets a later browser return reach GetBasketUserInfo in raiseFromBrowser.
        bankActivityNowRunning = true;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The toolbar shows an inflated custom title view instead of the default title, which is
        // turned off just above.
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title,null);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.offline_payment_string));
        actionBar.setCustomView(v);

        // Both endpoints are read once here; the checkout tasks receive checkoutUrl as args[0].
        paymentUrl = getString(R.string.payment_url);
        checkoutUrl = getString(R.string.checkout_url);

        paymentProgress = (CircularProgressView) findViewById(R.id.offline_progress_view);
        // Both spinners share the dark primary color.
        int color = getResources().getColor(R.color.colorPrimaryDark);
        paymentProgress.setColor(color);
        paymentMethodsProgress = (CircularProgressView) findViewById(R.id.payment_progress_view);
        paymentMethodsProgress.setColor(color);
        paymentButtonLayout = findViewById(R.id.payment_button);

        // Same preference file that LoadPayments writes coupon and message to and
        // getUserInfoLoaded reads them back from.
        pref = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);
        editor = pref.edit();

        inputIntent = getIntent();
        // Read once here; paymentStart branches on this same value when a retry is requested.
        action = inputIntent.getAction();

        paymentButtonText = (TypefacedTextView) findViewById(R.id.payment_button_text);
        txtReceiver = (TypefacedTextView) findViewById(R.id.txt_receiver);
        txtAddress = (TypefacedTextView) findViewById(R.id.txt_address);
        LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);

        failLayout = (LinearLayout) findViewById(R.id.fail_layout);


        //for show score in toolbar
        if (GC.getBoolConfig(this,"global_config","show_score")) {
            // Fills dynamicLayout with the score only when the show_score flag in global_config is
            // set.
            GC.showScore(this, 3, 4,dynamicLayout);
        }

        GC.monitorLog("action: "+action+", getPackageName(): "+getPackageName());
        // Case-insensitive match against the package name: a matching action means the intent came
        // back from the payment page and carries result extras.
        if (action != null && action.equalsIgnoreCase(getPackageName())) {
            GC.monitorLog("Activity No Normal Run");
            // No payment list is loaded on this path; raiseFromBrowser decides between the success
            // page and a reload.
            raiseFromBrowser(inputIntent);
        } else {
            GC.monitorLog("Activity Normal Run");
            paymentMethodsProgress.startAnimation();
            // Missing extras default to false, so addressId stays empty and LoadPayments falls
            // back to the address item fields.
            addressIdExist = inputIntent.getBooleanExtra("addressIdExist", false);
            if (addressIdExist)
                addressId = inputIntent.getStringExtra("addressId");
            // Read on every normal launch, because LoadPayments needs these fields whenever
            // addressId is empty.
            paymentAddressItem = (CustomerAddressesItem) inputIntent.getExtras().getSerializable("paymentAddressItem");

            // The list and info item must exist before LoadPayments runs, because its background
            // thread writes into both.
            paymentMethodList = new ArrayList<>();
            infoPaymentItem = new InfoPaymentItem();
            postMethod = inputIntent.getStringExtra("postMethod");
            basketDiscountCoupon = inputIntent.getStringExtra("basketDiscountCoupon");
            enableDiscountCoupon = inputIntent.getBooleanExtra("enableDiscountCoupon",false);
            basketMessage = inputIntent.getStringExtra("basketMessage");
            // Argument order must match doInBackground, which reads url, address id and post
            // method as args[0], args[1] and args[2].
            new LoadPayments().execute(paymentUrl, addressId, postMethod);
        }

    }
    //- 1 Function onCreate-----------------------------------------------------------------------------

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reports the page view each time the activity becomes visible.
        GC.trackPageTitleInAnalytic(this);

    }
    //+ 4 Function onNewIntent++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    protected void onNewIntent(Intent intent) {
        // Any intent delivered to the already-running activity is treated as a browser return, and
        // its action is not checked here.
        super.onNewIntent(intent);

        GC.monitorLog("onNewIntent");

        // The new intent is used only for this call; inputIntent still holds the original one that
        // paymentStart reads.
        raiseFromBrowser(intent);
    }
    //- 4 Function onNewIntent--------------------------------------------------------------------------


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 1 with RESULT_OK; paymentStatus defaults to true, so a result
        // without that extra shows no error card.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                boolean paymentStatus = data.getBooleanExtra("paymentStatus", true);
                if (!paymentStatus) {
                    String paymentError = data.getStringExtra("paymentError");


                    // The error card stays visible once shown, and raiseFromBrowser fills the same
                    // card.
                    CardView cardPaymentError = (CardView) findViewById(R.id.payment_error_cv);
                    cardPaymentError.setVisibility(View.VISIBLE);
                    TextView txtPaymentError = (TextView) findViewById(R.id.payment_status_error);
                    txtPaymentError.setText(paymentError);

                }
            }
        }

    }

    /**
     * Single click handler; views are told apart by id, and ids outside these two cases are
     * ignored.
     */
    public void manageClicks(View btnClicked) {
        switch (btnClicked.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.payment_button:
                // Disabled at once so that repeated taps cannot start a second checkout; each path
                // below re-enables it on failure.
                paymentButtonLayout.setEnabled(false);
                // Empty means neither a bank nor an offline row is selected and no default was set
                // by showPaymentInfo.
                if (paymentMethod.isEmpty()) {
                    GC.makeToast(getApplicationContext(), getString(R.string.payment_method_error));
                    paymentButtonLayout.setEnabled(true);
                    break;
                }

                paymentProgress.setVisibility(View.VISIBLE);
                paymentProgress.startAnimation();

                // Method id "1" is posted to the checkout URL and completes without a browser; all
                // other ids go through the form redirect.
                if (paymentMethod.equalsIgnoreCase("1")) {
                    new LoadOfflineCheckOuts().execute(checkoutUrl,paymentMethod);
                }else{
                    new LoadCheckOuts().execute(checkoutUrl,paymentMethod);
                }
                break;
        }
    }

    /**
     * Background Async Task to payment the product
     */
    class LoadOfflineCheckOuts extends AsyncTask<String, String, Boolean> {
        /**
         * -1 means the server sent no error_code, so onPostExecute shows the generic connection
         * message instead of errorString.
         */
        private int errorCode = -1;
        private String errorString = "";
        private String receiveMessage = "";
        private String sumPayment = "";
        /**
         * The session returned by the server is passed to the success page as paymentCode.
         */
        private String basketSession = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Payment Products
         */
        protected Boolean doInBackground(String... args) {

            String checkoutUrl = args[0];
            String paymentMethod = args[1];

            HashMap<String, String> params = new HashMap<>();
            params.put("payment_method", paymentMethod);
            GC.monitorLog("paymentMethod: " + paymentMethod);

            // Adds the user id with "?" as separator, then the basket session from AppStarter.
            String fullAddress = GC.makeFullAddress(GC.addUidToAddress(Payment.this, checkoutUrl, "?"), ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(fullAddress);

            // A null result, for example a failed connection, leads to false with errorCode still
            // at -1.
            JSONObject json = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress, "POST", params);

            try {
                if (json == null) return false;
                // Error detection relies on exceptions: when error_code exists the task fails with
                // the server message, and when getInt throws the response is read as a success.
                try {
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                    return false;
                } catch (Exception ee) {
                    //load items checkouts
                    receiveMessage = json.getString("message");
                    sumPayment = json.getString("sum");
                    basketSession = json.getString("session");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * After completing background task hide the progress view
         */
        protected void onPostExecute(final Boolean success) {
            // Spinner is hidden before either outcome is handled.
            paymentProgress.setVisibility(View.GONE);
            paymentProgress.stopAnimation();

            runOnUiThread(new Runnable() {
                public void run() {

                    if (success) {
                        GC.monitorLog("Payment Successfull");
                        //delete last basket information (basketCounts) and goto success Page
                        GC.clearSession(Payment.this);

                        Intent intent = new Intent(Payment.this, SuccessShopping.class);
                        intent.putExtra("successMessage", receiveMessage);
                        intent.putExtra("sumPayment", sumPayment);
                        intent.putExtra("paymentCode", basketSession);
                        startActivity(intent);
                        // Finishing here means Back from the success page does not return to this
                        // screen.
                        finish();
                    }
                    else {
                        // Only the failure path re-enables the button; the success path finishes
                        // the activity.
                        paymentButtonLayout.setEnabled(true);
                        if (errorCode != -1){
                            GC.makeToast(Payment.this, errorString);
                        }
                        else{
                            GC.makeToast(Payment.this, getString(R.string.internet_fail));
                        }

                        //show fail layout
                        GC.monitorLog("error in phase2");
                        // Passes the retry state saved by ClickedTryAgain so the fail layout can
                        // reuse an earlier container.
                        ShowFailLayout showFailLayout = new ShowFailLayout(Payment.this,failLayout,failLayoutStatus,failLayoutR);
                        showFailLayout.show();
                    }
                }
            });
        }

    }
    /**
     * Background Async Task to payment the product
     */
    class LoadCheckOuts extends AsyncTask<String, String, Boolean> {
        /**
         * Same -1 sentinel as in the offline task; error code 6 is treated differently in
         * onPostExecute.
         */
        private int errorCode = -1;
        private String errorString = "";
        /**
         * Holds the server form as a JSON string, later URL-encoded into the redirect URL.
         */
        private String formJson = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Payment Products
         */
        protected Boolean doInBackground(String... args) {

            String checkoutUrl = args[0];
            String paymentMethod = args[1];

            HashMap<String, String> params = new HashMap<>();
            params.put("payment_method", paymentMethod);
            // Besides the method, the app version and package name are posted for the server.
            params.put("version", ((AppStarter) getApplication()).appVersion);
            params.put("app", getApplicationContext().getPackageName());

            String fullAddress = GC.makeFullAddress(GC.addUidToAddress(Payment.this,checkoutUrl,"?"), ((AppStarter) getApplication()).basketSession, getApplicationContext());
            // Logs a GET-style form of the request; the parameters are actually sent as a POST
            // body.
            GC.monitorLog("checkoutUrl: "+fullAddress+"&payment_method="+paymentMethod+"&version="+ ((AppStarter) getApplication()).appVersion+"&app="+ getApplicationContext().getPackageName());

            JSONObject json = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress, "POST", params);

            try {
                if (json == null) return false;
                try {
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                    return false;
                } catch (Exception ee) {
                    //load items checkouts
                    JSONObject formData = json.getJSONObject("form");
                    formJson = formData.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * After completing background task hide the progress view
         */
        protected void onPostExecute(final Boolean success) {
            paymentProgress.setVisibility(View.GONE);
            paymentProgress.stopAnimation();

            runOnUiThread(new Runnable() {
                public void run() {

                    if (success) {
                        GC.monitorLog("checkOut json: " + formJson);

                        //encode form data for passing in url
                        try{
                            // If encoding throws, the raw JSON is left in place and concatenated
                            // as is.
                            formJson = URLEncoder.encode(formJson,"utf-8");
                        } catch (Exception e) {
                        }
                        // The whole form travels as one data query parameter, for example
                        // formdata_url?data=%7B...%7D.
                        String checkOutUrlByForm = getString(R.string.formdata_url) + "?data=" + formJson;

                        // Passes an empty session, so unlike the checkout calls no basket session
                        // is added here.
                        checkOutUrlByForm = GC.makeFullAddress(checkOutUrlByForm,"",getApplicationContext());
                        GC.monitorLog("checkOutUrlByForm: "+checkOutUrlByForm);

                        //let user select browser
                        if (GC.getBoolConfig(Payment.this,"global_config","payment_in_internal_browser") && GC.internalBrowserIsActive(Payment.this) && GC.isSupportCustomTab(getApplicationContext())){
                            //use chrome tab instead of webview
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            // set toolbar color
                            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                            // Custom tab use needs three conditions: the global flag, the in-app
                            // browser setting and device support for custom tabs.
                            builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                            CustomTabsIntent customTabsIntent = builder.build();

                            //err handler
                            CustomTabActivityHelper.openCustomTab(Payment.this,customTabsIntent,Uri.parse(checkOutUrlByForm),new CustomTabActivityHelper.CustomTabFallback() {
                                @Override
                                public void openUri(Activity activity, Uri uri) {
                                    // Fallback used by the helper when a custom tab cannot be
                                    // opened: a plain ACTION_VIEW for the same URI.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(browserIntent);
                                }
                            });
                        } else {
                            //use another browser
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkOutUrlByForm));

                            // Collects one explicit intent per installed app that can open the
                            // URL.
                            ArrayList<Intent> targetIntents = new ArrayList<Intent>();

                            String thisPackageName = getApplicationContext().getPackageName();
                            // Flag 0 means all matching activities are returned, including this
                            // app's own.
                            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
                            for(ResolveInfo currentInfo : activities){
                                String packageName = currentInfo.activityInfo.packageName;
                                // Leaves this app out of the chooser so the form page opens in a
                                // separate browser.
                                if(!thisPackageName.equalsIgnoreCase(packageName)){
                                    Intent targetIntent = new Intent(Intent.ACTION_VIEW);
                                    // Each copy keeps the original URI and type but names one
                                    // activity explicitly through setComponent.
                                    targetIntent.setDataAndType(intent.getData(), intent.getType());
                                    targetIntent.setPackage(intent.getPackage());
                                    targetIntent.setComponent(new ComponentName(packageName, currentInfo.activityInfo.name));
                                    targetIntents.add(targetIntent);
                                }
                            }
                            // With no other app able to open the URL nothing is launched, and only
                            // the button is re-enabled at the end.
                            if (targetIntents.size() > 0) {
                                //createChooser multi intent
                                Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), getString(R.string.choose_activity_select_app_for_payment_msg));
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[]{}));
                                startActivity(chooserIntent);
                            }
                        }


                    } else {
                        if (errorCode != -1){
                            // Error code 6 sends the user back to Cart, marks the basket as
                            // changed and passes the server message as payment_error; other codes
                            // only show a toast.
                            if (errorCode == 6){
                                ((AppStarter)getApplicationContext()).changeBasket = true;
                                Intent intent = new Intent(Payment.this,Cart.class);
                                // CLEAR_TOP removes activities above an existing Cart, this one
                                // included, from the task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("payment_error",errorString);
                                startActivity(intent);
                            }else{
                                GC.makeToast(getApplicationContext(), errorString);
                            }
                        }
                        else{
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        }
                        //show fail layout
                        GC.monitorLog("error in phase1");
                        // The fail layout is shown for every error, including after the Cart
                        // redirect.
                        ShowFailLayout showFailLayout = new ShowFailLayout(Payment.this,failLayout,failLayoutStatus,failLayoutR);
                        showFailLayout.show();
                    }

                    // Runs for both outcomes, so the user can tap again after returning from the
                    // browser.
                    paymentButtonLayout.setEnabled(true);
                }
            });
        }

    }
    /**
     * Background Async Task to get payment methods
     */
    class LoadPayments extends AsyncTask<String, String, Boolean> {
        /**
         * Stays -1 when the response has no error_code or the request failed.
         */
        private int errorCode = -1;
        private String errorString = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * getting payment methods
         */
        protected Boolean doInBackground(String... args) {

            // Values come from execute arguments and not the fields, so getUserInfoLoaded can
            // supply database values instead.
            String paymentUrl = args[0];
            String addressId = args[1];
            String postMethod = args[2];


            HashMap<String, String> params = new HashMap<>();

            // A non-empty id sends only address_id; otherwise every address field of
            // paymentAddressItem is sent, so that item must be non-null in that case.
            if (!addressId.isEmpty()) {
                //User in login submit page
                params.put("address_id", addressId);
                GC.monitorLog(addressId);
            }else{
                //user in new page submited
                params.put("name", paymentAddressItem.getName());
                params.put("family", paymentAddressItem.getFamily());
                params.put("address", paymentAddressItem.getAddress());
                params.put("postalcode", paymentAddressItem.getPostalcode());
                params.put("tel", paymentAddressItem.getTel());
                params.put("mobile", paymentAddressItem.getMobile());
                params.put("state_id", paymentAddressItem.getState_id());
                params.put("city_id", paymentAddressItem.getCity_id());
                params.put("description", paymentAddressItem.getDescription());
                params.put("email", paymentAddressItem.getEmail());

            }

            // Always sent, even when null.
            params.put("post_method", postMethod);

            String privateKey = ((AppStarter) getApplication()).privateKey;
            // Logs only whether the key is set, never its value.
            GC.monitorLog("((AppStarter) getApplication()).privateKey: " + (privateKey == null || privateKey.isEmpty() ? "empty" : "set"));

            String fullAddress = GC.makeFullAddress(GC.addUidToAddress(Payment.this,paymentUrl,"?"), ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(fullAddress);

            // The coupon is sent only when it is enabled and non-empty; both the flag and the text
            // are saved for getUserInfoLoaded to restore.
            if (enableDiscountCoupon && basketDiscountCoupon != null && !basketDiscountCoupon.isEmpty()) {
                GC.monitorLog("basketDiscountCoupon: " + basketDiscountCoupon);
                params.put("basket_discount_coupon", basketDiscountCoupon);
                editor.putBoolean("enableDiscountCoupon", true);
                editor.putString("basketDiscountCoupon", basketDiscountCoupon);
                editor.commit();
            }else{
                GC.monitorLog("basketDiscountCoupon: no Enabled");
                // Stores false so a later restore does not send an older coupon; the stored coupon
                // text is left unchanged.
                editor.putBoolean("enableDiscountCoupon", false);
                editor.commit();
            }

            // When the message is empty nothing is written, so a value stored by an earlier run
            // stays in preferences.
            if (basketMessage != null && !basketMessage.isEmpty()) {
                params.put("basket_message", basketMessage);
                editor.putString("basketMessage", basketMessage);
                editor.commit();
            }

            // Runs on the background thread; a null result returns false below.
            JSONObject json = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress, "POST", params);

            //clear previous items
            paymentMethodList.clear();

            try {
                // A null response fails with errorCode still at -1, giving the connection-failure
                // toast.
                if (json == null) return false;
                try {
                    // Same exception-based check as the checkout tasks: a readable error_code
                    // means failure, and its absence means the body is parsed as data.
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                    return false;
                } catch (Exception ee) {
                    //load items payment methods
                    JSONArray methodItems = json.getJSONArray("items");
                    // Each item needs id, title, name and online; a missing key aborts the whole
                    // parse through the outer catch.
                    for (int i = 0; i < methodItems.length(); i++) {
                        JSONObject methodData = methodItems.getJSONObject(i);
                        PaymentMethodItem paymentMethodItem = new PaymentMethodItem();

                        paymentMethodItem.setId(methodData.getString("id"));
                        paymentMethodItem.setTitle(methodData.getString("title"));
                        paymentMethodItem.setName(methodData.getString("name"));
                        // The online flag decides whether showPaymentInfo puts the method in the
                        // horizontal bank list or in an offline radio row.
                        paymentMethodItem.setOnline(methodData.getBoolean("online"));
                        paymentMethodList.add(paymentMethodItem);
                    }
                    //payment information
                    JSONObject updateData = json.getJSONObject("update");

                    infoPaymentItem.setSumPrice(updateData.getString("basket_sum_price"));
                    infoPaymentItem.setItemPrice(updateData.getString("basket_item_price"));
                    infoPaymentItem.setServicePrice(updateData.getString("basket_service_price"));
                    infoPaymentItem.setTaxPrice(updateData.getString("basket_tax_price"));
                    infoPaymentItem.setPostPrice(updateData.getString("basket_post_price"));
                    infoPaymentItem.setBasketAddress(updateData.getString("basket_address"));
                    // Receiver shown on screen is name and family joined with one space.
                    infoPaymentItem.setBasketFamily(updateData.getString("basket_name") + " " + updateData.getString("basket_family"));
                    infoPaymentItem.setBasketDiscountPrice(updateData.getString("basket_discount_price"));
                    infoPaymentItem.setBasketDiscountDescription(updateData.getString("basket_discount_description"));
                    // Without a private key the receiver name is also saved under
                    // username_that_payment.
                    if (((AppStarter) getApplication()).privateKey.isEmpty()){
                        //if user dont login save
                        SharedPreferences pref = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("username_that_payment", updateData.getString("basket_name") + " " + updateData.getString("basket_family"));
                        editor.commit();
                    }
                    // Stores the returned post method; getUserInfoLoaded later requires this value
                    // before it reloads payments.
                    localDB.updateInfo(31,"postMethodId",updateData.getString("basket_post_method"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * After completing background task hide the progress view
         */
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (success) {
                        // A success with an empty method list leaves the panel untouched and shows
                        // nothing.
                        if (paymentMethodList.size() > 0) {
                            showPaymentInfo();
                        }
                    }
                    else {
                        // Clearing the choice makes the payment button refuse until a new list is
                        // loaded.
                        paymentMethod = "";
                        if (errorCode != -1){
                            GC.makeToast(getApplicationContext(), errorString);
                            GC.monitorLog("errorCode: "+errorCode);
                        }
                        else{
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        }

                        //show fail layout
                        GC.monitorLog("error in phase4");
                        ShowFailLayout showFailLayout = new ShowFailLayout(Payment.this,failLayout,failLayoutStatus,failLayoutR);
                        showFailLayout.show();
                    }

                    // Spinner is stopped for both outcomes.
                    paymentMethodsProgress.setVisibility(View.GONE);
                    paymentMethodsProgress.stopAnimation();
                }
            });
        }

    }

    /**
     * Builds the price summary, then rebuilds the method panel: all online methods go into one
     * horizontal bank list and each offline method gets its own radio row.
     */
    public void showPaymentInfo() {
        // The summary part depends only on infoPaymentItem; the method panel below is built even
        // when it is null.
        if (infoPaymentItem != null) {
            String unit = getString(R.string.toman);
            ((TypefacedTextView) findViewById(R.id.item_payment)).setText(GC.toPersianMoney(infoPaymentItem.getItemPrice()) + " " + unit);
            // Optional rows are only made visible here, never hidden; a price of exactly "0" keeps
            // a row hidden, while "0.0" or "" would show it.
            if (!infoPaymentItem.getServicePrice().equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.service_payment_layout)).setVisibility(View.VISIBLE);
                ((TypefacedTextView) findViewById(R.id.service_payment)).setText(GC.toPersianMoney(infoPaymentItem.getServicePrice()) + " " + unit);
            }
            if (!infoPaymentItem.getTaxPrice().equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.tax_payment_layout)).setVisibility(View.VISIBLE);
                ((TypefacedTextView) findViewById(R.id.tax_payment)).setText(GC.toPersianMoney(infoPaymentItem.getTaxPrice()) + " " + unit);
            }
            if (!infoPaymentItem.getPostPrice().equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.post_payment_layout)).setVisibility(View.VISIBLE);
                ((TypefacedTextView) findViewById(R.id.post_payment)).setText(GC.toPersianMoney(infoPaymentItem.getPostPrice()) + " " + unit);
            }

            //discount
            if (!infoPaymentItem.getBasketDiscountPrice().equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.post_discount_layout)).setVisibility(View.VISIBLE);
                ((TypefacedTextView) findViewById(R.id.post_discount_title)).setText(GC.toPersianMoney(infoPaymentItem.getBasketDiscountDescription()));

                // A positive discount is shown as is; otherwise its absolute value is shown with a
                // minus sign, so "-5000" becomes "5000" followed by "- " and the unit.
                if (Long.parseLong(infoPaymentItem.getBasketDiscountPrice())>0)
                    ((TypefacedTextView) findViewById(R.id.post_discount_price)).setText(GC.toPersianMoney(infoPaymentItem.getBasketDiscountPrice()) + " " + unit);
                else {
                    // Long.parseLong throws on a non-integer string, so the discount must arrive
                    // as a whole number.
                    String discountAmount = String.valueOf(Math.abs(Long.parseLong(infoPaymentItem.getBasketDiscountPrice())));
                    ((TypefacedTextView) findViewById(R.id.post_discount_price)).setText(GC.toPersianMoney(discountAmount) + "- " + unit);
                }
            }

            ((TypefacedTextView) findViewById(R.id.sum_payment)).setText(GC.toPersianMoney(infoPaymentItem.getSumPrice()) + " " + unit);
            txtReceiver.setText(infoPaymentItem.getBasketFamily());
            txtAddress.setText(infoPaymentItem.getBasketAddress());

            //save user nick name if this user didn't sign in
            SharedPreferences settings = getSharedPreferences("ah_firebase", MODE_PRIVATE);
            // An empty signInEmail is read as a user without an account.
            String signInEmail = settings.getString("signInEmail", "");
            if (signInEmail.isEmpty()) {
                //this user not have account
                GC.monitorLog("userNickName Saved!!!");
                // Key 12 keeps the receiver name as the nickname for users without an account.
                localDB.updateInfo(12,"userNickName",infoPaymentItem.getBasketFamily());
            }
        }

        final LinearLayout llPaymentPanel = (LinearLayout) findViewById(R.id.llPaymentPanel);
        // Cleared first so calls after a retry or reload do not stack duplicate rows.
        if (llPaymentPanel.getChildCount() > 0)
            llPaymentPanel.removeAllViews();

        //found shetab
        ArrayList<BankListItem> mShetabCardList = new ArrayList<>();

        // Keeps only online methods, in server order, for the bank list.
        for (int c = 0; c < paymentMethodList.size(); c++) {
            PaymentMethodItem paymentMethodItem = paymentMethodList.get(c);
            if (paymentMethodItem.getOnline()) {
                //shetab
                BankListItem item = new BankListItem();
                item.setId(paymentMethodItem.getId());
                item.setTitle(paymentMethodItem.getTitle());
                mShetabCardList.add(item);
            }
        }

        // The bank list is added only when at least one online method exists, above all offline
        // rows.
        if (mShetabCardList.size() > 0) {
            //for show shetab card list
            View shetabCardsView = LayoutInflater.from(this).inflate(R.layout.shetab_cards_layout2,null);
            llPaymentPanel.addView(shetabCardsView);

            // reference to the RecyclerView
            final RecyclerView banksRv  = (RecyclerView) shetabCardsView.findViewById(R.id.banks_rv);
            // use a linear layout manager
            LinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
            // Horizontal and not reversed; the wrap-content manager sizes the list to its items.
            banksRv.setLayoutManager(mLayoutManager);

            // The first online method is preselected, so the button works without a tap; with no
            // online method, paymentMethod keeps its previous value.
            paymentMethod = mShetabCardList.get(0).getId();

            // specify an adapter
            final BanksListAdapter banksListAdapter = new BanksListAdapter(mShetabCardList, this, new BanksListAdapter.OnItemClickListener() {
                // Selecting a bank highlights the list, clears every offline row, and records the
                // method in memory, in AppStarter and under database key 19.
                @Override
                public void onItemClick(BankListItem item) {
                    //for show item clicked
                    banksRv.setBackgroundResource(R.drawable.payment_method_selected);

                    //RadioButtons selected false
                    for (int x = 0; x < paymentMethodList.size(); x++) {
                        // Tags are rebuilt from id and list index; they match those set below
                        // because both loops walk the same paymentMethodList with the same index.
                        PaymentMethodItem methodItem = paymentMethodList.get(x);
                        if (!methodItem.getOnline()) {
                            String radioBoxTAG = "radioOffline_" + methodItem.getId() + "_" + x;
                            String radioTAG = "radioOfflineMethod_" + methodItem.getId() + "_" + x;
                            RadioButton rb = (RadioButton) llPaymentPanel.findViewWithTag(radioTAG);
                            View v = llPaymentPanel.findViewWithTag(radioBoxTAG);
                            // Null checks allow for rows that were never created or were removed
                            // by a rebuild.
                            if (v != null)
                                v.setBackgroundResource(0);
                            if (rb != null)
                                rb.setChecked(false);
                            // The button label switches to the bank-connection text whenever there
                            // is at least one offline row to clear.
                            paymentButtonText.setText(getString(R.string.connect_tobank));
                        }
                    }

                    // Both fields get the bank's id; only paymentMethod is read by the payment
                    // button.
                    paymentMethod = lastOnlinePaymentMethod = item.getId();
                    ((AppStarter) getApplication()).paymentMethodId = paymentMethod;
                    GC.monitorLog("paymentMethod: " + paymentMethod);
                    // Persisting under key 19 keeps the choice across process restarts.
                    localDB.updateInfo(19,"paymentMethodId",((AppStarter) getApplication()).paymentMethodId);
                }
            });
            banksRv.setAdapter(banksListAdapter);
        }


        // A second pass, so offline radio rows always follow the bank list in the panel.
        for (int c = 0; c < paymentMethodList.size(); c++) {
            PaymentMethodItem paymentMethodItem = paymentMethodList.get(c);
            if (!paymentMethodItem.getOnline()) {
                //offline
                View radioButtonXML = LayoutInflater.from(this).inflate(R.layout.radiobutton_layout,null);
                TypefacedTextView txtRadioButton = (TypefacedTextView) radioButtonXML.findViewById(R.id.radiobutton_text);
                txtRadioButton.setText(paymentMethodItem.getTitle());

                LinearLayout radioBox = (LinearLayout) radioButtonXML.findViewById(R.id.radio_box);
                // Tag format is radioOffline_<id>_<index>; the click handler reads the id back
                // from the second part.
                radioBox.setTag("radioOffline_" + paymentMethodItem.getId()+"_"+c);

                final RadioButton radioCircle = (RadioButton) radioButtonXML.findViewById(R.id.radio_circle);
                // Radio tag uses the same id and index so the bank click handler can find and
                // uncheck it.
                radioCircle.setTag("radioOfflineMethod_" + paymentMethodItem.getId()+"_"+c);

                radioBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Splitting on "_" turns "radioOffline_7_2" into ["radioOffline","7","2"],
                        // so IDs[1] is "7"; an id that itself contains an underscore would be cut
                        // at its first underscore.
                        String[] IDs = v.getTag().toString().split("_");
                        paymentMethod = IDs[1];
                        ((AppStarter) getApplication()).paymentMethodId = paymentMethod;
                        GC.monitorLog("offlineMethod: " + paymentMethod);
                        // Offline choices are persisted under the same key 19 as bank choices.
                        localDB.updateInfo(19,"paymentMethodId",((AppStarter) getApplication()).paymentMethodId);

                        for (int x = 0; x < paymentMethodList.size(); x++) {
                            PaymentMethodItem methodItem = paymentMethodList.get(x);
                            if (methodItem.getOnline()) {
                                // Looks up each online bank view by its "online_" tag and resets
                                // its border and the list highlight only when both views are
                                // found.
                                String onlineBankItemTag = "online_" + methodItem.getId();
                                LinearLayout onlineBankItem = (LinearLayout) llPaymentPanel.findViewWithTag(onlineBankItemTag);
                                RecyclerView banksRv  = (RecyclerView) llPaymentPanel.findViewById(R.id.banks_rv);
                                if (banksRv != null) {
                                    if (onlineBankItem != null) {
                                        onlineBankItem.setBackgroundResource(R.drawable.radius_border_around);
                                        banksRv.setBackgroundResource(0);
                                    }
                                }
                            }
                        }
                        // Only this row is highlighted here; other offline rows are not changed by
                        // this handler.
                        radioBox.setBackgroundResource(R.drawable.payment_method_selected);
                        paymentButtonText.setText(getString(R.string.offline_payment_string));
                        radioCircle.setChecked(true);
                    }
                });
                // Each row is added in list order after the bank list.
                llPaymentPanel.addView(radioButtonXML);
            }
        }
    }

    /**
     * Callback from GetBasketUserInfo started in raiseFromBrowser; on success it rebuilds the
     * payment request from stored data.
     */
    @Override
    public void getUserInfoLoaded(CustomerAddressesItem getUser, Boolean success, int errorCode, String errorString) {
        if (success) {
            // A stored post method (key 31, saved by LoadPayments) is required; without it the
            // user is sent back to the splash screen.
            if (!localDB.getInfoData(31).isEmpty()) {
                GC.monitorLog("addressId: " + localDB.getInfoData(18) + ", postMethodId: " + localDB.getInfoData(31));
                // Restores the coupon, its flag and the message that LoadPayments saved, since a
                // browser return carries none of them.
                basketDiscountCoupon = pref.getString("basketDiscountCoupon", null);
                enableDiscountCoupon = pref.getBoolean("enableDiscountCoupon", false);
                basketMessage = pref.getString("basketMessage", null);
                paymentAddressItem = getUser;
                // Key 18 supplies the address id; if it is empty, LoadPayments sends the fields of
                // getUser, assigned just above.
                new LoadPayments().execute(paymentUrl, localDB.getInfoData(18), localDB.getInfoData(31));
            }
            else {
                GC.monitorLog("Goto Home Page");
                GC.makeToast(getApplicationContext(), getString(R.string.in_payment_dont_signout));
                Intent intent = new Intent(Payment.this,SplashActivity.class);
                startActivity(intent);
                // Finishing keeps the user from coming back to a payment page without a basket
                // context.
                finish();
            }
        }
        else {
            // -1 means no server error code, so the generic connection message is shown.
            if (errorCode != -1)
                GC.makeToast(getApplicationContext(), errorString);
            else
                GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));

            //show fail layout
            GC.monitorLog("error in phase3");
            ShowFailLayout showFailLayout = new ShowFailLayout(Payment.this,failLayout,failLayoutStatus,failLayoutR);
            showFailLayout.show();
        }
    }


    /**
     * Decides where Back leads: to the splash screen when AppStarter reports the app as not
     * running, otherwise to the normal back stack.
     */
    public void onBackPressed() {
        //this for system know that Go Back From Payment Page
        boolean appIsRunning = ((AppStarter)getApplication()).getAppStatus();
        GC.monitorLog("appIsRunning: "+appIsRunning);
        // When the app reports it is not running, refreshAddress is cleared and the splash screen
        // is opened before the default Back handling.
        if (!appIsRunning){
            //appStatus = 0 this means app is killed so we must set refreshAddress is false
            ((AppStarter)getApplication()).refreshAddress = false;

            //goto splash page
            Intent intent = new Intent(Payment.this,SplashActivity.class);
            startActivity(intent);
        }else{
            // Asks for an address refresh only when no address id was passed in, the user is
            // logged in and a method is selected.
            if(!addressIdExist && !((AppStarter) getApplication()).privateKey.isEmpty() &&  !paymentMethod.isEmpty())
                ((AppStarter)getApplication()).refreshAddress = true;
        }

        // Called on both paths, so this activity always finishes.
        super.onBackPressed();
    }

    /**
     * Handles the result extras from the payment page: an error_code key means failure, and
     * otherwise the order is treated as paid.
     */
    public void raiseFromBrowser(Intent intent) {
        GC.monitorLog("raiseFromBrowser RUN");
        Bundle bundle = intent.getExtras();
        // An intent without extras is ignored and the screen stays as it is.
        if (bundle != null) {


            //restore basket session from local db when it is empty
            if (((AppStarter)getApplication()).basketSession.isEmpty()){
                ((AppStarter)getApplication()).basketSession = localDB.getInfoData(14);
            }

            // Any key named error_code, matched without case, marks failure whatever its value;
            // the loop stops at the first match.
            boolean boolPaymentStatus = true;
            for (String key : bundle.keySet()) {
                //echo for bundle param
                GC.monitorLog(key+": "+bundle.getString(key));
                if (key.equalsIgnoreCase("error_code")) {
                    boolPaymentStatus = false;
                    break;
                }
            }

            // On success, the basket is cleared only when the returned session equals the current
            // one, so an older session does not wipe a newer basket.
            if (boolPaymentStatus) {
                //clear basket when returned session is the current basket session
                if (bundle.getString("session").equalsIgnoreCase(((AppStarter)getApplication()).basketSession)){
                    ((AppStarter)getApplication()).basketSession = "";
                    ((AppStarter)getApplication()).basketCount = 0;

                    // Keys 14 and 15 mirror the cleared session and count in the database.
                    localDB.updateInfo(14,"basketSession","");
                    localDB.updateInfo(15,"basketCount","0");
                }

                //this page is success
                Intent intentSuccessPayment = new Intent(this, SuccessShopping.class);
                // A missing or undecodable message throws inside the try and leaves the text
                // empty.
                String message = "";
                try {
                    message = URLDecoder.decode(bundle.getString("message"), "UTF-8");
                } catch (Exception e) {
                }
                intentSuccessPayment.putExtra("successMessage", message);
                intentSuccessPayment.putExtra("sumPayment", bundle.getString("sum"));
                intentSuccessPayment.putExtra("paymentCode", bundle.getString("session"));
                startActivity(intentSuccessPayment);
                // Finishing means Back from the success page does not return to this screen.
                finish();
            } else {
                //this page is failed
                String paymentError = "";
                // Decoding failures, including a missing error extra, leave the message empty.
                try {
                    paymentError = URLDecoder.decode(bundle.getString("error"), "UTF-8");
                } catch (Exception e) {
                }

                CardView cardPaymentError = (CardView) this.findViewById(R.id.payment_error_cv);
                cardPaymentError.setVisibility(View.VISIBLE);
                TextView txtPaymentError = (TextView) this.findViewById(R.id.payment_status_error);
                txtPaymentError.setText(paymentError);

                // The same text appears in the card and in a toast, and the scroll resets so the
                // card is visible.
                GC.makeToast(this,paymentError);

                ((ScrollView) findViewById(R.id.scroll_payment)).smoothScrollTo(0, 0);

                // Without a private key no saved address is assumed, so addressIdExist follows the
                // login state.
                if (((AppStarter) getApplication()).privateKey.isEmpty())
                    addressIdExist = false;
                else
                    addressIdExist = true;
                // New objects so the reload below does not mix with the data shown before
                // checkout.
                paymentMethodList = new ArrayList<>();
                infoPaymentItem = new InfoPaymentItem();

                // Spinner runs until LoadPayments finishes in its onPostExecute.
                paymentMethodsProgress.startAnimation();

                //privateKey may be empty after returning from the browser, so restore it from local db
                if (((AppStarter) getApplication()).privateKey.isEmpty()){
                    ((AppStarter)getApplication()).privateKey = localDB.getInfoData(11);
                }

                // Reloading needs a basket session; without one the user is sent to the splash
                // screen.
                if (!((AppStarter) getApplication()).basketSession.isEmpty()) {
                    //get user infomration in basket session
                    //only while this activity is running
                    GC.monitorLog("Goto Get User Info");
                    // The request uses basket_info_url with the session appended, and this
                    // activity receives the getUserInfoLoaded callback.
                    if (bankActivityNowRunning){
                        String basketInfoUrl = getResources().getString(R.string.basket_info_url);
                        new GetBasketUserInfo(this, this).execute(basketInfoUrl + ((AppStarter) getApplication()).basketSession);
                    }
                }else{
                    // Same exit as in getUserInfoLoaded when no basket is left to pay for.
                    GC.monitorLog("Goto Home Page");
                    GC.makeToast(getApplicationContext(), getString(R.string.in_payment_dont_signout));
                    Intent intentShopping = new Intent(Payment.this, SplashActivity.class);
                    startActivity(intentShopping);
                    finish();
                }
            }
        }
    }

    /**
     * Repeats the startup branch of onCreate for a retry; it reads inputIntent, the original
     * intent, not one received later in onNewIntent.
     */
    private void paymentStart(){

        // The browser-return branch reprocesses the original extras, so a retry after a failed
        // return runs the same failure handling again.
        if (action != null && action.equalsIgnoreCase(getPackageName())) {
            GC.monitorLog("Activity No Normal Run");
            raiseFromBrowser(inputIntent);

        } else {
            GC.monitorLog("Activity Normal Run");
            // The normal branch reloads everything from the original extras, starting a new
            // LoadPayments run.
            paymentMethodsProgress.startAnimation();
            addressIdExist = inputIntent.getBooleanExtra("addressIdExist", false);
            if (addressIdExist)
                addressId = inputIntent.getStringExtra("addressId");
            paymentAddressItem = (CustomerAddressesItem) inputIntent.getExtras().getSerializable("paymentAddressItem");

            paymentMethodList = new ArrayList<>();
            infoPaymentItem = new InfoPaymentItem();
            postMethod = inputIntent.getStringExtra("postMethod");
            basketDiscountCoupon = inputIntent.getStringExtra("basketDiscountCoupon");
            enableDiscountCoupon = inputIntent.getBooleanExtra("enableDiscountCoupon",false);
            basketMessage = inputIntent.getStringExtra("basketMessage");
            new LoadPayments().execute(paymentUrl, addressId, postMethod);
        }
    }

    /**
     * Retry callback from ShowFailLayout; the saved status and container are passed to every later
     * ShowFailLayout.
     */
    @Override
    public void ClickedTryAgain(RelativeLayout _failLayoutR) {
        failLayoutStatus = true;
        failLayoutR = _failLayoutR;
        // Starts the same flow as the original launch.
        paymentStart();
    }
}
