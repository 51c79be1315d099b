/*
 * Delivers broadcasts to the app as the push host would and checks registration, the notification,
 * the MessageCenter list and the settings that switch notifications and the inner browser off.
 * host() sends an intent limited to the app's package and idles the main looper, so the receiver
 * has finished before anything is checked. What the server has received is read back through
 * Shop.get on its received log. pass() advances the main looper's clock and sleeps a little, so
 * image loads started on other threads can be delivered.
 */
package com.brareza.doorehami;

import static com.brareza.doorehami.ContentTest.assertOpens;
import static com.brareza.doorehami.ContentTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;

/** Pushed messages (PushReceiver, MessageCenter, the notification) and the settings that govern them. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Used as both category and package on each broadcast, so only this app receives it.
     */
    static final String PKG = "com.brareza.doorehami";
    Application app;

    @Before
    public void server() throws Exception {
        Shop.up();
        app = RuntimeEnvironment.getApplication();
    }

    /** Sends the broadcast the push host would send, and lets the receiver run. */
    void host(Intent intent) {
        app.sendBroadcast(intent.addCategory(PKG).setPackage(PKG));
        // Idling runs the queued onReceive before host returns, so assertions see its effects at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Callers vary the id so each push counts as a new message; the title and text are fixed.
     */
    static Intent message(String id, String url) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_id", id)
                .putExtra("title", "مقاله تازه").putExtra("message", "نگهداری از قهوه‌ساز را بخوانید")
                .putExtra("notification_url", url);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushedMessageIsListedAndLeadsToItsLinkReportedSeen() throws Exception {
        String regId = "reg-" + System.nanoTime();
        // The registration id must be stored in preferences and then reach the server's received
        // log.
        host(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
        assertEquals(regId, app.getSharedPreferences("ah_firebase", 0).getString("regId", null));
        Shop.waitFor(() -> Shop.get("/stub/received").contains(regId));

        String id = "m" + System.nanoTime();
        host(message(id, Shop.SITE + "/article/502"));
        // One message gives exactly one notification, whose content intent opens the splash, which
        // routes to article 502 and reports the message id to the server.
        assertEquals(1, notifications().size());
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        Intent article = next(splash);
        assertOpens(Article.class, article);
        assertEquals("502", article.getStringExtra("uniqueId"));
        Shop.waitFor(() -> Shop.get("/stub/received").contains(id));

        // The stored message is row 0 of MessageCenter, showing its title and opening the same
        // article.
        MessageCenter center = Robolectric.buildActivity(MessageCenter.class).setup().get();
        RecyclerView list = center.findViewById(R.id.message_rv);
        Shop.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("مقاله تازه", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        row.itemView.performClick();
        assertEquals("502", next(center).getStringExtra("uniqueId"));

        // a row used for a message without an image while the image of its earlier message loads
        String image = Shop.SITE + "/static/slides/m" + System.nanoTime() + ".png";
        // A second message, this time with an image, so the list holds one row with a thumbnail
        // and one without.
        host(message("i" + id, Shop.SITE + "/article/502").putExtra("image", image));
        RecyclerView rows = Robolectric.buildActivity(MessageCenter.class).setup().get().findViewById(R.id.message_rv);
        // Waits up to 40 passes for either of the first two rows to show its thumbnail; which one
        // depends on the list's order, hence withImage.
        for (int k = 0; k < 40 && !shown(rows, 0) && !shown(rows, 1); k++) pass();
        assertTrue(shown(rows, 0) || shown(rows, 1));
        int withImage = shown(rows, 0) ? 0 : 1;
        RecyclerView.Adapter a = rows.getAdapter();
        // One holder is bound to the image row and at once rebound to the other; invalidating the
        // image first makes its load start afresh, so it arrives after the rebind.
        RecyclerView.ViewHolder h = a.createViewHolder(rows, a.getItemViewType(withImage));
        Picasso.with(app).invalidate(image);
        a.bindViewHolder(h, withImage);
        a.bindViewHolder(h, 1 - withImage);
        for (int k = 0; k < 20; k++) pass();
        // The thumbnail must stay hidden, so the late load from the first bind does not appear on
        // the reused row.
        assertEquals(View.GONE, h.itemView.findViewById(R.id.thumb_image).getVisibility());
    }

    /** Lets time pass, on the main looper's clock too, which Picasso's delayed deliveries wait for. */
    static void pass() throws InterruptedException {
        // Advances the looper clock 250 ms per call; the 50 ms sleep gives loads on other threads
        // real time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Thread.sleep(50);
    }

    static boolean shown(RecyclerView rows, int position) {
        RecyclerView.ViewHolder h = rows.findViewHolderForAdapterPosition(position);
        return h != null && h.itemView.findViewById(R.id.thumb_image).getVisibility() == View.VISIBLE;
    }

    @Test
    public void settingsAreKeptAndObeyed() throws Exception {
        // Installs a package with an activity that handles http VIEW intents, so site links have a
        // browser to resolve to.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0";
        pm.installPackage(chrome);
        ComponentName browser = new ComponentName(chrome.packageName, "Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, web);
        Intent siteLink = new Intent().putExtra("whichHtmlPage", "HtmlPage").putExtra("pageUrl", Shop.SITE + "/page/99");
        HtmlPagesShow page = Robolectric.buildActivity(HtmlPagesShow.class, siteLink).setup().get();
        // With the settings as they start, the site page opens as a plain VIEW intent.
        assertEquals(Intent.ACTION_VIEW, next(page).getAction());

        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Each switch is tapped once; a fresh Setting showing both unchecked proves the choices
        // were stored.
        setting.findViewById(R.id.get_notification).performClick();
        setting.findViewById(R.id.internal_browser).performClick();
        setting = Robolectric.buildActivity(Setting.class).setup().get();
        assertFalse(((Switch) setting.findViewById(R.id.get_notification)).isChecked());
        assertFalse(((Switch) setting.findViewById(R.id.internal_browser)).isChecked());

        page = Robolectric.buildActivity(HtmlPagesShow.class, siteLink).setup().get();
        // After the change the same page gives a chooser, and a push shows no notification and
        // leaves no row in kcms_message.
        assertEquals(Intent.ACTION_CHOOSER, next(page).getAction());
        host(message("off-" + System.nanoTime(), Shop.SITE + "/article/502"));
        assertTrue(notifications().isEmpty());
        assertEquals(0, DatabaseUtils.queryNumEntries(((AppStarter) app).appDB.getReadableDatabase(), "kcms_message"));
    }
}
