/*
 * Posts an email address to a password-reset endpoint on a background thread and reports the
 * outcome to the context that started the task. doInBackground takes the URL as args[0] and the
 * email as args[1], then fills errorString, errorCode and success from the JSON reply.
 * onPostExecute passes them to the delegate on the UI thread.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordTask extends AsyncTask<String, Void, Boolean> {

    public interface GetForgetPassI {
        void getForgetPassResult(boolean success, String errorString, int errorCode);
    }
    public GetForgetPassI delegate = null;

    Context context;

    private int errorCode = -1;
    private String errorString = "";

    boolean success = false;

    public ForgetPasswordTask(Context _context) {
        // The context must implement GetForgetPassI, or this cast throws a ClassCastException.
        delegate = (GetForgetPassI) _context;
        context = _context;
    }

    @Override
    protected Boolean doInBackground(String... args) {

        String forgetPasswordUrl = args[0];
        String email = args[1];
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);

        String fullAddress = GC.makeFullAddress(forgetPasswordUrl, "", context);
        GC.monitorLog(fullAddress);
        JSONObject response = new WebRequest().makeWebServiceCall(context.getApplicationContext(), fullAddress, "POST", params);

        try {
            if (response == null)
                return false;
            // An "error" key marks failure; if it is present without "error_code", getInt throws
            // into the catch, which then reads "successful" with errorString already set.
            try {
                errorString = response.getString("error");
                errorCode = response.getInt("error_code");
                return false;
            } catch (Exception ex) {
                // A reply that has neither "error" nor "successful" throws a JSONException here,
                // caught below as false.
                success = response.getBoolean("successful");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.getForgetPassResult(result, errorString, errorCode);
    }
}
