/*
 * Logs a user in by POSTing a user name and password, then reads the returned private key and user
 * profile into a SiteUserItem. The arguments to execute must be, in order, the login URL, the user
 * name and the password. The result goes back to the Context that created the task, which must
 * implement GetInfo. A response containing "error" is a failure carrying the server's text and
 * code.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.items.SiteUserItem;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByPassTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Both remain null until the success branch assigns them.
     */
    String privateKey;
    SiteUserItem siteUser;

    Context context;

    private String loginUrl;
    private String mUser;
    private String mPassword;

    private int errorCode = -1;
    private String errorString = "";

    public interface GetInfo {
        void getUserInfo(boolean result, int errorCode, String errorString, String privateKey, SiteUserItem siteUser);
    }

    public GetInfo delegate = null;

    public LoginByPassTask(Context _context) {
        // Throws ClassCastException if the context does not implement GetInfo.
        this.delegate = (GetInfo) _context;
        this.context = _context;
    }

    @Override
    protected Boolean doInBackground(String... args) {

        // Fewer than three arguments throws ArrayIndexOutOfBoundsException on the background
        // thread.
        loginUrl = args[0];
        mUser = args[1];
        mPassword = args[2];

        String fullLoginUrl = GC.makeFullAddress(loginUrl, "", context);
        GC.monitorLog(fullLoginUrl);

        WebRequest webreq = new WebRequest();

        // Sent as the POST fields "user_name" and "user_password".
        HashMap<String, String> params = new HashMap<>();
        params.put("user_name", mUser);
        params.put("user_password", mPassword);
        GC.monitorLog("user_name: " + mUser);

        JSONObject jsonObject = webreq.makeWebServiceCall(context.getApplicationContext(), fullLoginUrl, "POST", params);
        try {

            if (jsonObject == null)
                return false;

            // An "error" key marks a failed login; its absence throws into the catch, which is the
            // success path.
            try {
                errorString = jsonObject.getString("error");
                errorCode = jsonObject.getInt("error_code");
                return false;
            } catch (Exception ex) {
                // Any missing key from here on makes the whole login fail. privateKey may
                // already be set then, and siteUser may be partly filled.
                privateKey = jsonObject.getString("private_key");

                JSONObject user = jsonObject.getJSONObject("user");

                siteUser = new SiteUserItem();
                siteUser.setId(user.getString("id"));
                siteUser.setUsername(user.getString("username"));
                siteUser.setUrl(user.getString("url"));
                siteUser.setRegdate(user.getString("regdate"));
                siteUser.setNickname(user.getString("nickname"));
                siteUser.setMobile(user.getString("mobile"));
                siteUser.setGender(user.getString("gender"));
                siteUser.setEmail(user.getString("email"));
                siteUser.setAvatar(user.getString("avatar"));
                siteUser.setAbout(user.getString("about"));

                GC.monitorLog("Login Success");

            }

        } catch (JSONException e) {
            // JSON failures return false without setting errorCode, so the callback sees -1 and an
            // empty errorString.
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // privateKey and siteUser are null if the task failed before reaching them.
        delegate.getUserInfo(result, errorCode, errorString, privateKey, siteUser);
    }
}
