/*
 * Loads a list of cities for a location URL on a background thread and passes it to a
 * caller-supplied delegate. The request URL gets the user id through GC.addUidToAddress and the
 * basket session from AppStarter before the GET is sent. Each JSON item becomes a LocationItem,
 * and the item whose id matches capital_id is moved to the front. args[1] is carried through
 * untouched and returned with the list.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.items.LocationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCitiesList extends AsyncTask<String, Void, Boolean> {

    public interface GetCitiesListI {
        void getCitiesList(Boolean success, ArrayList<LocationItem> cityList, String cityId);
    }
    public GetCitiesListI delegate = null;

    Context context;
    ArrayList<LocationItem> cityList = new ArrayList<>();

    /**
     * Holds args[1] so onPostExecute can return it to the delegate unchanged.
     */
    String _cityId = "";

    public GetCitiesList(Context _context, GetCitiesListI _delegate) {
        context = _context;
        delegate = _delegate;
    }

    @Override
    protected Boolean doInBackground(String... args) {

        String locationUrl = args[0];
        _cityId = args[1];

        // The uid is appended with "&" as separator before the full address and session are added.
        String updatedUrl = GC.addUidToAddress(context, locationUrl, "&");
        String fullAddress = GC.makeFullAddress(updatedUrl, ((AppStarter) context.getApplicationContext()).basketSession, context);

        GC.monitorLog("Cities: " + fullAddress);
        JSONObject response = new WebRequest().makeWebServiceCall(context.getApplicationContext(), fullAddress, "GET");

        try {
            if (response == null)
                return false;

            // A reply without "capital_id" throws a JSONException, caught below, so the list stays
            // empty and the result is false.
            String capitalId = response.getString("capital_id");

            JSONArray jsonArray = response.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Example: capital_id "5" and item ids 1, 5, 7 give the order 5, 1, 7; the id
                // comparison ignores case.
                LocationItem locationItem = new LocationItem();
                locationItem.setId(jsonObject.getString("id"));
                locationItem.setName(jsonObject.getString("name"));

                // the capital city is listed first
                if (capitalId != null && capitalId.equalsIgnoreCase(jsonObject.getString("id")))
                    cityList.add(0, locationItem);
                else
                    cityList.add(locationItem);
            }

        } catch (JSONException e) {
            // Items parsed before a failing item stay in cityList and are still handed to the
            // delegate together with false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.getCitiesList(result, cityList, _cityId);
    }
}
