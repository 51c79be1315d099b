package com.brareza.doorehami;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brareza.doorehami.customclasses.GC;

/**
 * Receives the push host's broadcasts (category: the package name; only senders holding
 * com.google.android.c2dm.permission.SEND):
 * - com.google.android.c2dm.intent.REGISTRATION, extra "registration_id": kept as "regId" in the
 *   "ah_firebase" preferences and sent to the shop with GC.RegisterFirebaseRegId;
 * - com.google.android.c2dm.intent.RECEIVE, string extras "message_id", "title", "message", "image",
 *   "notification_url" and "expire_date" (unix seconds; two weeks from now when absent): unless
 *   notifications are off in Setting ("getNotification"), stored for MessageCenter and shown as a
 *   notification that opens SplashActivity with "notificationUrl", "message" and "message_id".
 * The app's C2D_MESSAGE permission is named in Manifest.java, not declared in the manifest (aapt
 * would make a second Manifest class).
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            if (regId != null) {
                context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
                new GC.RegisterFirebaseRegId(context, regId).start();
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
                && GC.getBooleanPreference(context, "getNotification", true)) {
            String messageId = text(intent, "message_id"), title = text(intent, "title"), message = text(intent, "message");
            String url = text(intent, "notification_url"), expire = text(intent, "expire_date");
            int expireDate = expire.matches("\\d+") ? Integer.parseInt(expire) : (int) (System.currentTimeMillis() / 1000 + GC.TwoWeek);
            ((AppStarter) context.getApplicationContext()).appDB.insertMessage(messageId, title, message, text(intent, "image"), url, expireDate);

            Intent splashIntent = new Intent(context, SplashActivity.class);
            splashIntent.putExtra("notificationUrl", url);
            splashIntent.putExtra("message", message);
            splashIntent.putExtra("message_id", messageId);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, ++GC.notificationId, splashIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("messages", context.getString(R.string.message_center), NotificationManager.IMPORTANCE_DEFAULT));
            }
            manager.notify(GC.notificationId, new NotificationCompat.Builder(context, "messages")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title.isEmpty() ? context.getString(R.string.app_name) : title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent).build());
        }
    }

    private static String text(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value;
    }
}
