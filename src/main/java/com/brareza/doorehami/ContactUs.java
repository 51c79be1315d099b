/*
 * Lets the user send a suggestion to the site's new-comment service and then closes the screen.
 * onCreate fills in the name from AppStarter and the email saved by an earlier successful send,
 * and shows the site info image if there is one. The send button starts a Suggest task in the
 * background. Suggest posts the form and reports back on the UI thread, where it shows a toast,
 * saves the email, clears the sendSuggestTask guard and finishes the activity.
 */
package com.brareza.doorehami;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedEditText;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class ContactUs extends AppCompatActivity {

    TypefacedEditText email_edt;
    TypefacedEditText userName_edt;
    TypefacedEditText suggestMessage_edt;
    CircularProgressView progressView;

    /**
     * Holds the send in flight, or null when none is running; it is set in manageClicks and
     * cleared in onPostExecute.
     */
    Suggest sendSuggestTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        //Appbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.appbar_title, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getString(R.string.contact_us));

        actionBar.setCustomView(v);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        userName_edt = (TypefacedEditText) findViewById(R.id.user_name);
        // The name field is prefilled with the nickname held by the AppStarter application object.
        userName_edt.setText(((AppStarter) getApplication()).userNickName);
        email_edt = (TypefacedEditText) findViewById(R.id.email);
        suggestMessage_edt = (TypefacedEditText) findViewById(R.id.suggest_message);

        // onPostExecute saves "user_email" after a successful send, so a later visit starts with
        // that address filled in.
        String userEmail = GC.getStringPreference(ContactUs.this, "user_email");
        if (userEmail != null && !userEmail.isEmpty()) {
            email_edt.setText(userEmail);
        }


        ImageView siteInfoImg = (ImageView) findViewById(R.id.site_info_img);

        // The image is shown only when AppStarter has a non-empty siteInfoImageUrl; Picasso loads
        // it into the view.
        if (!((AppStarter) getApplicationContext()).siteInfoImageUrl.isEmpty()) {
            siteInfoImg.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(((AppStarter) getApplicationContext()).siteInfoImageUrl)
                    .into(siteInfoImg);
        }

    }

    public void manageClicks(View btnClicked) {
        switch (btnClicked.getId()) {
            case (R.id.back_button):
                finish();
                break;
            case (R.id.register_suggest):
                String suggestMessage = suggestMessage_edt.getText().toString();
                // Only a zero-length message is refused; a message of spaces alone is sent,
                // because the message is never trimmed.
                if (suggestMessage.isEmpty()){
                    GC.makeToast(ContactUs.this, getString(R.string.please_message_fill));
                    break;
                }
                // Taps made while a send is still running are ignored, so one form cannot be
                // posted twice.
                if (sendSuggestTask == null) {
                    progressView.startAnimation();
                    progressView.setVisibility(View.VISIBLE);

                    String newCommentUrl = getString(R.string.new_comment_url);
                    String commentAuthor = userName_edt.getText().toString();
                    String commentEmail = email_edt.getText().toString();
                    sendSuggestTask = new Suggest();
                    // doInBackground reads the arguments by position, so the order must stay: url,
                    // message, author, email.
                    sendSuggestTask.execute(new String[]{newCommentUrl,suggestMessage,commentAuthor,commentEmail});
                }
                break;
        }
    }

    class Suggest extends AsyncTask<String, String, Boolean> {
        /**
         * -1 means the server sent no error, which lets onPostExecute tell a server rejection from
         * a failed connection.
         */
        private int errorCode = -1;
        private String errorString = "";
        /**
         * The trimmed email is kept here so that onPostExecute can save it after a successful
         * send.
         */
        private String userEmail = "";

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... args) {

            String urlNewComment = args[0];
            String commentMessage = args[1];
            String commentAuthor = args[2].trim();
            String commentEmail = args[3].trim();

            userEmail = commentEmail;

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("save_comment", "1");
            params.put("comment_parent", "0");
            params.put("comment_module_code", "2104");
            params.put("comment_subject", getString(R.string.suggestion_for_better));
            params.put("comment_entry_id", "0");

            String extraInfo = "";
            // When the config flag is set, device details go at the end of the message, for
            // example "\n\nPhone Model: X, App Version: Y, user not login" for a user who is not
            // signed in.
            if (GC.getBoolConfig(ContactUs.this, "global_config", "send_extrainfo_on_comment")) {
                extraInfo = "\n\nPhone Model: "
                        +((AppStarter) getApplication()).phoneModel
                        +", App Version: "
                        +((AppStarter) getApplication()).appVersion
                        +(((AppStarter) getApplicationContext()).signIn ? "" : ", user not login");
            }
            params.put("comment_message", commentMessage + extraInfo);
            // Author and email are checked after trimming, so blank fields are left out of the
            // request entirely.
            if (!commentAuthor.isEmpty()) {
                params.put("comment_author", commentAuthor);
            }
            if (!commentEmail.isEmpty()) {
                params.put("comment_email", commentEmail);
            }

            String fullAddress = GC.makeFullAddress(urlNewComment, "", ContactUs.this);
            GC.monitorLog(fullAddress);

            WebRequest webreq = new WebRequest();
            JSONObject jsonObject = webreq.makeWebServiceCall(getApplicationContext(), fullAddress, "POST", params);
            // A null reply leaves errorCode at -1, which onPostExecute reports as an internet
            // failure.
            if (jsonObject == null) {

                return false;
            }

            // Only a reply with both "error_code" and "error" is a failure. If either key is
            // missing, an exception skips the early return and the send counts as a success.
            try {//if error occurs
                errorCode = jsonObject.getInt("error_code");
                errorString = jsonObject.getString("error");
                return false;
            } catch (Exception ignore) {
            }

            return true;
        }

        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A successful send also sets "user_suggest_about_app", and it saves the email
                    // only when one was given.
                    if (success) {
                        GC.makeToast(getApplicationContext(), getResources().getString(R.string.comment_saved));
                        GC.setBooleanPreference(ContactUs.this,"user_suggest_about_app",true);
                        if (!userEmail.isEmpty()) {
                            GC.setStringPreference(ContactUs.this, "user_email", userEmail);
                        }

                    } else {
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                        } else {
                            GC.makeToast(getApplicationContext(), getResources().getString(R.string.internet_fail));
                        }
                    }

                    // The guard is cleared and the screen closes whether the send succeeded or
                    // failed.
                    sendSuggestTask = null;
                    finish();
                }
            });

        }
    }
}
