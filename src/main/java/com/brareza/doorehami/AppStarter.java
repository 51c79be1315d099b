/*
 * Keeps app-wide mutable state that any component can read through the application object:
 * session, basket, address and display values, flags, and the two typefaces. At startup it does
 * the following. It measures the screen width and loads the light and bold fonts from assets. It
 * stores the static instance and sets up analytics only when GC.checkAnalytic allows it. It opens
 * the database helper and reads the installed version name. The tracking methods all fetch the APP
 * tracker from AnalyticsTrackers, so they rely on the setup done in onCreate.
 */
package com.brareza.doorehami;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.brareza.doorehami.customclasses.AnalyticsTrackers;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;

import java.util.Locale;

public class AppStarter extends Application {
    /**
     * Changed only through setAppStatus; nothing in this class sets it itself.
     */
    private boolean appIsRunning = false;
    public boolean getAppStatus() {
        return appIsRunning;
    }
    public void setAppStatus(boolean appStatus) {
         appIsRunning = appStatus;
    }
    public DBHelper appDB = null;

    /**
     * This default stays in place when the package lookup in onCreate fails.
     */
    public String appVersion = "1.0";
    public String basketSession = "";
    public String privateKey = "";
    public String activeAddressId = "";
    public String paymentMethodId = "";

    public String userNickName="";
    public double timeZone=0;
    public boolean signIn=false;

    public int basketCount = 0;

    public int screenWidthInDIP;

    public float[] thumbImage = {0, 0, (float) 1.00};
    public float[] normalImage = {0, 0, (float) 1.00};
    public float[] thumbArticlesImage = {0, 0, (float) 1.00};

    public boolean pagesSaved = false;
    public boolean changeBasket = false;
    public boolean refreshAddress = false;

    public int activeAddressPosition = 0;

    public String phoneModel="";
    public String phonePageId="";

    public int updateVersionCode = 0;

    public int basketManageRunNumber = 0;

    public boolean clearPicassoPageImages=false;

    public String categoryViewStatus="single";
    public String dynamicMenuXml="";

    public String phoneModelQuery="";
    public String siteInfoImageUrl="";
    public String dynamicConfigXml="";

    public Long fullPrice = 0l;

    public boolean mainActivityinMemory=false;
    public String rememberText="";
    public boolean needGetDeviceModel=false;

    /**
     * The fonts are assigned only in onCreate, so both getters return null until then.
     */
    private Typeface lightFont;
    public Typeface getLightFont(){
        return lightFont;
    }
    private void setLightFont(Typeface typeface){
        this.lightFont=typeface;
    }
    private Typeface boldFont;
    public Typeface getBoldFont(){
        return boldFont;
    }
    private void setBoldFont(Typeface typeface){
        this.boldFont=typeface;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        screenWidthInDIP = GC.getScreenWidthInDIP(this);

        // Each file is loaded from assets/fonts/ under the name held in a string resource; if the
        // asset is missing, createFromAsset fails during app startup.
        setLightFont(Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", getResources().getString(R.string.fontLight))));
        setBoldFont(Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", getResources().getString(R.string.fontBold))));

        // getInstance returns null until this assignment runs.
        mInstance=this;
        boolean analyticsIsAvailable = GC.checkAnalytic(getApplicationContext());
        // When the check fails, the trackers are not set up, although the tracking methods below
        // still ask AnalyticsTrackers for one.
        if (analyticsIsAvailable) {
            AnalyticsTrackers.initialize(this);
            AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        }
        appDB = new DBHelper(getApplicationContext());

        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // A failed lookup only logs a message and keeps the default "1.0".
            appVersion = info.versionName;
        } catch (Exception e) {
            GC.monitorLog("App Version Requset Error!!!");
        }
    }

    private static AppStarter mInstance;
    public static synchronized AppStarter getInstance() {
        return mInstance;
    }

    public synchronized Tracker getGoogleAnalyticsTracker() {
        AnalyticsTrackers analyticsTrackers = AnalyticsTrackers.getInstance();
        return analyticsTrackers.get(AnalyticsTrackers.Target.APP);
    }

    public void trackScreenView(String screenName) {
        Tracker t = getGoogleAnalyticsTracker();
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Asks Google Analytics to send queued hits now rather than at its next periodic dispatch.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    public void trackException(Exception e) {
        // A null exception is ignored and sends nothing.
        if (e != null) {
            Tracker t = getGoogleAnalyticsTracker();
            // The description is built from the current thread name and the exception, and the hit
            // is marked non-fatal.
            t.send(new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
        }
    }

    public void trackEvent(String category, String action, String label, long value) {
        Tracker t = getGoogleAnalyticsTracker();
        // The value is attached only when it is positive; zero or negative values send the event
        // without a value field.
        if (value > 0) {
            t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        } else {
            t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }
}
