package com.brareza.doorehami.customviews;

import android.support.customtabs.CustomTabsClient;

/**
 * A callback for custom tabs service connection events.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when a service is connected.
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when a service is disconnected.
     */
    void onServiceDisconnected();
}
