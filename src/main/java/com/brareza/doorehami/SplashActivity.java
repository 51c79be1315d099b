/*
 * Runs the splash screen while startup data is gathered, then hands off to MainActivity, a page
 * link or an error screen. When the app is not yet running, LoadSiteInfo fetches site info and
 * fills or updates the local info table. LoadDynamicMenu and LoadDynamicConfig then refresh the
 * cached XML, runBaseCode reads the home item config, and the banner and slider tasks report back
 * through the listener callbacks. Two counters, dynamicObjectCounter and onlineWidgetCounter, gate
 * each stage: a stage moves on only when its counter drops back to zero. Failures go through
 * goToErrorPage, whose fatalError flag keeps the banner, slider and site info paths from opening a
 * second error screen. When the app is already running, only a notification or deep link is routed
 * and the splash closes.
 */
package com.brareza.doorehami;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.customclasses.LoadBanners;
import com.brareza.doorehami.customclasses.LoadSliderImage;
import com.brareza.doorehami.customclasses.SendNotificationStatus;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.items.BannerImageItem;
import com.brareza.doorehami.items.ProductHorizontalItem;
import com.brareza.doorehami.items.SliderImageItem;
import com.brareza.doorehami.tools.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of LoadBanners, LoadSliderImage and GetPageInfo through the three
 * implemented listener interfaces, so those tasks report back into this activity's fields.
 */
public class SplashActivity extends Activity implements LoadBanners.getBanners, GetPageInfo.GetInfo, LoadSliderImage.getSliderImages {

    /**
     * Read once in startCode from AppStarter. It chooses between routing a link only and the full
     * startup sequence, and it also decides whether a home link restarts the home load.
     */
    boolean appIsRunning;
    /**
     * Result of localDB.checkDataBase, taken before LoadSiteInfo inserts anything. When false,
     * initFinishSplash always downloads the pages and LoadAllPagesThread does not clear old ones.
     */
    boolean dbExist;
    /**
     * Sized in loadHomeWidget to countHorizontalProducts, giving one slot per product or
     * vertical_products home item.
     */
    ArrayList<ProductHorizontalItem>[] horizontalList;
    /**
     * Home items from the home_items config, each a map with a type and, for some types, a key or
     * query. Filled by getItemsOfConfig, and it must be set before loadHomeWidget or
     * gotoMainActivity run.
     */
    List<HashMap<String,String>> listOfItems;
    Intent extraIntent;
    /**
     * Counts home items of type product or vertical_products; it also sizes horizontalList and
     * productsThread.
     */
    byte countHorizontalProducts = 0;
    byte countHomeItems = 0;
    ArrayList<BannerImageItem> bannerImagesList;
    ArrayList<SliderImageItem> sliderImagesList;
    /**
     * Default slider size of 855 by 314, passed to MainActivity unless a slider callback delivers
     * a non-empty list with its own dimensions.
     */
    int sliderDimensionX = 855;
    int sliderDimensionY = 314;
    Uri webUrl;
    String notificationUrl;
    /**
     * Set in LoadSiteInfo when the server's update value differs from info row 7.
     */
    Boolean siteUpdate = false;
    /**
     * Set in LoadSiteInfo when page_update differs from info row 17; it forces a page download in
     * initFinishSplash.
     */
    Boolean pageUpdate = false;
    /**
     * Once true, the banner, slider and site info failure paths stop calling goToErrorPage, so
     * repeated failures open only one NoInternet screen. LoadSiteInfo also sets it before
     * FailVersion opens, so its onPostExecute adds no error screen.
     */
    boolean fatalError = false;
    Thread[] productsThread;
    /**
     * True means LoadSiteInfo inserts every info row fresh. startCode sets it from dbExist, and
     * saveGlobalFieldsFromDB(1) clears it.
     */
    public boolean dbNoCreated = true;
     CircularProgressView loadingProgress;
    String phonePageId = "";

    private DBHelper localDB = null;
    /**
     * Start time from onCreate; gotoMainActivity logs the elapsed milliseconds as the splash time.
     */
    long tickCount = 0;
    /**
     * Number of banner and slider loads still pending. Each success callback lowers it, and the
     * callback that brings it to zero calls initFinishSplash.
     */
    int onlineWidgetCounter = 0;
    /**
     * Number of menu and config sources still pending, zero to two. Whichever step brings it to
     * zero calls runBaseCode.
     */
    int dynamicObjectCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so that the logged splash time includes layout inflation.
        tickCount = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // Database instance held by AppStarter; every info row read or written below goes through
        // it.
        localDB = ((AppStarter) getApplication()).appDB;

        // Find the loading spinner
        loadingProgress = (CircularProgressView) findViewById(R.id.progress_view);
        loadingProgress.setColor(ContextCompat.getColor(this, R.color.splash_progress_color));
        loadingProgress.startAnimation();

        // The spinner is started before any work begins, so it turns for the whole startup
        // sequence.
        startCode();
    }

    private void startCode() {

        // Decides the whole route below: link-only handling when true, the full site info load
        // when false.
        appIsRunning = ((AppStarter) getApplication()).getAppStatus();

        extraIntent = getIntent();

        GC.monitorLog("appIsRunning: " + appIsRunning);
        SharedPreferences pref = getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE);
        // Each launch that reaches startCode adds one to app_running_counter, and commit writes it
        // synchronously before any network work starts.
        int appRunningCounter = pref.getInt("app_running_counter", 0);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt("app_running_counter", appRunningCounter + 1);
        prefEditor.commit();

        // Has an error ocurred?
        fatalError = false;

        // Checked before LoadSiteInfo can insert anything, so it reflects the database as it was
        // found at launch.
        dbExist = localDB.checkDataBase();

        // A deep link arrives as the intent data and a notification as the notificationUrl extra;
        // either one is treated as a link to route.
        webUrl = extraIntent.getData();
        notificationUrl = extraIntent.getStringExtra("notificationUrl");

        // With the app already running there is nothing to load: without a link the splash closes
        // at once, otherwise only the link is routed.
        if (appIsRunning) {
            if (webUrl == null && notificationUrl == null) {
                // Fully Kill App
                finish();
            } else {
                checkIfExternalLink();
            }
        } else {
            // run app for first time, get all site info
            if (!dbExist) {
                dbNoCreated = true;
            } else {
                dbNoCreated = false;
            }
            GC.monitorLog("DataBase Is Exists: " + dbExist);
            // Starts the chain that runs LoadSiteInfo, then the menu and config steps, then
            // runBaseCode.
            new LoadSiteInfo().execute();
        }
    }

    /**
     * Runs once dynamicObjectCounter reaches zero, so the menu and config XML are already in
     * AppStarter when the home item config is read. Links are checked here because startCode
     * deferred them while the app was not running.
     */
    private void runBaseCode() {

        getItemsOfConfig();

        if (webUrl == null && notificationUrl == null) {
            runHomeAsync();
        } else {
            checkIfExternalLink();
        }
    }

    @Override
    public void onDestroy() {
        GC.monitorLog("Splash On DEstroy!!!");
        super.onDestroy();
    }

    /**
     * notificationUrl takes priority over the deep link. A URL that starts with site_address but
     * not with site_static_folder is resolved by GetPageInfo, which calls back
     * getPageInfoFinished; any other URL goes to GC.gotoWebAddress. Any exception falls back to
     * the home load.
     */
    private void checkIfExternalLink() {
        GC.monitorLog("extraIntent: " + extraIntent.toString());
        String message = extraIntent.getStringExtra("message");
        String messageId = extraIntent.getStringExtra("message_id");
        try {
            if (notificationUrl != null) {

                GC.monitorLog("Firebase Message: " + message + ", Firebase notificationUrl is: " + notificationUrl);

                if (notificationUrl.startsWith(getString(R.string.site_address)) && !notificationUrl.startsWith(getString(R.string.site_static_folder))) {
                    // The key-repaired URL is resolved in the background, and the result arrives
                    // in getPageInfoFinished.
                    new GetPageInfo(this).execute(GC.repairQKey(notificationUrl), "");
                } else {
                    GC.gotoWebAddress(notificationUrl, this);
                }
                // Only a non-empty message_id is reported back. The report runs on the thread
                // pool, so it does not queue behind the other tasks.
                if (messageId != null && !messageId.isEmpty()) {
                    //Send message id to site to Send Notification Status
                    new SendNotificationStatus(this, getResources().getString(R.string.notification_url), messageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            } else if (webUrl != null) {
                String path = webUrl.toString();

                GC.monitorLog("Deep Link, Url Path is " + path);

                // With the app not running, a home link continues the normal startup through
                // runHomeAsync. With it running, a home link only closes the splash, and any other
                // link is opened before the splash closes.
                if (!appIsRunning && GC.checkUrlIsHome(this, path)) {
                    runHomeAsync();
                } else {
                    if (!GC.checkUrlIsHome(this, path)) {
                        if (path.startsWith(getString(R.string.site_address)) && !path.startsWith(getString(R.string.site_static_folder))) {
                            new GetPageInfo(this).execute(GC.repairQKey(path), "");
                        } else {
                            GC.gotoWebAddress(path, this);
                        }
                    }
                    // a home link while the app runs leaves the home screen already open
                    finish();
                }
            } else {
                runHomeAsync();
            }
        } catch (Exception ex) {
            runHomeAsync();
        }
    }

    /**
     * needGetDeviceModel is set by getItemsOfConfig when a product item has the key phone_model.
     * Detection runs only when info row 29 (phone_page_id) is empty or "0"; otherwise the stored
     * values are used. Every route ends in loadHomeWidget.
     */
    private void runHomeAsync() {
        if (((AppStarter) getApplicationContext()).needGetDeviceModel) {
            if (localDB.getInfoData(29).isEmpty() || localDB.getInfoData(29).equalsIgnoreCase("0")) {
                GC.monitorLog("Phone Model Not saved!!");
                getMobileModel();
            } else {
                GC.monitorLog("Phone Model saved!!");
                loadHomeWidget();
            }
        } else {
            loadHomeWidget();
        }
    }

    /**** Banner *****/
    @Override
    public void getBannersOutput(int errorCode, String errorString, boolean success, int whichThread,
                                 ArrayList<BannerImageItem> bannerImagesList) {

        // whichThread is not used. A success lowers the pending count and keeps the banner list
        // for gotoMainActivity.
        if (success) {
            onlineWidgetCounter = onlineWidgetCounter - 1;
            this.bannerImagesList = bannerImagesList;

            // Only the last pending online widget finishes the splash, so MainActivity receives
            // both banners and slider images when both are configured.
            if (onlineWidgetCounter == 0) initFinishSplash();

        } else if (!fatalError) {
            // fatalError is set by goToErrorPage itself, so after the first failure any later one
            // is ignored; -1 marks that no product index applies.
            goToErrorPage(-1, errorCode);
        }
    }

    /*************** Slider Image */
    @Override
    public void getSliderOutput(int errorCode, String errorString, boolean success, int whichThread,
                                ArrayList<SliderImageItem> sliderImagesList, int sliderDimensionX, int sliderDimensionY) {
        if (success) {
            onlineWidgetCounter = onlineWidgetCounter - 1;
            // The default 855 by 314 size and the empty list are kept unless the task returns at
            // least one image; a success with an empty list still counts toward zero.
            if (sliderImagesList != null) {
                if (sliderImagesList.size() > 0) {
                    this.sliderImagesList = sliderImagesList;
                    this.sliderDimensionX = sliderDimensionX;
                    this.sliderDimensionY = sliderDimensionY;
                }
            }
            if (onlineWidgetCounter == 0) initFinishSplash();
        } else if (!fatalError) {
            goToErrorPage(-1, errorCode);
        }
    }

    /**
     * Packs everything gathered so far into one intent: the home items, the banner and slider
     * lists when non-empty, the slider size and both item counts.
     */
    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Each home item goes under its own key, homeItem0, homeItem1 and so on. putExtras merges
        // each bundle into the intent, so earlier keys are kept.
        for (int i = 0; i < listOfItems.size(); i++) {
            Bundle b = new Bundle();
            b.putSerializable("homeItem" + String.valueOf(i), listOfItems.get(i));
            intent.putExtras(b);
        }

        if (bannerImagesList != null) {
            if (bannerImagesList.size() > 0) {
                Bundle bannerBundle = new Bundle();
                bannerBundle.putSerializable("bannerImages", bannerImagesList);
                intent.putExtras(bannerBundle);
            }
        }

        if (sliderImagesList != null) {
            if (sliderImagesList.size() > 0) {
                Bundle sliderBundle = new Bundle();
                sliderBundle.putSerializable("sliderImages", sliderImagesList);
                intent.putExtras(sliderBundle);
            }
        }

        intent.putExtra("sliderDimensionX", sliderDimensionX);
        intent.putExtra("sliderDimensionY", sliderDimensionY);
        intent.putExtra("countHomeItems", countHomeItems);
        intent.putExtra("countHorizontalProducts", countHorizontalProducts);

        startActivity(intent);
        // The fade pair replaces the default transition between the splash and the main screen.
        overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
        GC.monitorLog("Splash Time: " + String.valueOf(System.currentTimeMillis() - tickCount));
    }

    /**
     * Reads the home item config, copies the category view type into AppStarter, syncs the
     * analytics settings into preferences and counts the product items. runBaseCode calls it
     * before any home widget loads.
     */
    private void getItemsOfConfig() {
        listOfItems = GC.getItemsConfig(this, "home_items");
        ((AppStarter)getApplication()).categoryViewStatus = GC.getStringConfig(this, "global_config", "category_product_type_default");

        SharedPreferences pref = getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE);
        String gaTrackingId = pref.getString("ga_trackingId", null);
        String gaTrackingIdOfConfig = GC.getStringConfig(this, "global_config", "ga_trackingId");
        GC.monitorLog("gaTrackingId: " + gaTrackingId + ", gaTrackingIdOfConfig: " + gaTrackingIdOfConfig);
        // The stored tracking id is replaced only when it differs from the config, ignoring case,
        // and the config value is non-null, so a missing config entry never erases a stored id.
        if (gaTrackingId == null || !gaTrackingId.equalsIgnoreCase(gaTrackingIdOfConfig)) {
            GC.monitorLog("gaTrackingIdOfConfig: " + gaTrackingIdOfConfig);
            if (gaTrackingIdOfConfig != null) {
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putString("ga_trackingId", gaTrackingIdOfConfig);
                prefEditor.commit();
            }
        }

        // Save Google Analytic From Config File
        String analyticStatus = GC.getStringConfig(this, "global_config", "google_analytic");
        String prefAnalytic = pref.getString("google_analytic", null);
        // Same rule as the tracking id: a null config value leaves the stored google_analytic
        // setting in place.
        if (prefAnalytic == null || !prefAnalytic.equalsIgnoreCase(analyticStatus)) {
            if (analyticStatus != null) {
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putString("google_analytic", analyticStatus);
                prefEditor.commit();
            }
        }

        // For example, items of type slider, product, banners and vertical_products give
        // countHorizontalProducts 2 and countHomeItems 4.
        for(int i=0; i<listOfItems.size(); i++){
            HashMap<String,String> item = listOfItems.get(i);
            // Every item needs a type entry, and product items also need a key entry, since the
            // results are dereferenced directly.
            if (item.get("type").equalsIgnoreCase("product") || item.get("type").equalsIgnoreCase("vertical_products")) {
                countHorizontalProducts++;

                if (item.get("key").equalsIgnoreCase("phone_model")) {
                    ((AppStarter) getApplicationContext()).needGetDeviceModel = true;
                }
            }
        }
        // Narrowed to a byte, the same type the count is sent to MainActivity as.
        countHomeItems =  (byte) listOfItems.size();
        productsThread = new Thread[countHorizontalProducts];
    }

    /**
     * Posts the device model to the phone detect API in a hidden WebView and reads the response
     * back through a JavaScript bridge. showHTML then stores the result and continues to
     * loadHomeWidget; if setup throws, the home load starts directly.
     */
    protected void getMobileModel() {
        GC.monitorLog("Run getMobileModel");
        try {
            WebView HtmlWebView = (WebView) findViewById(R.id.model_web_view);

            HtmlWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                //When finish loading page
                @Override
                public void onPageFinished(WebView view, String url) {
                    // After the POST response loads, this script passes the body's inner HTML to
                    // the HtmlViewer bridge registered below, which lands in showHTML.
                    view.loadUrl("javascript:HtmlViewer.showHTML(document.getElementsByTagName('body')[0].innerHTML);");
                }
            });

            WebSettings webSetting = HtmlWebView.getSettings();
            // JavaScript must be on for the injected script to reach the bridge.
            webSetting.setJavaScriptEnabled(true);
            webSetting.setSupportZoom(true);
            webSetting.setBuiltInZoomControls(true);

            // Registered before postUrl, so the bridge already exists when the first page finishes
            // loading.
            HtmlWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");

            String deviceName = "model=" + Build.MODEL;
            GC.monitorLog("deviceName: " + deviceName);
            // The POST body is model=<Build.MODEL> in Base64 with the DEFAULT flag, which adds a
            // trailing line break. The target is siteApiUrl joined with phone_detect_url.
            HtmlWebView.postUrl(getResources().getString(R.string.siteApiUrl) + getResources().getString(R.string.phone_detect_url), Base64.encode(deviceName.getBytes(), Base64.DEFAULT));

        } catch (Exception e) {
            loadHomeWidget();
        }
    }

    //This interface receives the page html after loading finishes
    class MyJavaScriptInterface {
        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Parses the detect response, picks the model name, and saves it to AppStarter and info
         * rows 20 and 24 to 29.
         */
        @JavascriptInterface
        public void showHTML(String html) {
            GC.monitorLog("Run getMobileModel showHTML");
            try {
                // Html.fromHtml drops the tags and turns entities back into characters, leaving
                // the JSON text that the detect page returned.
                String json = Html.fromHtml(html).toString();

                JSONObject phoneJson = new JSONObject(json);
                String phoneCorrect = phoneJson.getString("phone_correct");
                String phoneDetect = phoneJson.getString("phone_detect");
                String phoneModel = phoneJson.getString("phone_model");

                ((AppStarter)getApplication()).phoneModel = phoneCorrect.isEmpty() ? phoneDetect : phoneCorrect;
                // The model comes from phone_correct if non-empty, else phone_detect, else
                // phone_model. For example, phone_correct "" and phone_detect "X1" give X1.
                if (((AppStarter)getApplication()).phoneModel.isEmpty()) {
                    ((AppStarter)getApplication()).phoneModel = phoneModel;
                }

                phonePageId = phoneJson.getString("phone_page_id");
                ((AppStarter)getApplication()).phonePageId = phonePageId;

                localDB.updateInfo(20, "phoneModel", ((AppStarter) getApplication()).phoneModel);

                localDB.updateInfo(24, "phone_correct", phoneJson.getString("phone_correct"));
                localDB.updateInfo(25, "phone_detect", phoneJson.getString("phone_detect"));
                GC.monitorLog("Phone Detect: " + phoneJson.getString("phone_detect"));

                localDB.updateInfo(26, "phone_id", phoneJson.getString("phone_id"));
                localDB.updateInfo(27, "phone_image", phoneJson.getString("phone_image"));
                localDB.updateInfo(28, "phone_model", phoneJson.getString("phone_model"));
                // Row 29 is what runHomeAsync checks, so once a page id other than empty or "0" is
                // stored, later launches skip detection.
                localDB.updateInfo(29, "phone_page_id", phonePageId);

            } catch (Exception e) {
                // Any missing key or bad JSON stops the saving partway, but the home load below
                // still runs.
                GC.monitorLog("Detect Phone Model Error: " + e.toString());
            }

            // JavascriptInterface methods are called off the UI thread, so the home load is posted
            // back to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadHomeWidget();
                }
            });
        }
    }

    /**
     * Starts one background load per banners or slider item, passing the item index and its query.
     * With no such item, it finishes the splash at once.
     */
    private void loadHomeWidget()
    {
        horizontalList = new ArrayList[countHorizontalProducts];
        GC.monitorLog("getHomeWidget Run");
        boolean hasOnlineWidget = false;
        for (int i = 0; i < listOfItems.size(); i++) {
            HashMap<String, String> item = listOfItems.get(i);
            GC.monitorLog("Run Home Item " + i);
            if (item.get("type").equalsIgnoreCase("banners")) {
                // Counted before the task starts, so the task's callback always finds its own
                // share still pending.
                onlineWidgetCounter++;
                hasOnlineWidget = true;
                new LoadBanners(this, String.valueOf(i), item.get("query"), getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (item.get("type").equalsIgnoreCase("slider")) {
                onlineWidgetCounter++;
                hasOnlineWidget = true;
                new LoadSliderImage(this, String.valueOf(i), item.get("query"), getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }

        // With no online widget nothing would ever bring onlineWidgetCounter to zero, so the
        // splash must finish here.
        if (!hasOnlineWidget) {
            initFinishSplash();
        }
    }

    /**
     * Starts the page download when the database was missing at launch, when page_update changed,
     * or when the pages were not saved completely last time. pagesSaved is set to false first, so
     * it reads true again only after the download completes.
     */
    private void initFinishSplash() {
        if (!dbExist) {
            //Load All Pages if app start first time or page update
            ((AppStarter) getApplication()).pagesSaved = false;
            GC.monitorLog("get Pages from Net");
            new LoadAllPagesThread(getResources().getString(R.string.pagesUrl)).start();
        } else if (pageUpdate || !((AppStarter) getApplication()).pagesSaved) {
            if (!((AppStarter) getApplication()).pagesSaved && dbExist) {
                GC.monitorLog("Page Saving Fault!!");
            }
            ((AppStarter) getApplication()).pagesSaved = false;
            GC.monitorLog("get Pages from Net");
            new LoadAllPagesThread(getResources().getString(R.string.pagesUrl)).start();
        }
        // The main screen starts right away; the page download keeps running on its own thread and
        // does not delay it.
        gotoMainActivity();
    }

    /**
     * Copies the session state into AppStarter. Status 1 reads info rows 9, 11, 12, 14, 15 and 18
     * to 20 and 29, and reads the key and nickname only when row 9 is "1". Any other status uses
     * GC.minFields. In both cases the basket count must hold a decimal integer for
     * Integer.parseInt.
     */
    private void saveGlobalFieldsFromDB(int status) {
        // status  ==1 get data from sqLite, status ==2 get data from GC.minFields
        if (status == 1) {
            dbNoCreated = false;
            ((AppStarter) getApplication()).signIn = localDB.getInfoData(9).equalsIgnoreCase("1");
            ((AppStarter) getApplication()).activeAddressId = localDB.getInfoData(18);
            ((AppStarter) getApplication()).paymentMethodId = localDB.getInfoData(19);
            ((AppStarter) getApplication()).phoneModel = localDB.getInfoData(20);
            phonePageId = localDB.getInfoData(29);
            ((AppStarter) getApplication()).phonePageId = phonePageId;

            if (((AppStarter) getApplication()).signIn) {
                ((AppStarter) getApplication()).privateKey = localDB.getInfoData(11);
                ((AppStarter) getApplication()).userNickName = localDB.getInfoData(12);
            }
            ((AppStarter) getApplication()).basketSession = localDB.getInfoData(14);
            ((AppStarter) getApplication()).basketCount = Integer.parseInt(localDB.getInfoData(15));
        } else {
            ((AppStarter) getApplication()).signIn = GC.minFields.Signin.equalsIgnoreCase("1");
            ((AppStarter) getApplication()).privateKey = GC.minFields.privatekey;
            ((AppStarter) getApplication()).userNickName = GC.minFields.userNickName;
            ((AppStarter) getApplication()).basketSession = GC.minFields.basketSession;
            ((AppStarter) getApplication()).basketCount = Integer.parseInt(GC.minFields.basketCount);
        }
    }

    /*********** This Method is for Open Page with notification ************/
    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode,
                                    String title, String brandId, String task, String entry) {
        // A link that resolves to home during a fresh start continues the normal home load; every
        // other result, or any link while the app runs, opens that page.
        if (!appIsRunning && linkType.equalsIgnoreCase("home")) {
            runHomeAsync();
        } else {
            GC.gotoPageByInfo(this, linkUrl, linkType, pageId, postId, moduleCode, title, brandId, task, entry);
        }
    }

    /**
     * Fetches site info in the background and, on the UI thread, decides which of the menu and
     * config XML must be downloaded before runBaseCode.
     */
    class LoadSiteInfo extends AsyncTask<String, Void, Boolean> {
        /**
         * Stays -1 unless the server sends an error_code, so a null response reaches goToErrorPage
         * with -1.
         */
        private int errorCode = -1;
        private String errorString = "";
        String menuUpdateTime = "";
        String configUpdateTime = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            JSONObject response;
            WebRequest webRequest = new WebRequest();
            String urlInfo;

            final SharedPreferences pref = getSharedPreferences("ah_firebase", MODE_PRIVATE);
            String regId = pref.getString("regId", null);

            // For example, version 3.1 with no saved Firebase id gives infoPageURL?version=3.1;
            // with an id, &reg_id= and the id are appended.
            urlInfo = (getResources().getString(R.string.infoPageURL) + "?version=" + ((AppStarter) getApplication()).appVersion + (regId != null ? "&reg_id=" + regId : ""));

            urlInfo = GC.makeFullAddress(urlInfo, "", getApplicationContext());

            GC.monitorLog(urlInfo);

            response = webRequest.makeWebServiceCall(getApplicationContext(), urlInfo, "GET");

            try {
                if (response != null) {
                    try {
                        // A response is a failure only when both error and error_code read
                        // successfully. Any exception there, such as a missing error key, sends
                        // the response down the site info path in the catch block.
                        errorString = response.getString("error");
                        errorCode = response.getInt("error_code");
                        return false;
                    } catch (Exception e) {
                        ((AppStarter) getApplication()).updateVersionCode = Integer.parseInt(response.getString("update_version"));
                        if (((AppStarter) getApplication()).updateVersionCode == 2) {
                            GC.monitorLog("app version fail!!!");
                            Intent failVersion = new Intent(SplashActivity.this, FailVersion.class);
                            SplashActivity.this.startActivity(failVersion);
                            SplashActivity.this.finish();
                            // Set so that onPostExecute does not add an error page on top of
                            // FailVersion.
                            fatalError = true;
                            return false;
                        }

                        // Kept for onPostExecute, which compares them with the times saved next to
                        // the cached menu and config.
                        menuUpdateTime = response.getString("menu_update");
                        configUpdateTime = response.getString("config_update");

                        // A fresh database gets info rows 0 to 31 in one pass. The fixed ids are
                        // the same ones that the getInfoData and updateInfo calls elsewhere in
                        // this activity use.
                        if (dbNoCreated) {
                            GC.monitorLog("Save DataBase");

                            localDB.insertInfo(0, "domain", response.getString("domain"));
                            localDB.insertInfo(1, "id", response.getString("id"));
                            localDB.insertInfo(2, "plan", response.getString("plan"));
                            localDB.insertInfo(3, "root", response.getString("root"));
                            localDB.insertInfo(4, "status", response.getString("status"));
                            localDB.insertInfo(5, "time", response.getString("time"));
                            localDB.insertInfo(6, "title", response.getString("title"));
                            localDB.insertInfo(7, "update", response.getString("update"));
                            localDB.insertInfo(8, "url", response.getString("url"));
                            // A fresh install starts signed out, with an empty key and nickname
                            // and an empty basket of count 0.
                            localDB.insertInfo(9, "Signin", "0");

                            String serverTime = response.getString("server_time");

                            localDB.insertInfo(10, "server_time", serverTime);
                            localDB.insertInfo(11, "privatekey", "");
                            localDB.insertInfo(12, "userNickName", "");

                            // Written as "false" so that initFinishSplash downloads the pages and
                            // the later launch check also sees them as unsaved until the download
                            // finishes.
                            localDB.insertInfo(13, "pagesSaved", "false");
                            ((AppStarter) getApplication()).pagesSaved = false;

                            localDB.insertInfo(14, "basketSession", "");
                            localDB.insertInfo(15, "basketCount", "0");
                            localDB.insertInfo(16, "timeZone", response.getString("timezone"));
                            localDB.insertInfo(17, "pageUpdate", response.getString("page_update"));
                            localDB.insertInfo(18, "activeAddressId", "");
                            localDB.insertInfo(19, "paymentMethodId", "");
                            localDB.insertInfo(20, "phoneModel", "");
                            localDB.insertInfo(21, "db_version", String.valueOf(localDB.getVersion()));
                            localDB.insertInfo(22, "update_message", "no");
                            localDB.insertInfo(23, "app_version", ((AppStarter) getApplication()).appVersion);
                            localDB.insertInfo(24, "phone_correct", "");
                            localDB.insertInfo(25, "phone_detect", "");
                            localDB.insertInfo(26, "phone_id", "");
                            localDB.insertInfo(27, "phone_image", "");
                            localDB.insertInfo(28, "phone_model", "");
                            localDB.insertInfo(29, "phone_page_id", "");
                            // week_server_time starts at the same server time as row 10.
                            localDB.insertInfo(30, "week_server_time", serverTime);
                            localDB.insertInfo(31, "postMethodId", "");

                            // When GC.databaseUpdateStatus is set, the sign-in and basket values
                            // held in GC.minFields overwrite the defaults just inserted and are
                            // copied into AppStarter, and the database read after this block is
                            // skipped.
                            if (GC.databaseUpdateStatus) {
                                localDB.updateInfo(9, "Signin", GC.minFields.Signin);
                                localDB.updateInfo(11, "privatekey", GC.minFields.privatekey);
                                localDB.updateInfo(12, "userNickName", GC.minFields.userNickName);
                                localDB.updateInfo(14, "basketSession", GC.minFields.basketSession);
                                localDB.updateInfo(15, "basketCount", GC.minFields.basketCount);

                                saveGlobalFieldsFromDB(2);
                            }
                        } else {
                            // An existing database only refreshes the server time here; the other
                            // rows change only when the server values differ.
                            localDB.updateInfo(10, "server_time", response.getString("server_time"));
                            // The time zone is rewritten only together with a changed update
                            // value.
                            if (!response.getString("update").equalsIgnoreCase(localDB.getInfoData(7))) {
                                GC.monitorLog("Site Update Need");
                                localDB.updateInfo(7, "update", response.getString("update"));
                                siteUpdate = true;
                                localDB.updateInfo(16, "timeZone", response.getString("timezone"));
                            }
                            // A changed page_update sets pageUpdate, which makes initFinishSplash
                            // reload all pages.
                            if (!response.getString("page_update").equalsIgnoreCase(localDB.getInfoData(17))) {
                                GC.monitorLog("Page Update Need");
                                localDB.updateInfo(17, "pageUpdate", response.getString("page_update"));
                                pageUpdate = true;
                            }

                            ((AppStarter) getApplication()).timeZone = response.getDouble("timezone");

                            ((AppStarter) getApplication()).pagesSaved = localDB.getInfoData(13).equalsIgnoreCase("true");
                        }
                        // Fills AppStarter from the info rows just written or kept, and this also
                        // clears dbNoCreated.
                        if (!GC.databaseUpdateStatus) saveGlobalFieldsFromDB(1);
                    }
                } else {
                    return false;
                }
            } catch (JSONException e) {
                // A JSON field missing from the site info stops startup here with errorCode -1.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        // Each source turned on by a resource flag adds one to the pending count
                        // before any of them is settled, so the first source to finish cannot
                        // reach zero early.
                        if (getResources().getBoolean(R.bool.get_menu_from_net)) {
                            dynamicObjectCounter++;
                        }
                        if (getResources().getBoolean(R.bool.get_config_from_net)) {
                            dynamicObjectCounter++;
                        }
                        if (dynamicObjectCounter > 0) {
                            final SharedPreferences pref = getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);

                            String dynamicMenu = pref.getString("dynamicMenu", null);
                            String menuUpdateInPref = pref.getString("menuUpdate", null);

                            String dynamicConfig = pref.getString("dynamicConfig", null);
                            String configUpdateInPref = pref.getString("configUpdate", null);

                            if (getResources().getBoolean(R.bool.get_menu_from_net)) {
                                if (dynamicMenu != null) {
                                    // The cached menu is reused unless a saved update time exists
                                    // and differs from the server's menu_update; with no cached
                                    // menu it is always downloaded.
                                    if (menuUpdateInPref != null && !menuUpdateInPref.equalsIgnoreCase(menuUpdateTime)) {
                                        new LoadDynamicMenu().execute(getString(R.string.siteApiUrl) + getString(R.string.menu_url), menuUpdateTime);
                                    } else {
                                        ((AppStarter) getApplication()).dynamicMenuXml = dynamicMenu;
                                        GC.monitorLog("dynamicMenu: " + dynamicMenu);
                                        // A reused cache settles this source at once, and
                                        // runBaseCode runs if the config is also settled.
                                        dynamicObjectCounter--;
                                        if (dynamicObjectCounter == 0) runBaseCode();
                                    }
                                } else {
                                    new LoadDynamicMenu().execute(getString(R.string.siteApiUrl) + getString(R.string.menu_url), menuUpdateTime);
                                }
                            }

                            if (getResources().getBoolean(R.bool.get_config_from_net)) {
                                if (dynamicConfig != null) {
                                    // Same rule as the menu: the config is downloaded when its
                                    // saved update time differs from config_update, or when no
                                    // copy is cached.
                                    if (configUpdateInPref != null && !configUpdateInPref.equalsIgnoreCase(configUpdateTime)) {
                                        new LoadDynamicConfig().execute(getString(R.string.siteApiUrl) + getString(R.string.config_url), configUpdateTime);
                                    } else {
                                        ((AppStarter) getApplication()).dynamicConfigXml = dynamicConfig;
                                        dynamicObjectCounter--;
                                        if (dynamicObjectCounter == 0) runBaseCode();
                                    }
                                } else {
                                    new LoadDynamicConfig().execute(getString(R.string.siteApiUrl) + getString(R.string.config_url), configUpdateTime);
                                }
                            }
                        } else {
                            // With both flags off, nothing is pending and the home config is read
                            // directly.
                            runBaseCode();
                        }
                        GC.monitorLog("Finish Load Info!!!");
                    } else {
                        if (!fatalError) {
                            // The error page opens unless FailVersion was already opened.
                            goToErrorPage(-1, errorCode);
                        }
                        GC.monitorLog("Finish Load Info!!! By Error");
                    }
                }
            });
        }
    }

    /**
     * Downloads the page list, replaces the stored pages and marks them saved, running on a plain
     * thread that initFinishSplash does not wait for.
     */
    class LoadAllPagesThread extends Thread {
        String pagesUrl;

        LoadAllPagesThread(String pagesUrl) {
            this.pagesUrl = pagesUrl;
        }

        @Override
        public void run() {
            JSONObject response;
            WebRequest webRequest = new WebRequest();

            String fullAddress = GC.makeFullAddress(pagesUrl, "", getApplicationContext());

            GC.monitorLog(fullAddress);

            response = webRequest.makeWebServiceCall(getApplicationContext(), fullAddress, "GET");

            if (response != null) {
                try {
                    // Every element of items needs id, image, module, order, parent, title and
                    // menu_title.
                    JSONArray pages = response.getJSONArray("items");

                    GC.monitorLog("Pages Loaded");
                    // remove all pages from database before insert new data
                    if (dbExist) {
                        localDB.removeAllPages();
                        GC.monitorLog("Clear Database Pages");
                        ((AppStarter) getApplication()).clearPicassoPageImages = true; // Update Picasso Image, When Page Update
                    }

                    // add pages to database
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject menuItem = pages.getJSONObject(i);
                        // An empty menu_title falls back to the page title; for example, title
                        // "Shop" with menu_title "" is stored with "Shop" as its menu title.
                        localDB.insertPage(menuItem.getInt("id"), menuItem.getString("image"), menuItem.getString("module"),
                                menuItem.getInt("order"), menuItem.getString("parent"), menuItem.getString("title"),
                                menuItem.getString("menu_title").isEmpty() ? menuItem.getString("title") : menuItem.getString("menu_title"));
                    }

                    // Save Pages saved status in Db
                    localDB.updateInfo(13, "pagesSaved", "true");

                    ((AppStarter) getApplication()).pagesSaved = true;

                    GC.monitorLog("Save Pages To DB Finished!");

                } catch (JSONException e) {
                    // On a JSONException, the pages inserted so far stay but row 13 and pagesSaved
                    // keep their false value, so a later launch downloads them again.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads the config XML; args[0] is the URL and args[1] the update time to save with it.
     */
    class LoadDynamicConfig extends AsyncTask<String, Void, Boolean> {
        String configUpdateTime;
        String configXml = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String configUrl = args[0];
            configUpdateTime = args[1];
            XMLParser parser = new XMLParser();

            GC.monitorLog("configUrl: " + configUrl);
            try {
                // Any failure in the download or parse counts as a failure for the whole config
                // step.
                configXml = parser.getXmlFromUrl(configUrl);
            } catch (Exception ex) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        ((AppStarter) getApplication()).dynamicConfigXml = configXml;

                        // Saving the XML with its update time lets the next launch reuse it while
                        // config_update stays unchanged.
                        SharedPreferences signPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);
                        SharedPreferences.Editor editor = signPref.edit();
                        editor.putString("dynamicConfig", configXml);
                        editor.putString("configUpdate", configUpdateTime);
                        editor.commit();

                        // Settles the config source; runBaseCode runs once the menu is settled
                        // too.
                        dynamicObjectCounter--;
                        if (dynamicObjectCounter == 0) runBaseCode();
                    } else {
                        // A failed download stops startup with errorCode -1, even if a cached copy
                        // exists.
                        goToErrorPage(-1, -1);
                    }
                }
            });
        }
    }

    /**
     * Downloads the menu XML in the same way as LoadDynamicConfig, with args[0] as the URL and
     * args[1] as the update time.
     */
    class LoadDynamicMenu extends AsyncTask<String, Void, Boolean> {
        String menuXml = "";
        String menuUpdateTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String menuUrl = args[0];
            menuUpdateTime = args[1];
            XMLParser parser = new XMLParser();

            GC.monitorLog("menuUrl: " + menuUrl);
            try {
                menuXml = parser.getXmlFromUrl(menuUrl);
            } catch (Exception ex) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        ((AppStarter) getApplication()).dynamicMenuXml = menuXml;

                        SharedPreferences signPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);
                        SharedPreferences.Editor editor = signPref.edit();
                        editor.putString("dynamicMenu", menuXml);
                        // Saved next to the XML so that onPostExecute of the next site info load
                        // can compare it with menu_update.
                        editor.putString("menuUpdate", menuUpdateTime);
                        editor.commit();

                        dynamicObjectCounter--;
                        if (dynamicObjectCounter == 0) runBaseCode();
                    } else {
                        // A failed menu download stops startup with errorCode -1.
                        goToErrorPage(-1, -1);
                    }
                }
            });
        }
    }

    /**
     * Opens NoInternet in place of the splash. whichHorizontal names a product index for the log,
     * and every caller here passes -1.
     */
    private void goToErrorPage(int whichHorizontal, int errorCode) {
        if (whichHorizontal != -1) GC.monitorLog("Products " + whichHorizontal + " Internet Error!!");

        // Set first, so any failure callback that arrives after this one is ignored.
        fatalError = true;
        Intent internetDisconnectIntent = new Intent(this, NoInternet.class);
        internetDisconnectIntent.putExtra("whichActivity", "SplashActivity");
        internetDisconnectIntent.putExtra("errorCode", errorCode);
        // The original notification URL goes along with the error screen's extras.
        internetDisconnectIntent.putExtra("notificationUrl", extraIntent.getStringExtra("notificationUrl"));

        // Error code 401 adds the account_deleted text as the message; other codes send no
        // message.
        if (errorCode == 401) {
            internetDisconnectIntent.putExtra("errorMessage", getResources().getString(R.string.account_deleted));
        }

        startActivity(internetDisconnectIntent);
        // The splash closes so that NoInternet replaces it.
        finish();
    }

}
