/*
 * Lists the comments for one item, identified by "uniqueId", loading them page by page from a web
 * service and letting a signed-in user post new ones. onCreate reads the item id and title, builds
 * the list and starts LoadComments for the first page. The scroll listener starts later pages when
 * the last row comes into view. The floating button sends a user who is not signed in to a login
 * screen first and then opens SaveComment, whose returned message NewComment posts. Both tasks
 * parse JSON in the background, keep what they read in their own fields, and apply it to
 * commentsItem and the views in onPostExecute. loadingMore, lastScrollingPage and totalComment are
 * shared between the scroll listener and the tasks.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.CommentAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.CommentItem;
import com.brareza.doorehami.tools.JalaliCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends AppCompatActivity {
    /**
     * Set to true in LoadComments' background step and cleared at the end of its onPostExecute;
     * while it is true the scroll listener starts no new page.
     */
    boolean loadingMore = false;
    /**
     * Highest page number requested so far. It starts at 1 for the first request, which has no
     * page parameter, and steps back by one when a later page fails so that page can be asked for
     * again.
     */
    int lastScrollingPage = 1;
    RecyclerView commentRecyclerView;
    WrapContentLinearLayoutManager commentLayoutManager;
    CommentAdapter commentAdapter;
    ArrayList<CommentItem> commentsItem ;
    /**
     * Becomes true once any loaded page holds at least one item, and is never reset.
     */
    Boolean commentExist = false;
    /**
     * Holds the server's "total_count" from the latest load and grows by one for each comment
     * added locally; a posted comment is appended on screen only while this is below itemCount.
     */
    int totalComment = 0;
    int itemCount = 10;

    String commentUrl;
    private String uniqueId;
    private String itemTitle;
    TextView noComment;
    private static int REQ_CODE_LOGiN = 1;
    private static int REQ_CODE_SaveComment = 2;
    Boolean newCommentJsonError = false;
    String newCommentUrl;
    CircularProgressView progressView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);

        TextView textviewTitle = (TextView) v.findViewById(R.id.title);
        textviewTitle.setText(getTitle());
        actionBar.setCustomView(v);

        // The item id is appended straight onto these strings, and later pages add "&page=" and
        // the page number after it.
        commentUrl = getString(R.string.comment_url);
       newCommentUrl = getString(R.string.new_comment_url);

        Intent inputIntent = getIntent();
        uniqueId = inputIntent.getStringExtra("uniqueId");
        itemTitle = inputIntent.getStringExtra("itemTitle");
        TextView productName = (TextView)findViewById(R.id.productName);
        productName.setText(itemTitle);



       FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-in flag lives on the AppStarter application object, so it is shared by
                // every screen.
                if (!((AppStarter) getApplication()).signIn){
                    GC.monitorLog("You Dont Have Permision For Like or DisLike, Please SignIn. " + uniqueId);
                    // The "login_method" config picks LoginActivity when it is "normal_method" and
                    // RecieveMobileCode otherwise; both report back under REQ_CODE_LOGiN.
                    if (GC.getStringConfig(Comment.this, "global_config", "login_method").equalsIgnoreCase("normal_method")) {
                        Intent signIntent = new Intent(Comment.this, LoginActivity.class);
                        startActivityForResult(signIntent, REQ_CODE_LOGiN);

                    } else {
                        Intent signIntent = new Intent(Comment.this, RecieveMobileCode.class);
                        startActivityForResult(signIntent, REQ_CODE_LOGiN);

                    }

                }
                else {
                    GC.monitorLog("You Are SignIn.");
                    Intent saveComment = new Intent(Comment.this, SaveComment.class);
                    saveComment.putExtra("uniqueId", uniqueId);
                    startActivityForResult(saveComment,REQ_CODE_SaveComment);

                }
            }
        });



        GC.monitorLog(uniqueId);

        commentsItem = new ArrayList<CommentItem>();

        commentLayoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        commentRecyclerView = (RecyclerView)findViewById(R.id.commentRecycler);
        commentRecyclerView.setLayoutManager(commentLayoutManager);
        // The adapter wraps the same commentsItem list that LoadComments appends to, so its notify
        // calls are enough to show a new page.
        commentAdapter = new CommentAdapter(commentsItem,getApplication());
        commentRecyclerView.setAdapter(commentAdapter);

        commentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = commentLayoutManager.getChildCount();
                int totalItemCount = commentLayoutManager.getItemCount();
                int firstVisibleItemPosition = commentLayoutManager.findFirstVisibleItemPosition();

                if (!loadingMore ) {
                    // A page is requested only when the list is longer than the visible rows and
                    // the last item is on screen.
                    if ((visibleItemCount < totalItemCount) && ((firstVisibleItemPosition + visibleItemCount) == totalItemCount)) {
                        String pageUrl;


                        // Worked example with a page size of 10: ten items loaded gives
                        // newItemCount 20 and page 2, which is above 1, so page 2 is requested. A
                        // short page leaving 15 items gives 25 / 10 = 2, which is not above 2, so
                        // nothing more is requested.
                        int numberItemsPage = GC.getIntConfig(Comment.this,"global_config", "number_item_page");
                        int newItemCount = totalItemCount + numberItemsPage;
                        int page = newItemCount / numberItemsPage;
                        if (page > lastScrollingPage) {

                            // Raised before the request is sent, because loadingMore only turns
                            // true once the background step runs, and scroll events in between
                            // must not ask for the same page again.
                            lastScrollingPage =page;


                            pageUrl = commentUrl + uniqueId + "&page=" + page;
                            new LoadComments().execute(pageUrl);
                        }

                    }
                }


            }
        });

        noComment = (TextView)findViewById(R.id.noComment);

        totalComment = 0;

        // The first request carries no page parameter, and lastScrollingPage stays at 1 for it.
        new LoadComments().execute(commentUrl+uniqueId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
       if (requestCode == REQ_CODE_SaveComment){
           if (resultCode == RESULT_OK){

               String commentMessage = data.getStringExtra("commentMessage");
               // The arguments must follow this order: URL, message, item id, because
               // doInBackground reads them by index.
               new NewComment().execute(newCommentUrl, commentMessage, uniqueId);
           }
       }
        else if (requestCode == REQ_CODE_LOGiN) {
           // After a successful login the comment form opens straight away, so the user need not
           // tap the button again.
           if (resultCode == RESULT_OK) {
               Intent saveComment = new Intent(this, SaveComment.class);
               saveComment.putExtra("uniqueId", uniqueId);
               startActivityForResult(saveComment,REQ_CODE_SaveComment);
           }
       }
    }

    public void manageClicks(View clicked) {
        switch(clicked.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

    /**
     * Posts one comment in the background and, on success, appends it to the list on screen; the
     * returned value is the server's "comment_status", or 0 when it was never read.
     */
    class NewComment extends AsyncTask<String, String, Integer> {
        private int errorCode = -1;
        private String errorString = "";
        // the saved comment, added to commentsItem on the main thread
        private CommentItem postedComment;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... args) {
            String urlNewComment = args[0];
            String commentMessage = args[1];
            String uniqueId = args[2];

            int commentStatus = 0;

            // The request is sent as POST fields; the author name and email come from stored
            // sign-in preferences.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("save_comment", "1");
            params.put("comment_parent", "0");
            params.put("comment_module_code", "2102");
            params.put("comment_subject", "");
            params.put("comment_entry_id", uniqueId);
            String userName = GC.getStringPreference(Comment.this, "signInUser");
            params.put("comment_author", userName);
            params.put("comment_message", commentMessage);
            String userEmail = GC.getStringPreference(Comment.this, "signInEmail");
            params.put("comment_email", userEmail);



            String fullAddress = GC.makeFullAddress(urlNewComment, "", Comment.this);
            GC.monitorLog("New Comment:" + fullAddress);

            JSONObject response = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress, "POST", params);


            try {
                if (response != null) {
                    // An error is detected by probing. When both "error_code" and "error" exist
                    // they are kept and the catch block is skipped; when either is missing the
                    // lookup throws, and the catch block reads the response as a saved comment.
                    try {
                        errorCode = response.getInt("error_code");
                        errorString = response.getString("error");
                    }
                    catch (Exception e) {
                        if (errorCode == -1) {
                            commentStatus = response.getInt("comment_status");
                            // Only a nonzero status leads to an item being built and, later,
                            // shown.
                            if (commentStatus != 0) {
                                if (totalComment < itemCount) {
                                    // The item is built here with the nickname held on AppStarter
                                    // and zero counters, and it is handed to the main thread
                                    // through postedComment.
                                    postedComment = new CommentItem(response.getString("comment_id"), response.getString("entry_id"), ((AppStarter)getApplication()).userNickName, GC.numberToDate(response.getString("comment_date"),Comment.this,0), response.getString("comment_message"), "0", "0", "0", "0", true);
                                }
                            }
                        } else {
                            GC.monitorLog(errorCode + "");

                            if (errorCode == 2000) {
                                GC.monitorLog("Duplicate");
                            }
                        }
                    }
                } else {
                    // A null response and a JSON failure both mark the post as failed without any
                    // server error code.
                    newCommentJsonError = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                newCommentJsonError = true;
            }
            return commentStatus;
        }

        @Override
        protected void onPostExecute(final Integer commentStatus) {
            // onPostExecute already runs on the main thread, so runOnUiThread runs this block at
            // once.
            Comment.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!newCommentJsonError && errorCode == -1) {
                        if (commentStatus != 0) {
                            if (totalComment < itemCount) {

                                // The adapter is rebuilt, which would reset the scroll position,
                                // so the last visible position is saved first and scrolled back to
                                // afterwards.
                                int lastVisibleItemPosition = commentLayoutManager.findLastVisibleItemPosition();
                                commentsItem.add(postedComment);
                                commentAdapter = new CommentAdapter(commentsItem, getApplication());
                                commentRecyclerView.setVisibility(View.VISIBLE);
                                commentRecyclerView.setAdapter(commentAdapter);
                                commentLayoutManager.scrollToPosition(lastVisibleItemPosition);
                                noComment.setVisibility(View.GONE);
                                totalComment++;
                            }
                        }
                        // The saved message is shown even when the status is 0 or the comment was
                        // not appended.
                        GC.makeToast(getApplicationContext(), getResources().getString(R.string.comment_saved));

                    } else {
                        // A server error shows its own text; with no error code the failure came
                        // from the network or parsing and a generic message is shown.
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                        } else {
                            GC.makeToast(getApplicationContext(), getResources().getString(R.string.internet_fail));
                        }
                    }
                    // The flag belongs to the activity, so it is cleared for the next post.
                    newCommentJsonError = false;



                }

            });
        }
    }


    /**
     * Fetches one page of comments. On success it appends the page to the list on screen; on
     * failure of the first page it shows an empty state, a server message, or the NoInternet
     * screen.
     */
    class LoadComments extends AsyncTask<String, String, Boolean> {
         private int errorCode = -1;
        private String errorString = "";
        // comments read in the background, added to commentsItem on the main thread
        private ArrayList<CommentItem> loadedItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is started for every page, not only the first.
            progressView.startAnimation();


        }

        @Override
        protected Boolean doInBackground(String... args) {
            String commentUrl = args[0];


            loadingMore = true;

            String fullAddress = GC.makeFullAddress(commentUrl, "", getApplicationContext());
            GC.monitorLog(fullAddress);
            JSONObject response = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress, "GET");


            try {
                if (response != null) {
                    try {
                        errorCode = response.getInt("error_code");
                        errorString =  response.getString("error");

                        // Same probe as in NewComment: when both error fields exist, the page is
                        // treated as failed and keeps the server's code and text.
                        return false;
                    }
                    catch (Exception e) {
                        // no error in the response: read the comment list below
                    }


                    // Each page overwrites totalComment with the server's total.
                    totalComment = response.getInt("total_count");
                    JSONArray commentsJson = response.getJSONArray("items");

                    if (commentsJson.length() > 0) {
                        commentExist = true;
                    }
                    for(int i=0;i<commentsJson.length();i++){
                        JSONObject commentJson = commentsJson.getJSONObject(i);
                        long commentDate = Long.parseLong(commentJson.getString("date"));
                        // "date" is in seconds. The AppStarter time zone, in hours, is subtracted
                        // as seconds before conversion to milliseconds; for example, 3.5 hours
                        // removes 12600 seconds.
                        Date date = new Date((commentDate - (int)(((AppStarter)getApplication()).timeZone*3600.0))*1000L); // *1000 is to convert seconds to milliseconds
                        Calendar cal = Calendar.getInstance(); // creates calendar
                        cal.setTime(date); // sets calendar time/date
                        // The month is passed as Calendar's zero-based value.
                        JalaliCalendar.YearMonthDate gregorianDate = new JalaliCalendar.YearMonthDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
                        // Hour and minute are written without zero padding, so 9:05 appears as
                        // 9:5.
                        String commentDateStr = JalaliCalendar.gregorianToJalali(gregorianDate).toString()+ ", " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
                        CommentItem comment = new CommentItem(commentJson.getString("id"),commentJson.getString("entry_id"),  commentJson.getString("author"), GC.toPersianNumber(commentDateStr), commentJson.getString("message"), commentJson.getString("like"), commentJson.getString("deslike"), commentJson.getString("childs"), "0", true);
                        // Items are collected apart from commentsItem so the adapter's list
                        // changes only on the main thread.
                        loadedItems.add(comment);

                    }

                } else {
                    return false;
                }



            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
            Comment.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        // The whole page is appended before the adapter is told to refresh.
                        commentsItem.addAll(loadedItems);
                        commentAdapter.notifyItemInserted(commentsItem.size() - 1);
                        commentAdapter.notifyDataSetChanged();
                        // The empty message appears only if no page has ever returned an item.
                        if (!commentExist) {

                                commentRecyclerView.setVisibility(View.INVISIBLE);
                                noComment.setVisibility(View.VISIBLE);

                        }
                    } else {
                        // Failures are reported only for the first page; a later page that fails
                        // is dropped without a message.
                        if (lastScrollingPage == 1) {

                            // Error code 2003 on the first page is shown the same way as an empty
                            // list.
                            if (errorCode == 2003 ) {
                               commentRecyclerView.setVisibility(View.INVISIBLE);
                                noComment.setVisibility(View.VISIBLE);
                            } else if (errorCode != -1){
                                GC.makeToast(getApplicationContext(), errorString);

                            } else {
                                // NoInternet receives the same "uniqueId" and "itemTitle" that
                                // onCreate reads, and this screen closes.
                                Intent internetDisconnectIntent = new Intent(Comment.this, NoInternet.class);
                                internetDisconnectIntent.putExtra("whichActivity", "Comment");
                                internetDisconnectIntent.putExtra("uniqueId", uniqueId);
                                internetDisconnectIntent.putExtra("itemTitle", itemTitle);
                                startActivity(internetDisconnectIntent);
                                finish();
                            }

                        }
                        // Rolling the page back lets the next scroll to the end request it again.
                        if (lastScrollingPage > 1)
                            lastScrollingPage--;
                    }
                    // Cleared on every outcome, so scrolling can start another load.
                    loadingMore = false;

                }

            });
        }
    }
}
