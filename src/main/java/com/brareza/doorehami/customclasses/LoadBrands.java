/*
 * Fetches the brand list for a home-screen item and reports it to the GetBrands that the calling
 * Context implements. A response carrying both error_code and error counts as a server error.
 * Otherwise the image_url value is read, then each brand's id, image name, name and slug. The
 * delegate receives the outcome, the list, image_url and the caller's home item.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.items.BrandItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadBrands extends AsyncTask<String, Void, Boolean> {

    String imageUrl;
    private int errorCode = -1;
    private String errorString = "";
    List<BrandItem> brandsList = new ArrayList<>();
    Context context;
    public GetBrands delegate = null;
    HashMap<String, String> homeItem;

    public LoadBrands(Context _context, HashMap<String, String> _homeItem) {
        this.context = _context;
        // The Context must implement GetBrands, or creating the task throws ClassCastException.
        this.delegate = (GetBrands) _context;
        this.homeItem = _homeItem;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(final String... params) {

        String brandsUrl = params[0];
        String currentUrl;
        currentUrl = GC.makeFullAddress(brandsUrl, "", context);
        GC.monitorLog(currentUrl);

        JSONObject jsonObject = new WebRequest().makeWebServiceCall(context.getApplicationContext(), currentUrl, "GET");

        try {
            if (jsonObject == null)
                return false;
            else {
                try {
                    // Both keys must be present; if error_code exists without error, errorCode
                    // keeps the value read and parsing continues as content.
                    errorCode = jsonObject.getInt("error_code");
                    errorString = jsonObject.getString("error");
                    return false;
                } catch (Exception ex) {

                    // image_url is required at the top level; without it no brand is read and the
                    // task fails.
                    imageUrl = jsonObject.getString("image_url");
                    JSONArray itemsJson = jsonObject.getJSONArray("items");

                    for (int i = 0; i < itemsJson.length(); i++) {
                        final JSONObject json_data = itemsJson.getJSONObject(i);
                        BrandItem itemData = new BrandItem();
                        itemData.setId(json_data.getString("id"));
                        itemData.setImageName(json_data.getString("image"));
                        itemData.setName(json_data.getString("name"));
                        itemData.setSlug(json_data.getString("slug"));
                        brandsList.add(itemData);
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Called on success and on failure; after a parse failure, brandsList may hold the brands
        // read before the bad item.
        delegate.GetBrands(aBoolean, errorCode, errorString, brandsList, imageUrl, homeItem);
    }

    public interface GetBrands {
        void GetBrands(boolean ok, int errorCode, String errorString, List<BrandItem> brandsList, String imageUrl, HashMap<String, String> item);
    }

}
