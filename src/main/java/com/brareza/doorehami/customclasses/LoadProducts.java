/*
 * Fetches a product list with a GET request on a background thread, turns each JSON entry into a
 * ProductHorizontalItem, and hands the outcome to the Context that created the task, which must
 * implement GetProductsI. The constructor stores the request URL along with homeItem,
 * horizontalPlace and typeInfinity; doInBackground uses horizontalPlace only in a log line, and
 * onPostExecute returns all three unchanged so the receiver can tell which request finished. While
 * parsing, the first response carrying a "dimension" block also fills the application-wide
 * thumbImage array. A response containing an "error" key is reported as a failure with the
 * server's text and code.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.items.ProductHorizontalItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadProducts extends AsyncTask<String, Void, Boolean> {

    /**
     * Both stay at -1 and "" unless the response carries "error" and "error_code"; they reach the
     * callback on success and failure alike.
     */
    private int errorCode = -1;
    private String errorString = "";

    Context context;
    /**
     * Filled during doInBackground and handed to the callback as this same list; items added
     * before a later JSON failure remain in it.
     */
    ArrayList<ProductHorizontalItem> productItems = new ArrayList<>();
    String typeInfinity;
    String requestUrl;
    int horizontalPlace;
    HashMap<String, String> homeItem;

    public interface GetProductsI {
        void GetProducts(boolean success, int errorCode, String errorString,
                         ArrayList<ProductHorizontalItem> productItems, HashMap<String, String> homeItem,
                         int horizontalPlace, String typeInfinity);
    }

    public GetProductsI delegate = null;

    public LoadProducts(Context _context, String _typeInfinity, String _requestUrl, HashMap<String, String> _homeItem,
                 int _horizontalPlace) {
        super();
        this.context = _context;
        // Throws ClassCastException at construction if the context does not implement
        // GetProductsI.
        this.delegate = (GetProductsI) _context;
        this.requestUrl = _requestUrl;
        this.homeItem = _homeItem;
        this.horizontalPlace = _horizontalPlace;
        this.typeInfinity = _typeInfinity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... args) {

        // The arguments given to execute are ignored; the address comes only from the
        // constructor's requestUrl.
        String fullRequestUrl = GC.makeFullAddress(requestUrl, "", context.getApplicationContext());
        GC.monitorLog("products " + horizontalPlace + ": " + fullRequestUrl);
        WebRequest webreq = new WebRequest();

        JSONObject jsonObject = webreq.makeWebServiceCall(context.getApplicationContext(), fullRequestUrl, "GET");
        try {

            // No parsed response gives a failure with errorCode still -1.
            if (jsonObject == null)
                return false;

            // The "error" key decides the branch: when getString finds it the task fails, and when
            // it is absent the exception sends control into the catch below, which is the normal
            // success path.
            try {
                errorString = jsonObject.getString("error");
                errorCode = jsonObject.getInt("error_code");
                return false;
            }
            catch (Exception ex) {

                // A response without "items" throws JSONException, which the outer catch turns
                // into a false result.
                JSONArray products = jsonObject.getJSONArray("items");

                try {
                    // A first slot of 0 means no dimensions are stored yet, so only the first
                    // response that has them fills the shared array; later tasks skip this block.
                    if (((AppStarter)context.getApplicationContext()).thumbImage[0] == 0) {
                        JSONObject dimensionObject = jsonObject.getJSONObject("dimension");
                        JSONObject dimensionObjectValue = dimensionObject.getJSONObject("thumb");

                        ((AppStarter)context.getApplicationContext()).thumbImage[0] = dimensionObjectValue.getInt("x");
                        ((AppStarter)context.getApplicationContext()).thumbImage[1] = dimensionObjectValue.getInt("y");
                        // The ratio uses integer division: x=200, y=300 stores 1, and x=300, y=200
                        // stores 0. An x of 0 or less would divide by zero, so the ratio falls
                        // back to 1.
                        if (((AppStarter)context.getApplicationContext()).thumbImage[0] > 0)
                            ((AppStarter)context.getApplicationContext()).thumbImage[2] =
                                    ((AppStarter)context.getApplicationContext()).thumbImage[1] /
                                            ((AppStarter)context.getApplicationContext()).thumbImage[0];
                        else
                            ((AppStarter)context.getApplicationContext()).thumbImage[2] = 1;
                    }
                }
                catch (Exception ex2) {
                    //no thumb dimension in response
                }



                // A single entry missing any of the six keys aborts the whole loop and the task
                // reports false.
                for (int i = 0; i < products.length(); i++) {
                    JSONObject c = products.getJSONObject(i);

                    ProductHorizontalItem productHorizontalItemData = new ProductHorizontalItem();
                    productHorizontalItemData.setImageUrl(c.getString("thumb"));
                    productHorizontalItemData.setTitle(c.getString("title"));
                    productHorizontalItemData.setPrice(c.getString("price"));
                    productHorizontalItemData.setOldPrice(c.getString("old_price"));
                    productHorizontalItemData.setUniqueId(c.getString("id"));
                    productHorizontalItemData.setProductStatus(c.getInt("product_status"));

                    productItems.add(productHorizontalItemData);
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
        super.onPostExecute(result);
        // Runs on the UI thread and always calls the delegate, whatever the result.
        delegate.GetProducts(result, errorCode, errorString, productItems,
                homeItem, horizontalPlace, typeInfinity);
    }

}
