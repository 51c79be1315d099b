/*
 * Loads a list of articles for one home-screen item and reports the outcome to a GetArticles
 * delegate. The first response that carries thumbnail dimensions stores the width, the height and
 * their ratio in the AppStarter application, where later calls find them. Instead of a single
 * flag, the delegate receives the server error code and text, an internal-error flag and a
 * null-response flag. It also gets back the caller's thread number and home item unchanged.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.items.ArticleItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadArticlesClass extends AsyncTask<String, Void, Boolean> {

    private int errorCode = -1;
    private String errorString = "";
    Context context;
    int whichThread;
    String articlesType;
    final HashMap<String, String> homeItem;
    boolean internalError = false;
    boolean jsonIsNull = false;
    ArrayList<ArticleItem> articleItems;
    public GetArticles delegate = null;

    public LoadArticlesClass(GetArticles _delegate, String whichThread, Context _context, String _type, HashMap<String, String> _homeItem) {
        this.delegate = _delegate;
        // whichThread must be a decimal integer string; anything else makes the constructor throw
        // NumberFormatException.
        this.whichThread = Integer.parseInt(whichThread);
        this.articleItems = new ArrayList<>();
        this.context = _context;
        this.articlesType = _type;
        this.homeItem = _homeItem;
    }

    @Override
    protected Boolean doInBackground(final String... params) {

        String articlesUrl = params[0];

        String contentUrl;
        contentUrl = GC.makeFullAddress(articlesUrl, "", context);
        GC.monitorLog(contentUrl);
        JSONObject jsonObject = new WebRequest().makeWebServiceCall(context.getApplicationContext(), contentUrl, "GET");

        if (jsonObject != null) {
            try {
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                    return false;
                } catch (Exception ex) {

                    // Thumbnail size and aspect ratio are read once and cached in the application
                    try {
                        // A zero width means nothing is cached yet; any failure here is swallowed
                        // and leaves it zero, so the next load tries again.
                        if (((AppStarter) context.getApplicationContext()).thumbArticlesImage[0] == 0) {
                            final JSONObject dimension = jsonObject.getJSONObject("dimension");
                            final JSONObject dimensionThumbObject = dimension.getJSONObject("thumb");
                            ((AppStarter) context.getApplicationContext()).thumbArticlesImage[0] = dimensionThumbObject.getInt("x");
                            ((AppStarter) context.getApplicationContext()).thumbArticlesImage[1] = dimensionThumbObject.getInt("y");
                            // Index 2 holds y divided by x, so a 300 by 200 thumbnail stores about
                            // 0.667; a width of zero stores 1 instead of dividing.
                            if (((AppStarter) context.getApplicationContext()).thumbArticlesImage[0] > 0) {
                                ((AppStarter) context.getApplicationContext()).thumbArticlesImage[2] = (1f * ((AppStarter) context.getApplicationContext()).thumbArticlesImage[1]) / ((AppStarter) context.getApplicationContext()).thumbArticlesImage[0];
                            } else {
                                ((AppStarter) context.getApplicationContext()).thumbArticlesImage[2] = 1f;
                            }
                        }
                    } catch (Exception ex2){

                    }

                    // items is still required after a failed dimension read, because that failure
                    // was caught on its own.
                    JSONArray itemsJson = jsonObject.getJSONArray("items");
                    for (int i = 0; i < itemsJson.length(); i++) {
                        final JSONObject json_data = itemsJson.getJSONObject(i);
                        ArticleItem itemData = new ArticleItem();
                        itemData.setId(json_data.getString("id"));
                        itemData.setTitle(json_data.getString("title"));
                        itemData.setThumb(json_data.getString("thumb"));
                        itemData.setDate(json_data.getString("date"));
                        itemData.setHit(json_data.getString("hit"));
                        // Only the vertical layout reads subtitle and text, which then become
                        // required keys.
                        if (articlesType.equalsIgnoreCase("vertical")) {
                            itemData.setSubTitle(json_data.getString("subtitle"));
                            itemData.setPageText(json_data.getString("text"));
                        }
                        articleItems.add(itemData);
                    }
                    GC.monitorLog("Articles Load");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                // A parse failure sets internalError; the articles already added remain in the
                // list that is passed on.
                internalError = true;
                return false;
            }
            return true;
        } else {
            jsonIsNull = true;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The delegate tells outcomes apart by its arguments: errorCode -1 with both flags false
        // means success, a server error fills errorCode and errorString, a parse failure sets
        // internalError, and no response sets jsonIsNull.
        delegate.getArticlesList(errorCode, errorString, internalError, jsonIsNull, whichThread, articleItems, homeItem);
    }
    public interface GetArticles {
        void getArticlesList(int errorCode, String errorString, boolean internalError, boolean jsonIsNull, int whichThread, ArrayList<ArticleItem> articleItems, HashMap<String, String> item);
    }
}
