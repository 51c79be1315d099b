/*
 * Fetches one customer address record with a GET request on a background thread and hands it to
 * the delegate given to the constructor. doInBackground builds the full address from args[0]
 * through GC.makeFullAddress, then either records the server's error fields or copies the reply's
 * fields into a CustomerAddressesItem. onPostExecute passes that item, the Boolean result and the
 * error fields to the delegate on the UI thread.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.items.CustomerAddressesItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBasketUserInfo extends AsyncTask<String, Void, Boolean> {

    public interface GetUserInfo {
        void getUserInfoLoaded(CustomerAddressesItem addressesItem, Boolean success, int errorCode, String errorString);
    }
    public GetUserInfo delegate = null;

    Context context;

    private int errorCode = -1;
    private String errorString = "";

    CustomerAddressesItem addressesItem = null;

    /**
     * The delegate comes in as its own argument, so the context does not need to implement
     * GetUserInfo.
     */
    public GetBasketUserInfo(Context _context, GetUserInfo _delegate) {
        context = _context;
        delegate = _delegate;
    }

    @Override
    protected Boolean doInBackground(String... args) {

        String basketInfoUrl = args[0];

        String fullAddress = GC.makeFullAddress(basketInfoUrl, "", context);

        GC.monitorLog("Basket Info: " + fullAddress);
        JSONObject response = new WebRequest().makeWebServiceCall(context.getApplicationContext(), fullAddress, "GET");

        try {
            if (response == null)
                return false;
            try {
                // error_code is read before error, so a reply without "error_code" is treated as
                // an address even if it has an "error" key.
                errorCode = response.getInt("error_code");
                errorString = response.getString("error");
                return false;
            } catch (Exception ex) {

                // Each listed field must be present; a missing one throws a JSONException below,
                // leaving this item partly filled, and that partial item still reaches the
                // delegate with false.
                addressesItem = new CustomerAddressesItem();

                addressesItem.setAddress(response.getString("address"));
                addressesItem.setCity_id(response.getString("city"));
                addressesItem.setFamily(response.getString("family"));
                addressesItem.setMobile(response.getString("mobile"));
                addressesItem.setEmail(response.getString("email"));
                addressesItem.setName(response.getString("name"));
                addressesItem.setPostalcode(response.getString("postalcode"));
                addressesItem.setState_id(response.getString("state"));
                addressesItem.setTel(response.getString("tel"));
                addressesItem.setAddress_id(response.getString("address_id"));
                // The loaded address is marked as checked before it is handed over.
                addressesItem.setChecked(true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // addressesItem is null when the reply was null or carried error fields.
        delegate.getUserInfoLoaded(addressesItem, result, errorCode, errorString);
    }
}
