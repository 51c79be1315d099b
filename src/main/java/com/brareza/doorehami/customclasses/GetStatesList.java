/*
 * Downloads a list of locations as id and name pairs and returns it to a GetStatesListI delegate.
 * Before the call, GC adds the user id and the application's basket session to the address. The
 * state and city ids given by the caller are passed back with the result.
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

public class GetStatesList extends AsyncTask<String, Void, Boolean> {

    Context context;
    String _stateId = "";
    String _cityId = "";
    ArrayList<LocationItem> stateList = new ArrayList<>();
    public GetStatesListI delegate = null;

    public GetStatesList(Context _context, GetStatesListI _delegate) {
        this.context = _context;
        delegate = _delegate;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String _url = params[0];
        // Expects three params: URL, state id and city id. The ids are handed on to the callback.
        _stateId = params[1];
        _cityId = params[2];

        String fullAddress;
        _url = GC.addUidToAddress(context, _url, "&");
        // The application object must be AppStarter; its basketSession is folded into the address.
        fullAddress = GC.makeFullAddress(_url, ((AppStarter) context.getApplicationContext()).basketSession, context);
        GC.monitorLog(fullAddress);

        JSONObject response = new WebRequest().makeWebServiceCall(context.getApplicationContext(), fullAddress, "GET");

        try {
            if (response == null)
                return false;
            else {
                // Every item needs id and name; if one is missing the loop stops, and the items
                // already added stay in the list the delegate receives with false.
                final JSONArray itemsJson = response.getJSONArray("items");
                for (int i = 0; i < itemsJson.length(); i++) {
                    final JSONObject json_data = itemsJson.getJSONObject(i);
                    LocationItem location = new LocationItem();
                    location.setId(json_data.getString("id"));
                    location.setName(json_data.getString("name"));
                    stateList.add(location);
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
        // The delegate is called on success and on failure, so it must check ok before using the
        // list.
        delegate.getStatesList(aBoolean, stateList, _stateId, _cityId);
    }

    public interface GetStatesListI {
        void getStatesList(Boolean ok, ArrayList<LocationItem> stateList, String stateId, String cityId);
    }
}
