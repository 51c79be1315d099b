/*
 * Loads the slider banner entries with a GET request on a background thread and reports them
 * through a getSliderImages delegate given to the constructor. Each "items" entry becomes a
 * SliderImageItem holding its image, title and link. The banner size sent back defaults to 855 by
 * 314 and is replaced by the response's "slide_dimension" values when present. whichThread is
 * parsed from the constructor argument and echoed to the callback unchanged so the receiver can
 * tell several loads apart.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.items.SliderImageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadSliderImage extends AsyncTask<String, Void, Boolean> {

    ArrayList<SliderImageItem> sliderImagesList;
    String sliderUrl;
    private int errorCode = -1;
    private String errorString = "";
    int whichThread;
    Context context;

    /**
     * Defaults kept when "slide_dimension" is missing; if only "x" is present, x is updated and y
     * keeps 314.
     */
    int sliderDimensionX = 855;
    int sliderDimensionY = 314;


    public interface getSliderImages {
        void getSliderOutput(int errorCode, String errorString, boolean result,
                             int whichThread, ArrayList<SliderImageItem> sliderImagesList,
                             int wSliderImage, int hSliderImage);
    }

    public getSliderImages delegate = null;

    public LoadSliderImage(getSliderImages _delegate, String _whichThread, String _sliderUrl, Context _context) {
        super();
        // A non-numeric _whichThread throws NumberFormatException here, in the constructor, before
        // any request is made.
        whichThread = Integer.parseInt(_whichThread);
        this.sliderUrl = _sliderUrl;
        context = _context;
        delegate = _delegate;
        sliderImagesList = new ArrayList<SliderImageItem>();
    }

    @Override
    protected Boolean doInBackground(String... args) {

        String sliderImageUrl = GC.makeFullAddress(this.sliderUrl, "", context);
        GC.monitorLog(sliderImageUrl);
        WebRequest webreq = new WebRequest();

        JSONObject jsonObject = webreq.makeWebServiceCall(context.getApplicationContext(), sliderImageUrl, "GET");
        try {

            if (jsonObject == null)
                return false;

            try {
                errorString = jsonObject.getString("error");
                errorCode = jsonObject.getInt("error_code");
                return false;
            } catch (Exception ex) {

                // Reached when "error" is absent, or when it is present but "error_code" is not;
                // in the second case any error text other than empty or "null" (what getString
                // returns for a JSON null) skips parsing, and the task still returns true with an
                // empty list.
                if (errorString.isEmpty() || errorString.equalsIgnoreCase("null")) {
                    JSONArray sliderImages = jsonObject.getJSONArray("items");


                    // An entry missing "image", "title" or "link" aborts parsing and the task
                    // returns false with the entries read so far.
                    for (int i = 0; i < sliderImages.length(); i++) {
                        JSONObject c = sliderImages.getJSONObject(i);

                        SliderImageItem sliderImageItem = new SliderImageItem();
                        sliderImageItem.setImageUrl(c.getString("image"));
                        sliderImageItem.setTitle(c.getString("title"));
                        sliderImageItem.setLink(c.getString("link"));

                        sliderImagesList.add(sliderImageItem);
                    }

                    //slider_dimension
                    try {
                        // Read after the items, so a response with no items list never updates the
                        // dimensions.
                        JSONObject myObj = jsonObject.getJSONObject("slide_dimension");
                        sliderDimensionX = myObj.getInt("x");
                        sliderDimensionY = myObj.getInt("y");
                    }
                    catch (Exception ex2) {
                        //doesnt have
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
    protected void onPostExecute(Boolean result) {
        // Called for every outcome, passing the defaults or parsed dimensions together with
        // whatever list was built.
        delegate.getSliderOutput(errorCode,errorString, result, whichThread,
                                    sliderImagesList, sliderDimensionX, sliderDimensionY);
    }
}
