/*
 * Resolves a page link into the identifiers needed to open it natively. The task adds a page2api
 * flag to the link, fetches JSON in the background, and on success hands the page, post, module
 * and optional fields to the GetInfo that the calling Context implements. On any failure it passes
 * the link to GC.gotoWebAddress instead. Fields are filled in doInBackground and read in
 * onPostExecute, so each instance serves one execution.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPageInfo extends AsyncTask<String, Void, Boolean> {

    private int errorCode = -1;
    private String errorString = "";
    private String pageId = "";
    private String postId = "";
    private String moduleCode = "";
    private String brandId = "";
    String title = "";
    String linkUrl = "";
    String linkType = "";
    String task = "";
    String entry = "";
    Context context;
    public GetInfo delegate = null;

    public interface GetInfo {
        void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode, String _title, String brandId, String task, String entry);
    }

    public GetPageInfo(Context _context) {
        // The Context must implement GetInfo, or the cast throws ClassCastException when the task
        // is created.
        this.delegate = (GetInfo) _context;
        this.context = _context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Expects the link at params[0] and a title at params[1]; a non-empty title passed here is
        // kept over the one in the response.
        linkUrl = params[0];
        title = params[1];

        String contentUrl;
        // Picks the separator from the link: /shop becomes /shop?page2api=1, while /shop?id=3
        // becomes /shop?id=3&page2api=1.
        contentUrl = linkUrl + (linkUrl.contains("?") ? "&page2api=1" : "?page2api=1");
        GC.monitorLog("GetPageInfo: " + contentUrl);

        JSONObject jsonObject = new WebRequest().makeWebServiceCall(context.getApplicationContext(), contentUrl, "GET");

        try {
            if (jsonObject == null)
                return false;
            else {
                // A response without an "error" key is treated as page content
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                    return false;
                } catch (Exception ex) {
                    // page_id, post_id and module_code are required; a missing one throws
                    // JSONException and the task reports failure.
                    final JSONObject itemsJson = jsonObject.getJSONObject("items");
                    pageId = itemsJson.getString("page_id");
                    postId = itemsJson.getString("post_id");
                    moduleCode = itemsJson.getString("module_code");
                    // The remaining keys are optional and stay empty strings when they are absent.
                    try {
                        linkType = itemsJson.getString("type");
                    } catch (Exception ex2){}
                    try {
                        brandId = itemsJson.getString("brand_id");
                    } catch (Exception ex2){}

                    if (title.isEmpty()) {
                        try {
                            title = itemsJson.getString("title");
                        } catch (Exception ex2) {
                        }
                    }
                    try {
                        task = itemsJson.getString("task");
                    } catch (Exception ex2){}
                    try {
                        entry = itemsJson.getString("entry");
                    } catch (Exception ex2){}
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
        if (result) {
            GC.monitorLog("brandId: " + brandId + ", linkUrl: " + linkUrl + ", linkType: " + linkType + ", pageId: " + pageId + ", postId: " + postId + ", moduleCode: " + moduleCode + ", title: " + title);
            delegate.getPageInfoFinished(linkUrl, linkType, pageId, postId, moduleCode, title, brandId, task, entry);
        } else {
            GC.monitorLog("Error in Page Structure!!!");
            // A failed lookup opens the original link, not the one with the page2api flag.
            GC.gotoWebAddress(linkUrl, context);
        }
    }
}
