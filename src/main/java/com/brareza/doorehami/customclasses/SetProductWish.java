/*
 * Asks the server to record a wish for a product by GETting the account wish URL with the product
 * id added as "product_id", then reads the "wished" flag from the reply. The arguments to execute
 * are the wish URL followed by the product id. The outcome goes to the SetWish delegate together
 * with extra, a public value the caller may set before execution and gets back unchanged.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SetProductWish extends AsyncTask<String, Void, Boolean> {

    private int errorCode = -1;
    private String errorString = "";
    /**
     * Starts false and is assigned only on success. The callback does not receive the task's
     * Boolean result, so failure shows only through errorCode and errorString; a null response or
     * a JSON failure leaves them at -1 and "" with wished false.
     */
    boolean wished;
    public int extra;

    Context context;

    public interface SetWish {
        void getWishStatus(boolean wished, String errorString, int errorCode, int extra);
    }

    public SetWish delegate = null;

    public SetProductWish(SetWish _delegate, Context _context) {
        super();
        this.delegate = _delegate;
        this.context = _context;

    }

    @Override
    protected Boolean doInBackground(String... args) {

        String accountWishUrl = args[0];
        String productId = args[1];

        // The query is appended before makeFullAddress, so the full address includes it.
        accountWishUrl = accountWishUrl + "?product_id=" + productId;
        String wishUrl = GC.makeFullAddress(accountWishUrl, "", context);
        GC.monitorLog(wishUrl);

        WebRequest webreq = new WebRequest();

        JSONObject jsonObject = webreq.makeWebServiceCall(context.getApplicationContext(), wishUrl, "GET");
        try {

            if (jsonObject == null)
                return false;

            try {
                errorString = jsonObject.getString("error");
                errorCode = jsonObject.getInt("error_code");
                // An "error" key means the server refused; its absence leads into the catch, where
                // "wished" is read.
                return false;
            } catch (Exception ex) {
                wished = jsonObject.getBoolean("wished");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;

        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.getWishStatus(wished, errorString, errorCode, extra);
    }
}
