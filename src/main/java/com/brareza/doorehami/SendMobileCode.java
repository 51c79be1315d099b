/*
 * Checks the four-digit code texted to a mobile number and returns the signed-in user's key and
 * display name to the caller. The number and an opaque "extra" value arrive in the starting
 * intent. Typing the fourth digit launches SendMobileDigitCode, while the resend button launches
 * GetMobileCode, whose outcome comes back through getMobileCode. The two task fields double as
 * busy flags: each is non-null only while its request runs, and neither path starts while the
 * other is busy. On success the result intent carries "privateKey", "userNickName" and the
 * original "extra".
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetMobileCode;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.SiteUserItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMobileCode extends AppCompatActivity implements GetMobileCode.GetCodeI {

    /**
     * userCode holds the latest text of the code field; extraIntent is copied unchanged into every
     * success result.
     */
    String userMobile, signInMobileUrl, userCode, extraIntent;
    EditText codeTxt;
    CircularProgressView progressView;
    /**
     * Request code matched in onActivityResult; only a RESULT_OK reply under this code is
     * forwarded.
     */
    private static int REQ_CODE_LOGIN = 1;
    SendMobileDigitCode mSendCodeAsyncTask = null;
    private DBHelper localDB = null;
    GetMobileCode mGetCodeAsyncTask = null;

    /**
     * Number of digits still missing before a check can start, shown in rest_chars_txt.
     */
    int numRestCharacter = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mobile_code);

        codeTxt = (EditText) findViewById(R.id.code_edt);
        signInMobileUrl = getString(R.string.signin_mobile_number_url);
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        Intent inputIntent = getIntent();
        userMobile = inputIntent.getStringExtra("user_mobile");
        extraIntent = inputIntent.getStringExtra("extra");

        TypefacedTextView description = (TypefacedTextView) findViewById(R.id.code_description_txt);
        description.setText(GC.toPersianNumber(description.getText().toString() + " " + userMobile + " " + getString(R.string.sent)));

        final TypefacedTextView restCharsTxt = (TypefacedTextView) findViewById(R.id.rest_chars_txt);
        restCharsTxt.setText(GC.toPersianNumber(String.valueOf(numRestCharacter)) + " " + getString(R.string.rest_chars));

        codeTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                userCode = editable.toString();
                // Only exactly four characters trigger a check. Shorter text updates the counter,
                // e.g. one digit gives 4 - 1 = 3; longer text also lands in the else branch, so
                // five characters show -1 and send nothing.
                if (userCode.length() == 4) {
                    // The code is not sent while a resend request or an earlier code check is
                    // still running.
                    if (mGetCodeAsyncTask == null && mSendCodeAsyncTask == null) { if (codeTxt.getText().length() > 0) {
                            mSendCodeAsyncTask = new SendMobileDigitCode();
                            mSendCodeAsyncTask.execute(signInMobileUrl, userMobile, userCode);
                        } else {
                            GC.makeToast(getApplicationContext(), getString(R.string.please_enter_code));
                        }
                    } else {
                        // Reached when either task is still running; the typed code is not queued,
                        // so the field must be edited again once that task finishes.
                        GC.makeToast(getApplicationContext(), getString(R.string.please_wait));
                    }
                } else {
                    numRestCharacter = 4 - userCode.length();
                    restCharsTxt.setText(GC.toPersianNumber(String.valueOf(numRestCharacter)) + " " + getString(R.string.rest_chars));
                }
            }
        });


    }

    /**
     * Passes a login result straight through: it copies the key and nickname from the returned
     * data, adds the extra this screen received, then closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_LOGIN && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("privateKey", data.getStringExtra("privateKey"));
            intent.putExtra("userNickName", data.getStringExtra("userNickName"));
            intent.putExtra("extra", extraIntent);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void getMobileCode(Boolean success, String errorString) {
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
        if (!success) {
            if (!errorString.isEmpty()) {
                GC.makeToast(getApplicationContext(), errorString);
            } else {
                GC.makeToast(getApplicationContext(), getString(R.string.connect_to_server_not_possible));
            }
        }
        mGetCodeAsyncTask = null;
    }

    public void manageClicks(View clickedItem) {

        switch (clickedItem.getId()) {

            case R.id.back_button:
                finish();
                break;


            case R.id.resend_code:

                // A resend is refused while a code check is in flight, keeping to the rule that
                // only one request runs at a time.
                if (mSendCodeAsyncTask != null) { GC.makeToast(getApplicationContext(), getString(R.string.please_wait));
                    break;
                }

                // An empty number shows a toast; a second resend tap while one is already running
                // is ignored without any message.
                if (userMobile.length() > 0) {
                    // call GET code asyn task
                    if (mGetCodeAsyncTask == null) {
                        // show progress
                        progressView.setVisibility(View.VISIBLE);
                        progressView.startAnimation();
                        // post to resend code

                        mGetCodeAsyncTask = new GetMobileCode(SendMobileCode.this);
                        mGetCodeAsyncTask.execute(signInMobileUrl, userMobile);
                    }
                } else {
                    GC.makeToast(getApplicationContext(), getString(R.string.please_enter_mobile_number));

                }


                break;

        }
    }

    /**
     * Sends the number and code in one GET. On success it keeps the private key and the parsed
     * user for onPostExecute, which runs on the UI thread after doInBackground.
     */
    class SendMobileDigitCode extends AsyncTask<String, Void, Boolean> {

        String receivedPrivateKey;
        private int errorCode = -1;
        /**
         * errorString stays empty unless the reply carries an "error" key; onPostExecute uses this
         * to choose between the server's text and a generic retry message.
         */
        private String errorString = "";
        SiteUserItem siteUser;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            String signInUrl = strings[0];
            String userMobile = strings[1];
            String userCode = strings[2];


            // The number and code are appended to the query exactly as typed.
            String fullAddress = GC.makeFullAddress(signInUrl + "?user_mobile=" + userMobile + "&user_code=" + userCode, "", getApplicationContext());
            // the full address carries the verification code, so only the base url is logged
            GC.monitorLog(signInUrl);

            WebRequest webreq = new WebRequest();

            // Making a request to url and getting response
            JSONObject jsonResult = webreq.makeWebServiceCall(getApplicationContext(), fullAddress, "GET");

            try {
                if (jsonResult == null) {
                    return false;
                }
                // A reply counts as a server error only when it has both "error" and "error_code".
                // A missing key throws, the empty catch swallows it and parsing goes on. If
                // "error" alone is present, errorString is still set, but success then depends
                // only on the fields below.
                try {
                    errorString = jsonResult.getString("error");
                    errorCode = jsonResult.getInt("error_code");

                    return false;
                } catch (Exception e) {

                }
                // Every field from here on is required; any missing key throws JSONException and
                // the whole check returns false.
                receivedPrivateKey = jsonResult.getString("private_key");

                JSONObject user = jsonResult.getJSONObject("user");
                siteUser = new SiteUserItem();
                siteUser.setId(user.getString("id"));
                siteUser.setUsername(user.getString("username"));
                siteUser.setUrl(user.getString("url"));
                siteUser.setRegdate(user.getString("regdate"));
                siteUser.setNickname(user.getString("nickname"));
                siteUser.setMobile(user.getString("mobile"));
                siteUser.setGender(user.getString("gender"));
                siteUser.setEmail(user.getString("email"));
                siteUser.setAvatar(user.getString("avatar"));
                siteUser.setAbout(user.getString("about"));
                GC.monitorLog("userObject: " + user.toString());

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
            if (aBoolean) {
                GC.signInDone(SendMobileCode.this, receivedPrivateKey, siteUser);
                Intent intent = new Intent();
                intent.putExtra("privateKey", receivedPrivateKey);
                // The display name falls back to the username when the nickname is null or empty,
                // e.g. nickname "" with username "user42" sends "user42".
                intent.putExtra("userNickName", (siteUser.getNickname() != null && !siteUser.getNickname().isEmpty() ? siteUser.getNickname() : siteUser.getUsername()));
                intent.putExtra("extra", extraIntent);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                if (!errorString.isEmpty()) {
                    GC.makeToast(getApplicationContext(), errorString);
                } else {
                    GC.makeToast(getApplicationContext(), getString(R.string.try_again));
                }

            }
            // Cleared last on both success and failure, so a new code can be sent after the field
            // is edited.
            mSendCodeAsyncTask = null;
        }
    }


}
