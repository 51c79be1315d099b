/*
 * Shows one page of the site as HTML text, chosen by the extras of the starting intent. A pageUrl
 * on the site, outside its static folder, is first resolved by GetPageInfo. Otherwise a pageId is
 * fetched directly by GetHtmlPage, and anything else is handed to GC.gotoWebAddress. GetPageInfo
 * reports to getPageInfoFinished, which fetches the page by id or routes the link elsewhere.
 * GetHtmlPage reports to getPageFinish, which shows the HTML. Both failure paths call
 * gotoInternetError, which passes the intent values on to NoInternet so the page can be opened
 * again.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetHtmlPage;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.customviews.TypefacedTextView;

public class HtmlPagesShow extends AppCompatActivity implements GetPageInfo.GetInfo, GetHtmlPage.GetId {

    /**
     * Taken from the intent and passed on to NoInternet as "whichActivity".
     */
    String whichHtmlPage = "";
    String pageTitle = "";
    String pageUrl = "";
    String pageId = "";
    TypefacedTextView html;
    CircularProgressView getProgress;
    /**
     * When the intent sets this, the back button starts SplashActivity before closing.
     */
    boolean backToHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_pages);

        //Appbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent inputIntent = getIntent();
        backToHome = inputIntent.getBooleanExtra("backToHome",false);
        //whichHtmlPage => what got id and url of page
        whichHtmlPage = inputIntent.getStringExtra("whichHtmlPage");
        pageTitle = inputIntent.getStringExtra("pageTitle");
        pageUrl = inputIntent.getStringExtra("pageUrl");
        pageId = inputIntent.getStringExtra("pageId");

        setAppBarTitle(pageTitle);

        getProgress = (CircularProgressView) findViewById(R.id.get_progress);
        getProgress.setVisibility(View.VISIBLE);
        getProgress.startAnimation();

        html = (TypefacedTextView) findViewById(R.id.html);

        // A site URL takes priority over pageId. URLs under the static folder are excluded even
        // though they start with the site address.
        if (pageUrl != null
                && pageUrl.startsWith(getString(R.string.site_address))
                && !pageUrl.startsWith(getString(R.string.site_static_folder))) {
            new GetPageInfo(HtmlPagesShow.this).execute(pageUrl, "");
        } else if (pageId != null) {
            new GetHtmlPage(HtmlPagesShow.this, getApplicationContext())
                    .execute(getString(R.string.siteApiUrl) + getString(R.string.html_pages), pageId);
        } else {
            // Reached when pageId is null and pageUrl is not a site page.
            GC.gotoWebAddress(pageUrl, HtmlPagesShow.this);
        }
    }

    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode, String title, String brandId, String task, String entry) {
        // Only "page" links with a non-empty id are loaded here; other links tapped in the page are
        // routed by GC, and a pageUrl that is no page opens the no-internet screen.
        if ((!pageId.isEmpty()) && linkType.equalsIgnoreCase("page")) {
            //load the html page by its id
            GC.monitorLog("Page Id: " + pageId);
            // This pageId is the callback's own parameter, which hides the field. The field keeps
            // the id from the intent, and gotoInternetError sends that one.
            new GetHtmlPage(HtmlPagesShow.this, getApplicationContext())
                    .execute(getString(R.string.siteApiUrl) + getString(R.string.html_pages), pageId);
        } else if (!linkUrl.equals(pageUrl)) {
            // A resolved link that differs from the page's own URL points to some other target and
            // is passed to GC to open.
            GC.gotoPageByInfo(this, linkUrl, linkType, pageId, postId, moduleCode, title, brandId, task, entry);
        } else {
            //no connection, go to no connection page
            gotoInternetError();
        }
    }

    @Override
    public void getPageFinish(String _pageTitle, String _pageText, String _showCommentForm) {
        getProgress.stopAnimation();
        getProgress.setVisibility(View.GONE);

        // Empty page text counts as a failed load.
        if (!_pageText.isEmpty()) {
            html.setTextViewHTML(_pageText);
            // The title from the reply is used only when the intent gave none.
            if (pageTitle == null || pageTitle.isEmpty()) {
                setAppBarTitle(_pageTitle);
            }
        } else {
            //no connection, go to no connection page
            gotoInternetError();
        }
    }

    public void manageClicks(View viewClicked) {
        switch (viewClicked.getId()) {
            case (R.id.back_button):
                // SplashActivity is started before finish so that leaving this page goes back to
                // the app's start.
                if (backToHome) {
                    Intent splashIntent = new Intent(HtmlPagesShow.this, SplashActivity.class);
                    startActivity(splashIntent);
                }
                finish();
                break;
        }
    }

    /**
     * Opens NoInternet with the four intent values, so it can reopen the same page, and closes
     * this screen.
     */
    private void gotoInternetError() {
        //no connection, go to no connection page
        Intent InternetDisconnectIntent =
                new Intent(HtmlPagesShow.this, NoInternet.class);
        InternetDisconnectIntent.putExtra("whichActivity", whichHtmlPage);
        InternetDisconnectIntent.putExtra("pageId", pageId);
        InternetDisconnectIntent.putExtra("pageTitle", pageTitle);
        InternetDisconnectIntent.putExtra("pageUrl", pageUrl);
        startActivity(InternetDisconnectIntent);
        finish();
    }

    /**
     * Inflates a new appbar_title view each time and replaces the custom view. onCreate calls it
     * with the intent's title, which may be null, and getPageFinish may call it again.
     */
    private void setAppBarTitle(String _pageTitle) {
        ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflater = LayoutInflater.from(HtmlPagesShow.this);
        View v = inflater.inflate(R.layout.appbar_title, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(_pageTitle);

        actionBar.setCustomView(v);
    }
}
