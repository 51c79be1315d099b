/*
 * Tells the server that a notification message was seen by sending a GET to the notification_url
 * string resource with "seen" set to the message id and "reg_id" read from the "ah_firebase"
 * preferences. run() does this on the calling thread, and doInBackground does the same work when
 * the task is executed. Neither path reports back to a caller: onPostExecute is empty, so the
 * outcome is visible only in log messages.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brareza.doorehami.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SendNotificationStatus extends AsyncTask<String, Void, Boolean> {

    Context context;

    String messageId;
    /**
     * Used only inside log messages; it never changes the request address.
     */
    String notificationUrl;

    private int errorCode = -1;
    private String errorString = "";

    public SendNotificationStatus(Context _context, String _notificationUrl, String _messageId) {
        this.notificationUrl = _notificationUrl;
        this.messageId = _messageId;
        this.context = _context;
    }

    public void run() {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        // A missing "regId" gives an empty string, so the query ends with an empty reg_id value.
        String reg_id = mSharedPreferences.getString("regId", "");

        // The request URL comes from the string resource. The notificationUrl field only appears
        // in the log message.
        String seenUrl = context.getResources().getString(R.string.notification_url) + "?seen=" + messageId + "&reg_id=" + reg_id;
        // Applied after the query string is built, so the full address keeps "seen" and "reg_id".
        seenUrl = GC.makeFullAddress(seenUrl, "", context);
        GC.monitorLog("products " + this.notificationUrl + ": " + seenUrl);

        WebRequest webreq = new WebRequest();

        JSONObject jsonObject = webreq.makeWebServiceCall(context.getApplicationContext(), seenUrl, "GET");

        boolean notSaved = false;
        if (jsonObject != null) {
            try {

                // Here an error response does not stop processing; the code still reads
                // "message_id", and a set errorCode only prevents the "Saved" log below.
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                }
                catch (Exception ex) {
                    //returned data ok
                }

                // A missing "message_id" throws, which marks the report as not saved.
                String message_id = jsonObject.getString("message_id");
                GC.monitorLog(message_id);
            } catch (JSONException e) {
                e.printStackTrace();
                notSaved = true;
                GC.monitorLog("Notification Seen Not Saved!!!");
            }
        }

        // "Saved" is logged only when a response arrived, "message_id" was read and no
        // "error_code" was found.
        if ((!notSaved) && (jsonObject != null) && (errorCode == -1)) {
            GC.monitorLog("Notification Seen Saved!!!");
        }
    }

    /**
     * The returned Boolean has no effect because onPostExecute ignores it.
     */
    @Override
    protected Boolean doInBackground(String... args) {

        SharedPreferences mSharedPreferences = context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String reg_id = mSharedPreferences.getString("regId", "");

        String seenUrl = context.getResources().getString(R.string.notification_url) + "?seen=" + messageId + "&reg_id=" + reg_id;
        seenUrl = GC.makeFullAddress(seenUrl, "", context);
        GC.monitorLog("products " + this.notificationUrl + ": " + seenUrl);

        WebRequest webreq = new WebRequest();

        JSONObject jsonObject = webreq.makeWebServiceCall(context.getApplicationContext(), seenUrl, "GET");

        try {

            if (jsonObject == null)
                return false;

            try {
                errorString = jsonObject.getString("error");
                errorCode = jsonObject.getInt("error_code");
                return false;
            }
            catch (Exception ex) {
                String message_id = jsonObject.getString("message_id");
                GC.monitorLog(message_id);
            }

        } catch (JSONException e) {
            // A missing "message_id" is logged and then falls through to return true.
            e.printStackTrace();
            GC.monitorLog("Notification Seen Not Saved!!!");
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

}
