/*
 * Loads banner and slider entries for one page section and passes them to a getBanners delegate
 * with the caller's thread number. The address is fixed in the constructor, so execute parameters
 * are not read. Each entry comes from the items array, and its position is shifted to zero-based.
 * Only entries whose type is a numbered banner or one of three slider kinds are kept.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.items.BannerImageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadBanners extends AsyncTask<String, Void, Boolean> {

    private int errorCode = -1;
    private String errorString = "";
    String bannerUrl;
    int whichThread;
    ArrayList<BannerImageItem> bannerImagesList;
    Context context;
    public getBanners delegate = null;

    public LoadBanners(getBanners delegate, String whichThread, String bannerUrl, Context _context) {
        this.delegate = delegate;
        // whichThread must parse as an integer, or the constructor throws.
        this.whichThread = Integer.parseInt(whichThread);
        this.bannerUrl = bannerUrl;
        this.bannerImagesList = new ArrayList<>();
        this.context = _context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String currentUrl;
        currentUrl = GC.makeFullAddress(bannerUrl, "", context);
        GC.monitorLog(currentUrl);
        JSONObject jsonObject = new WebRequest().makeWebServiceCall(context.getApplicationContext(), currentUrl, "GET");

        try {
            if (jsonObject == null)
                return false;
            else {
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                    return false;
                } catch (Exception ex) {
                    // errorString is non-empty here only when error was read but error_code was
                    // missing; items are then parsed only if that text is empty or the word null.
                    if (errorString.isEmpty() || errorString.equalsIgnoreCase("null")) {
                        final JSONArray slideJson = jsonObject.getJSONArray("items");
                        for (int i = 0; i < slideJson.length(); i++) {
                            final JSONObject json_data = slideJson.getJSONObject(i);
                            BannerImageItem banner = new BannerImageItem();
                            banner.setBanner(json_data.getString("banner"));
                            banner.setOrder(json_data.getString("order"));
                            // Positions arrive one-based: a position of 3 is stored as 2.
                            banner.setPosition(String.valueOf(Integer.parseInt(json_data.getString("position")) - 1));
                            // transparent is read with getBoolean, which also accepts the strings
                            // true and false.
                            banner.setTransparent(json_data.getBoolean("transparent"));
                            banner.setType(json_data.getString("type"));
                            banner.setUrl(json_data.getString("url"));
                            banner.setTitle(json_data.getString("title"));
                            // Only "banner-<n>" and the slider types are supported
                            String[] bannerTypeSplit = banner.getType().split("-");
                            // banner-2 splits into two parts and is kept, as are slider,
                            // arrow_slider and owl_slider; a bare banner or banner-a-b is skipped.
                            if (bannerTypeSplit.length == 2 && bannerTypeSplit[0].equalsIgnoreCase("banner") ||
                                    bannerTypeSplit.length == 1 && bannerTypeSplit[0].equalsIgnoreCase("slider") ||
                                    bannerTypeSplit.length == 1 && bannerTypeSplit[0].equalsIgnoreCase("arrow_slider") ||
                                    bannerTypeSplit.length == 1 && bannerTypeSplit[0].equalsIgnoreCase("owl_slider")) {
                                bannerImagesList.add(banner);
                            }
                        }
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
        // The delegate is called in every case with the flag, so it must check ok and the error
        // fields before trusting the list.
        delegate.getBannersOutput(errorCode, errorString, aBoolean, whichThread, bannerImagesList);
    }

    public interface getBanners {
        void getBannersOutput(int errorCode, String errorString, boolean ok, int whichThread, ArrayList<BannerImageItem> results);
    }
}
