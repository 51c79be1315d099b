/*
 * Loads the top-level pages for a home-screen widget and hands them to the GetParentPagesI that
 * the calling Context implements. The home item and widget type the caller supplied are passed
 * back with the pages. Each item becomes a StickyPageItem whose menu title falls back to the page
 * title.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.items.StickyPageItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadParentPages extends AsyncTask<String, Void, Boolean> {
    ArrayList<StickyPageItem> zeroLevelPages;
    final HashMap<String, String> homeItem;
    String widgetType;
    Context context;
    public GetParentPagesI delegate = null;

    public LoadParentPages(Context _context, final HashMap<String, String> _homeItem, String _widgetType) {
        // The Context must implement GetParentPagesI, or the constructor throws
        // ClassCastException.
        this.delegate = (GetParentPagesI) _context;
        this.zeroLevelPages = new ArrayList<>();
        this.context = _context;
        this.homeItem = _homeItem;
        this.widgetType = _widgetType;
    }

    @Override
    protected Boolean doInBackground(final String... params) {

        String jsonUrl = params[0];
        String contentUrl;
        contentUrl = GC.makeFullAddress(jsonUrl, "", context.getApplicationContext());
        GC.monitorLog(contentUrl);
        JSONObject jsonObject = new WebRequest().makeWebServiceCall(context.getApplicationContext(), contentUrl, "GET");

        if (jsonObject != null) {
            try {
                JSONArray itemsJson = jsonObject.getJSONArray("items");
                for (int i = 0; i < itemsJson.length(); i++) {
                    final JSONObject json_data = itemsJson.getJSONObject(i);
                    StickyPageItem zeroLevelItem = new StickyPageItem();
                    // An empty menu_title is replaced by title, so a page with an empty menu_title
                    // and the title News shows News.
                    zeroLevelItem.setMenuTitle(json_data.getString("menu_title").isEmpty() ? json_data.getString("title") : json_data.getString("menu_title"));
                    zeroLevelItem.setPageId(json_data.getString("id"));
                    zeroLevelItem.setPageImage(json_data.getString("image"));
                    zeroLevelItem.setPageModule(json_data.getString("module"));
                    zeroLevelItem.setPageOrder(json_data.getString("order"));
                    zeroLevelItem.setPageParent(json_data.getString("parent"));
                    zeroLevelItem.setPageTitle(json_data.getString("title"));
                    zeroLevelPages.add(zeroLevelItem);
                }
            } catch (JSONException e) {
                // A parse error stops the loop but is not reported; pages read before it stay in
                // the list.
                e.printStackTrace();
            }
        }
        // Returns true even after a null response or a parse error, so the callback always runs,
        // possibly with an empty or partial list.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Since doInBackground only returns true, this check always passes.
        if (aBoolean) {
            delegate.getParentPages(zeroLevelPages, homeItem, widgetType);
        }
    }

    public interface GetParentPagesI {
        void getParentPages(ArrayList<StickyPageItem> results, HashMap<String, String> item, String _widgetType);
    }

}
