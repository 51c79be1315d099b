/*
 * Asks the server to send an SMS code to a mobile number on a background thread and tells the
 * starting context whether it succeeded. doInBackground appends args[1] as user_mobile to args[0],
 * sends a GET and logs the reply. A reply counts as success only when it has no "error" key and
 * does have an integer "sms_sent"; onPostExecute passes the result and errorString to the
 * delegate.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMobileCode extends AsyncTask<String, Void, Boolean> {

    public interface GetCodeI {
        void getMobileCode(Boolean success, String error);
    }
    public GetCodeI delegate = null;

    Context context;

    private int errorCode = -1;
    private String errorString = "";

    public GetMobileCode(Context _context) {
        context = _context;
        // The context must implement GetCodeI, or this cast throws a ClassCastException.
        delegate = (GetCodeI) context;
    }

    @Override
    protected Boolean doInBackground(String... args) {

        String signInUrl = args[0];
        String user_mobile = args[1];
        String fullAddress = GC.makeFullAddress(signInUrl + "?user_mobile=" + user_mobile, "", context.getApplicationContext());

        GC.monitorLog(fullAddress);
        JSONObject response = new WebRequest().makeWebServiceCall(context.getApplicationContext(), fullAddress, "GET");

        // Logs the whole reply before parsing, so error replies are logged too.
        if (response != null)
            GC.monitorLog("response: " + response.toString());
        try {
            if (response == null)
                return false;
            try {
                errorString = response.getString("error");
                errorCode = response.getInt("error_code");
                return false;
            } catch (Exception ex) {
                // fails with a JSONException when the response has no sms_sent field
                response.getInt("sms_sent");
            }

        } catch (JSONException e) {
            GC.monitorLog("error is Here 1!!!");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only errorString reaches the delegate; errorCode is set but never passed on.
        delegate.getMobileCode(result, errorString);
    }
}
