/*
 * Loads one article by the id passed in the launching Intent, shows it, and then lists related
 * articles under it. LoadArticle fetches and parses the article JSON on a background thread and
 * keeps the results in its own fields, which its onPostExecute reads on the UI thread to fill the
 * views. Only after that succeeds does it start LoadRelatedArticle, which appends a heading and
 * one inflated row per related item to dynamicLayout. Both tasks drive the same progressView. Site
 * links tapped inside the WebView go through GetPageInfo, whose result returns through
 * getPageInfoFinished and is routed by GC.gotoPageByInfo.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.ArticleItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetPageInfo.GetInfo so that a GetPageInfo task started from a tapped WebView link can
 * hand its result back to this activity.
 */
public class Article extends AppCompatActivity implements GetPageInfo.GetInfo {

    TypefacedTextView appBarTitle;
    CircularProgressView progressView;

    /**
     * Both are read from the launching Intent; uniqueId is sent to both requests and passed on to
     * the comment screen.
     */
    String uniqueId, title;
    /**
     * When true, the back button opens SplashActivity before finishing, instead of only finishing.
     */
    boolean backToHome = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent inputIntent = getIntent();
        // backToHome defaults to false, so screens opened from a related-article row do not reopen
        // SplashActivity on back.
        backToHome = inputIntent.getBooleanExtra("backToHome", false);
        uniqueId = inputIntent.getStringExtra("uniqueId");
        title = inputIntent.getStringExtra("title");

        // Inflated without a parent and installed as the action bar's custom view; it shows the
        // Intent's title until a successful load replaces it with the server's title.
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);

        appBarTitle = (TypefacedTextView) v.findViewById(R.id.title);
        appBarTitle.setText(title);

        actionBar.setCustomView(v);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        // The id goes in as a separate argument, "&id=<uniqueId>", which doInBackground appends to
        // this base string.
        final String articleJsonUrl = getString(R.string.content_page);

        // A new task instance is created for each call, because an AsyncTask instance can be
        // executed only once.
        new LoadArticle().execute(articleJsonUrl, "&id=" + uniqueId);

    }

    /**
     * Background fetch of a single article; doInBackground fills the fields below and returns
     * success, and onPostExecute reads those fields on the UI thread.
     */
    class LoadArticle extends AsyncTask<String, String, Boolean> {

        /**
         * Stays -1 unless the response carried an error_code; onPostExecute shows errorString only
         * when this changed.
         */
        private int errorCode = -1;
        private String errorString = "";

        private String imageUrl;

        ArticleItem articleItem;
        /**
         * Image width and height from the response and their height-to-width ratio; the ratio
         * stays 1 (a square image) when the response has no usable dimension.
         */
        private int normalArticlesImageDimensionX = 0, normalArticlesImageDimensionY = 0;
        private float normalArticlesImageDependency = 1;

        /**
         * Before starting background thread
         * Show Progress View
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.startAnimation();
        }
        /**
         * getting the article from url
         */
        protected Boolean doInBackground(String... args) {
            String baseUrl = args[0];
            String params = args[1];

            // Base URL and parameters are joined first, then passed to GC.makeFullAddress with an
            // empty second argument.
            String url = GC.makeFullAddress(baseUrl + params, "", getApplicationContext());
            GC.monitorLog(url);

            JSONObject json = new WebRequest().makeWebServiceCall(getApplicationContext(), url, "GET");

            try {
                // A null response fails without setting errorCode, so the UI shows no toast for
                // it.
                if(json == null) {
                    return false;
                }
                else {
                    // Errors are detected by exception: if error_code is present, the code and
                    // message are stored and the task fails; if it is absent, getInt throws and
                    // the catch below treats the response as a normal article.
                    try {
                        errorCode = json.getInt("error_code");
                        errorString = json.getString("error");
                        return false;
                    } catch (Exception e) {

                        try {   //The image dimension data is read once from the response.
                            // Read only while the width is still 0; if "dimension" or "normal" is
                            // missing, the empty catch keeps the defaults and parsing goes on.
                            if (normalArticlesImageDimensionX == 0) {
                                JSONObject normalImageDimension = json.getJSONObject("dimension").getJSONObject("normal");
                                normalArticlesImageDimensionX = normalImageDimension.getInt("x");
                                normalArticlesImageDimensionY = normalImageDimension.getInt("y");
                                // Example: x = 600, y = 400 gives 400 / 600 ≈ 0.667; a width of 0
                                // or less keeps the ratio at 1 rather than dividing by it.
                                if (normalArticlesImageDimensionX > 0) {
                                    normalArticlesImageDependency = (float) normalArticlesImageDimensionY / (float) normalArticlesImageDimensionX;
                                }
                                else {
                                    normalArticlesImageDependency = 1;
                                }
                            }

                        }
                        catch (Exception e2) {

                        }
                    }
                    // Only the first element of "items" is used; an empty array or any missing
                    // field throws JSONException, which makes the task return false.
                    JSONArray jsonData = json.getJSONArray("items");
                    JSONObject object = jsonData.getJSONObject(0);

                    articleItem = new ArticleItem();
                    articleItem.setId(object.getString("id"));
                    articleItem.setTitle(object.getString("title"));
                    articleItem.setThumb(object.getString("thumb"));
                    articleItem.setDate(object.getString("date"));
                    articleItem.setSubTitle(object.getString("subtitle"));
                    articleItem.setPageText(object.getString("text"));
                    articleItem.setImage(object.getString("image"));
                    articleItem.setHit(object.getString("hit"));
                    articleItem.setComments(object.getInt("comments"));

                    // Base address for the article image; onPostExecute adds "normal/" and the
                    // image file name to it.
                    imageUrl = object.getString("image_url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
        /**
         * After completing background task
         * Show the article or the error
         **/
        @Override
        protected void onPostExecute(final Boolean success) {
            // onPostExecute already runs on the UI thread, so the Runnable below runs right away;
            // a return inside it leaves only the Runnable.
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (success) {

                        // Replaces the title taken from the Intent with the title the server
                        // returned.
                        appBarTitle.setText(articleItem.getTitle());

                        (new LoadRelatedArticle()).execute(getString(R.string.content_page_related), uniqueId);

                        // The related-articles request has just been started. It runs only after a
                        // successful article load, and it passes uniqueId itself, without an
                        // "&id=" prefix, as the string appended to the related URL.
                        TypefacedTextView articleTitle = (TypefacedTextView) findViewById(R.id.article_title);
                        articleTitle.setText(articleItem.getTitle());

                        TypefacedTextView info = (TypefacedTextView) findViewById(R.id.info);
                        // Joins the date formatted by GC.numberToDate and the hit count converted
                        // by GC.toPersianNumber, followed by the R.string.view text.
                        info.setText(GC.numberToDate(articleItem.getDate(), Article.this, 0) + "  , " + GC.toPersianNumber(articleItem.getHit()) + getString(R.string.view));
                        info.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_today_black_24dp, 0);
                        info.setCompoundDrawablePadding(3);

                        // This card is made visible only once the article has loaded.
                        CardView cmbLayout = (CardView) findViewById(R.id.cv_cmb);
                        cmbLayout.setVisibility(View.VISIBLE);

                        final ImageView image = (ImageView) findViewById(R.id.image);

                        // Skipped when the file name is empty. Example: imageUrl "…/img/" and
                        // image "a.jpg" load "…/img/normal/a.jpg".
                        if (!articleItem.getImage().isEmpty()) {
                            Picasso.with(Article.this).load(imageUrl + "normal/" + articleItem.getImage()).into(image, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    // After the image loads, its height is set to width × ratio,
                                    // e.g. a width of 900 px with ratio 0.667 gives 600 px,
                                    // keeping the response's aspect ratio.
                                    LinearLayout.LayoutParams imageViewParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                                    imageViewParams.height = Math.round(image.getWidth() * normalArticlesImageDependency);
                                    image.setLayoutParams(imageViewParams);
                                }

                                @Override
                                public void onError() {
                                }
                            });
                        }

                        // A config flag chooses between rendering the article body in a WebView
                        // and showing it in the TypefacedTextView; the view that is not chosen
                        // stays in its layout state.
                        if (GC.getBoolConfig(Article.this, "global_config", "article_html_in_webview")) {
                            WebView webHtmlText = (WebView) findViewById(R.id.web_html_text);
                            webHtmlText.setVisibility(View.VISIBLE);

                            webHtmlText.getSettings().setJavaScriptEnabled(true);
                            WebViewClient webViewClient = new WebViewClient(){
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    GC.monitorLog("WebView Url: " + url);

                                    // Links under site_address, except those under
                                    // site_static_folder, are resolved in-app through GetPageInfo,
                                    // which calls back getPageInfoFinished; all other links go to
                                    // GC.gotoWebAddress.
                                    if (url.startsWith(getString(R.string.site_address)) && !url.startsWith(getString(R.string.site_static_folder))) {
                                        GetPageInfo callGetInfo = new GetPageInfo(Article.this);
                                        callGetInfo.execute(url, "");
                                    } else {
                                        GC.gotoWebAddress(url, Article.this);
                                    }

                                    return true;
                                }
                            };
                            webHtmlText.setWebViewClient(webViewClient);

                            // With this base URL, relative references in the HTML built by
                            // GC.makeHtml resolve against the app's assets folder.
                            webHtmlText.loadDataWithBaseURL("file:///android_asset/",
                                    GC.makeHtml(articleItem.getPageText()).toString(),
                                    "text/html", "utf-8", null);
                        } else {
                            TypefacedTextView htmlTextView = (TypefacedTextView) findViewById(R.id.html_text);
                            htmlTextView.setVisibility(View.VISIBLE);
                            htmlTextView.setTextViewHTML(articleItem.getPageText());
                        }

                    }
                    else {
                        GC.monitorLog("Has Error!!!");
                        // Only server-reported errors produce a toast; a null response or a parse
                        // failure is just logged.
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                            return;
                        }
                    }
                }
            });
        }
    }

    /**
     * Background fetch of related articles; each parsed item becomes a row appended under the
     * article in onPostExecute.
     */
    class LoadRelatedArticle extends AsyncTask<String, String, Boolean> {

        private int errorCode = -1;
        private String errorString = "";

        ArrayList<ArticleItem> relatedItems;
        private int thumbArticlesImageDimensionX = 0, thumbArticlesImageDimensionY = 0;
        /**
         * Height-to-width ratio applied to every thumbnail; it comes from the same
         * "dimension"/"normal" entry that LoadArticle reads, and it stays 1 when that entry is
         * absent.
         */
        private float thumbArticlesImageDependency = 1;

        /**
         * Before starting background thread
         * Show Progress View
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.startAnimation();
        }
        /**
         * getting related articles from url
         */
        protected Boolean doInBackground(String... args) {
            String baseUrl = args[0];
            String params = args[1];

            // The second argument is the raw uniqueId, appended directly to the related-articles
            // base URL.
            String url = GC.makeFullAddress(baseUrl + params, "", getApplicationContext());
            GC.monitorLog(url);

            JSONObject json = new WebRequest().makeWebServiceCall(getApplicationContext(), url, "GET");

            try {
                if(json == null) {
                    return false;
                }
                else {
                    try {
                        // Same exception-based check as LoadArticle: error_code present means
                        // failure; absent means parse the list.
                        errorCode = json.getInt("error_code");
                        errorString = json.getString("error");
                        return false;
                    } catch (Exception e) {

                        try {   //The image dimension data is read once from the response.
                            if (thumbArticlesImageDimensionX == 0) {
                                JSONObject thumbImageDimension = json.getJSONObject("dimension").getJSONObject("normal");
                                thumbArticlesImageDimensionX = thumbImageDimension.getInt("x");
                                thumbArticlesImageDimensionY = thumbImageDimension.getInt("y");
                                if (thumbArticlesImageDimensionX > 0) {
                                    thumbArticlesImageDependency = (float) thumbArticlesImageDimensionY / (float) thumbArticlesImageDimensionX;
                                }
                                else {
                                    thumbArticlesImageDependency = 1;
                                }
                            }

                        }
                        catch (Exception e2) {

                        }
                    }
                    JSONArray jsonData = json.getJSONArray("items");
                    // A missing field in any item throws and returns false, so a partly filled
                    // list is never shown.
                    relatedItems = new ArrayList<>();

                    for (int c = 0; c < jsonData.length(); c++) {
                        JSONObject object = jsonData.getJSONObject(c);

                        ArticleItem articleItem = new ArticleItem();
                        articleItem.setId(object.getString("id"));
                        articleItem.setTitle(object.getString("title"));
                        articleItem.setThumb(object.getString("thumb"));
                        articleItem.setDate(object.getString("date"));
                        articleItem.setHit(object.getString("hit"));

                        relatedItems.add(articleItem);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
        /**
         * After completing background task
         * Show related articles or the error
         **/
        @Override
        protected void onPostExecute(final Boolean success) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (success) {

                        LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);

                        // The heading is built in code: R.string.related_articles text, 15dp top
                        // padding converted through GC.dpToPx, primary color, 14sp.
                        TypefacedTextView titleRelatedBox = new TypefacedTextView(Article.this);
                        titleRelatedBox.setText(getString(R.string.related_articles));
                        titleRelatedBox.setPadding(0, GC.dpToPx(15), 0, 0);
                        titleRelatedBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                        titleRelatedBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                        dynamicLayout.addView(titleRelatedBox);

                        LayoutInflater inflator = LayoutInflater.from(Article.this);

                        // Rows are added after the heading in response order, each inflated from
                        // articles_items.
                        for (int c = 0; c < relatedItems.size(); c++) {
                            final ArticleItem relatedItem = relatedItems.get(c);

                            View articlesItemXML = inflator.inflate(R.layout.articles_items, null);

                            final ImageView thumbImage = (ImageView) articlesItemXML.findViewById(R.id.thumb_image);
                            final ImageView placeHolder = (ImageView) articlesItemXML.findViewById(R.id.place_holder);

                            // The thumb value is used as a full URL, unlike the main image, which
                            // is built from image_url. The placeholder is hidden only when the
                            // load succeeds.
                            if (!relatedItem.getThumb().isEmpty()) {
                                Picasso.with(Article.this).load(relatedItem.getThumb()).into(thumbImage, new com.squareup.picasso.Callback() {
                                    @Override public void onSuccess() {
                                        placeHolder.setVisibility(View.GONE);
                                        RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
                                        // Same sizing as the main image: the thumbnail's laid-out
                                        // width times the ratio gives its height.
                                        imageViewParams.height = Math.round(thumbImage.getWidth() * thumbArticlesImageDependency);
                                        thumbImage.setLayoutParams(imageViewParams);
                                    }

                                    @Override
                                    public void onError() { }
                                });
                            }

                            TypefacedTextView title = (TypefacedTextView) articlesItemXML.findViewById(R.id.title);
                            // Titles are shown on three lines, and the subtitle view is hidden
                            // because related items carry no subtitle.
                            title.setLines(3);
                            title.setText(relatedItem.getTitle());

                            TypefacedTextView date = (TypefacedTextView) articlesItemXML.findViewById(R.id.date);
                            date.setText(GC.numberToDate(relatedItem.getDate(), Article.this, 0));
                            date.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_today_black_24dp, 0);
                            date.setCompoundDrawablePadding(3);

                            TypefacedTextView subtitle = (TypefacedTextView) articlesItemXML.findViewById(R.id.subtitle);
                            subtitle.setVisibility(View.GONE);

                            articlesItemXML.setPadding(0, GC.dpToPx(5), 0, 0);

                            // Tapping a row opens a new Article for that item's id and title on
                            // top of this one.
                            articlesItemXML.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    GC.monitorLog("Articles Item Clicks: " + uniqueId);
                                    Intent articleIntent = new Intent(Article.this, Article.class);
                                    articleIntent.putExtra("uniqueId", relatedItem.getId());
                                    articleIntent.putExtra("title", relatedItem.getTitle());
                                    startActivity(articleIntent);
                                }
                            });

                            dynamicLayout.addView(articlesItemXML);
                        }
                    }
                    else {
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                            return;
                        }
                    }
                }
            });
        }
    }

    /**
     * Dispatches clicks by view id; other ids are ignored.
     */
    public void manageClicks(View itemClicked) {
        switch (itemClicked.getId()) {
            case R.id.back_button:
                // With backToHome set, SplashActivity is started first; in both cases this screen
                // then finishes.
                if (backToHome) {

                    Intent splashIntent = new Intent(Article.this, SplashActivity.class);
                    startActivity(splashIntent);
                }
                finish();
                break;
            case R.id.comment_button:
                Intent commentIntent = new Intent(Article.this, Comment.class);
                // Sends the title from the launching Intent under "itemTitle", not the title the
                // server returned.
                commentIntent.putExtra("uniqueId", uniqueId);
                commentIntent.putExtra("itemTitle", title);
                startActivity(commentIntent);
                break;
        }
    }

    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode, String title, String brandId, String task, String entry) {
        // Passes every field unchanged to GC.gotoPageByInfo, with this activity as the context.
        GC.gotoPageByInfo(this, linkUrl, linkType, pageId, postId, moduleCode, title, brandId, task, entry);
    }
}
