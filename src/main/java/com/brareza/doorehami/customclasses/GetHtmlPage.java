/*
 * Downloads one page's title, HTML text and comment-form flag for a page id on a background
 * thread. doInBackground sends a GET to args[0] with args[1] as page_id and stores the three
 * fields, or the error fields if the reply has an "error" key. onPostExecute gives the delegate
 * either the fields or three empty strings.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHtmlPage extends AsyncTask<String, Void, Boolean> {


    public GetId delegate = null;

    String linkUrl = "";
    String pageId = "";
    String pageTitle = "";
    String pageText = "";
    String showCommentForm = "";

    Context context;
    private int errorCode = -1;
    private String errorString = "";

    public GetHtmlPage(GetId delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
    }

    public interface GetId {
        void getPageFinish(String pageTitle, String pageText, String showComment);
    }

    @Override
    protected Boolean doInBackground(String... args) {

        pageId = args[1];
        linkUrl = args[0];

        GC.monitorLog(linkUrl + "?page_id=" + pageId);
        // The query is appended straight to args[0] without GC.makeFullAddress, so a URL that
        // already has a query gets a second "?".
        JSONObject response = new WebRequest().makeWebServiceCall(context.getApplicationContext(), linkUrl + "?page_id=" + pageId, "GET");

        try {
            if (response == null)
                return false;
            // Any reply with an "error" key ends the task with false, even when error_code is
            // missing.
            try {
                errorString = response.getString("error");
                errorCode = response.getInt("error_code");
                return false;
            } catch (Exception ex) {
                pageTitle = response.getString("page_title");
                pageText = response.getString("page_text");
                showCommentForm = response.getString("show_comment_form");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On failure the delegate only sees three empty strings; errorString and errorCode are
        // never passed on.
        if (result) {
            delegate.getPageFinish(pageTitle, pageText, showCommentForm);
        } else {
            delegate.getPageFinish("", "", "");
        }
    }
}
