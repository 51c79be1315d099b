/*
 * Shows a paged list of articles in a RecyclerView. The first request starts in onCreate, and
 * further pages are requested when a downward scroll brings the last item into view. Each result
 * arrives through getArticlesList, which appends to articleItems, the list the adapter was built
 * on. loadingMore and lastScrollingPage make sure there is only one pending page request and that
 * no page is requested twice. firstLoadingArticles decides whether a failure leads to the
 * NoInternet screen or to a toast.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.ArticlesAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.LoadArticlesClass;
import com.brareza.doorehami.customviews.ScrollingLinearLayoutManager;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.ArticleItem;

import java.util.ArrayList;
import java.util.HashMap;

public class Articles extends AppCompatActivity implements LoadArticlesClass.GetArticles {

    CircularProgressView progressView;

    RecyclerView articlesRV;
    ScrollingLinearLayoutManager linearLayoutManager;
    /**
     * Set when a scroll starts a page request and cleared at the end of getArticlesList; while
     * set, further scroll triggers are ignored.
     */
    boolean loadingMore = false;
    /**
     * Stays true until a response succeeds, so only failures before any content has loaded go to
     * the NoInternet screen.
     */
    boolean firstLoadingArticles = true;
    /**
     * Highest page requested so far. It starts at 1, so the first scroll-triggered request is page
     * 2 or later.
     */
    int lastScrollingPage = 1;

    ArticlesAdapter articleAdapter;
    /**
     * The same list instance is passed to the adapter and filled in place, so replacing this
     * reference would disconnect the adapter.
     */
    ArrayList<ArticleItem> articleItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.articles);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getString(R.string.articles));

        actionBar.setCustomView(v);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        articleItems = new ArrayList<>();

        articlesRV = (RecyclerView) findViewById(R.id.article_rv);
        final String articlesJsonUrl = getString(R.string.contents_page);

        linearLayoutManager = new ScrollingLinearLayoutManager(this,LinearLayoutManager.VERTICAL,false, 1250);
        articlesRV.setLayoutManager(linearLayoutManager);

        articleAdapter = new ArticlesAdapter(articleItems, this, "vertical", "wide");
        articlesRV.setAdapter(articleAdapter);

        progressView.startAnimation();

        // The first request carries no page parameter.
        new LoadArticlesClass(this, "0", this, "vertical", null).execute(articlesJsonUrl);

        articlesRV.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();

                    // Loads more only if the list is longer than what is on screen and the last
                    // item is visible: first visible position + visible count == total.
                    if (!loadingMore && visibleItemCount < totalItemCount) {
                        if ((firstVisibleItemPosition + visibleItemCount) == totalItemCount) {

                            loadingMore = true;

                            int numberItemsPage = GC.getIntConfig(Articles.this, "global_config", "number_item_page");

                            // Example: 20 items loaded and 10 per page give 30 / 10 = page 3.
                            int newItemCount = totalItemCount + numberItemsPage;
                            int page = newItemCount / numberItemsPage;

                            // Only a page higher than any requested before is fetched, so repeated
                            // scroll events at the bottom do not re-request it.
                            if (page > lastScrollingPage) {
                                lastScrollingPage = page;
                                callLoadArticles(articlesJsonUrl, page);
                            }
                        }
                    }
                }
            }
        });

    }

    private void callLoadArticles(String articlesUrl, int page) {
        // The page number is appended as "&page=N" to the same base URL used for the first load.
        new LoadArticlesClass(Articles.this, "-1", Articles.this, "vertical", null).execute(articlesUrl + "&page=" + page);
    }

    @Override
    public void getArticlesList(int errorCode, String errorString, boolean internalError, boolean jsonIsNull, int whichThread, ArrayList<ArticleItem> _articleItems, HashMap<String, String> homeItem) {
        progressView.stopAnimation();
        progressView.setVisibility(View.GONE);

        // On success, the new items are appended to the adapter's list. The nothing_text message
        // is shown only when the whole list, not just this batch, is empty.
        if (!internalError && !jsonIsNull) {
            GC.monitorLog("phase 4");
            firstLoadingArticles = false;
            for (int c=0; c < _articleItems.size(); c++) {
                articleItems.add(_articleItems.get(c));
            }
            if (articleItems.size() > 0) {
                GC.monitorLog("phase 5, articleItems.size(): " + articleItems.size());
                articleAdapter.notifyItemInserted(articleItems.size() - 1);
                articleAdapter.notifyDataSetChanged();
            }
            else {
                TypefacedTextView nothingText = (TypefacedTextView) findViewById(R.id.nothing_text);
                nothingText.setVisibility(View.VISIBLE);
            }

        }
        else {
            // Rolls the page counter back after a failure, so the next scroll to the bottom asks
            // for the same page again. Example: page 3 fails, so the counter goes back to 2, and
            // 20 items with 10 per page give page 3 again.
            if (lastScrollingPage > 1) {
                lastScrollingPage--;
            }
            // A server error message takes priority. Otherwise, a failure before any success
            // replaces this screen with NoInternet, and a later failure shows a generic toast.
            if (errorCode != -1) {

                GC.makeToast(this, errorString);
            }
            else
            if (firstLoadingArticles) {
                Intent internetDisconnectIntent = new Intent(this, NoInternet.class);
                internetDisconnectIntent.putExtra("whichActivity", "Articles");
                startActivity(internetDisconnectIntent);
                finish();
            }
            else {
                GC.makeToast(this, getString(R.string.error_in_loading));
            }
        }
        // Cleared on every path, so scrolling can trigger the next request.
        loadingMore = false;
    }

    public void manageClicks(View itemClicked) {
        // Only the back button is handled; it closes this screen.
        switch (itemClicked.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

}
