package com.brareza.doorehami.customviews;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a URL in a Custom Tab, or hands it to a fallback when no browser on the device supports
 * Custom Tabs.
 */
public class CustomTabActivityHelper {

    /**
     * Opens the URL on a Custom Tab of the default browser, or else of any browser that supports
     * them. Otherwise calls the fallback, if one is given.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        List<String> browsers = new ArrayList<>();
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        String packageName = CustomTabsClient.getPackageName(activity, browsers);
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        } else if (fallback != null) {
            fallback.openUri(activity, uri);
        }
    }

    /**
     * Opens the URL when Custom Tabs are not available.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }
}
