/*
 * Fetches a site user's profile and delivers it as a SiteUserItem to the GetInfo that the calling
 * Context implements. A JSON body with both error and error_code is treated as a server failure.
 * Otherwise the user object is read field by field. Any failure ends in a toast instead of a
 * callback.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.items.SiteUserItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfo extends AsyncTask<String, Void, Boolean> {

    private int errorCode = -1;
    private String errorString = "";
    SiteUserItem userInfo;
    Context context;
    public GetInfo delegate = null;

    public interface GetInfo {
        void getUserInfoFinished(SiteUserItem siteUser);
    }

    public GetUserInfo(Context _context) {
        // The Context must implement GetInfo, or the constructor throws ClassCastException.
        this.delegate = (GetInfo) _context;
        this.context = _context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String _url = params[0];
        String currentUrl;
        // No session string is added to this address.
        currentUrl = GC.makeFullAddress(_url, "", context);
        GC.monitorLog(currentUrl);

        JSONObject jsonObject = new WebRequest().makeWebServiceCall(context.getApplicationContext(), currentUrl, "GET");

        try {
            if (jsonObject == null) {
                return false;
            } else {
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                    return false;
                } catch (Exception ex) {
                    // All ten user fields are required; a missing key throws JSONException, and
                    // the partly filled userInfo is never delivered.
                    final JSONObject userJson = jsonObject.getJSONObject("user");
                    userInfo = new SiteUserItem();
                    userInfo.setId(userJson.getString("id"));
                    userInfo.setUsername(userJson.getString("username"));
                    userInfo.setUrl(userJson.getString("url"));
                    userInfo.setRegdate(userJson.getString("regdate"));
                    userInfo.setNickname(userJson.getString("nickname"));
                    userInfo.setMobile(userJson.getString("mobile"));
                    userInfo.setGender(userJson.getString("gender"));
                    userInfo.setEmail(userJson.getString("email"));
                    userInfo.setAvatar(userJson.getString("avatar"));
                    userInfo.setAbout(userJson.getString("about"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            delegate.getUserInfoFinished(userInfo);
        } else {
            // errorString is only set from the error key, so a null response or a parse error
            // shows a toast with empty text.
            GC.makeToast(context, errorString);
        }
    }
}
