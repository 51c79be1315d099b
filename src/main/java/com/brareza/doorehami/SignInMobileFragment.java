/*
 * Runs a two-stage mobile sign-in inside LoginActivity. In stage 0 a number field is shown, and
 * SignInMobile asks the server to text a code; on success refreshForm swaps in the code field and
 * resend link, and thisFragmentStage becomes 1. SignInDigitMobile then sends the number and code,
 * and a valid reply yields a private key and user that go to GC.signInDone and
 * LoginActivity.returnToMainIntent. userMobile, captured in stage 0, is reused by both the resend
 * link and the code check.
 */
package com.brareza.doorehami;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedButton;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.SiteUserItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInMobileFragment extends Fragment {
    String signInMobileUrl, userMobile, userCode;
    TypefacedButton mobileRegisterBtn, digitRegisterBtn;
    AutoCompleteTextView mobileNumberTxt, fourDigitTxt;
    CircularProgressView progressView;
    /**
     * Application context taken in onCreate. The tasks use it for toasts, strings and requests
     * instead of the fragment's own getString, which throws once the fragment is detached.
     */
    Context context;
    private DBHelper localDB = null;
    TypefacedTextView resendCodeTxt;
    /**
     * 0 while the number is being entered, 1 once a code was sent; onCreateView reads it so a
     * rebuilt view reopens at the code stage.
     */
    int thisFragmentStage = 0;


    /**
     * Non-null only while a send-code request runs; the register button and the resend link share
     * it so just one request runs at a time.
     */
    SignInMobile mSignInAsyncTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signInMobileUrl = getString(R.string.signin_mobile_number_url);
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signin_mobile_fragment, container, false);
        progressView = (CircularProgressView) view.findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        mobileRegisterBtn = (TypefacedButton) view.findViewById(R.id.mobile_reg_btn);
        digitRegisterBtn = (TypefacedButton) view.findViewById(R.id.fourdigit_reg_btn);
        mobileNumberTxt = (AutoCompleteTextView) view.findViewById(R.id.mobile_number);
        mobileNumberTxt.setTypeface(((AppStarter) getActivity().getApplicationContext()).getLightFont());
        fourDigitTxt = (AutoCompleteTextView) view.findViewById(R.id.four_digit_code);
        fourDigitTxt.setTypeface(((AppStarter) getActivity().getApplicationContext()).getLightFont());

        resendCodeTxt = (TypefacedTextView) view.findViewById(R.id.resend_code);
        //Set the resend code text underline
        SpannableString content = new SpannableString(getString(R.string.resend_code));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        resendCodeTxt.setText(content);


        mobileRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Check if usermobile is exist
                if (mobileNumberTxt.getText().length() > 0) {
                    // The number is stored even when a request is already running; that tap is
                    // then ignored without a message, and the resend link later uses the newest
                    // number.
                    userMobile = mobileNumberTxt.getText().toString();
                    if (mSignInAsyncTask == null) {
                        //post the usermobile to create user an send a 4digit code for him
                        mSignInAsyncTask = new SignInMobile();

                        mSignInAsyncTask.execute(signInMobileUrl, userMobile);

                    }

                } else {
                    GC.makeToast(context, getString(R.string.please_enter_mobile_number));
                }
            }
        });

        digitRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fourDigitTxt.getText().length() > 0) {
                    userCode = fourDigitTxt.getText().toString();
                    // Disabling the button takes the place of a task field: it blocks a second
                    // check until onPostExecute re-enables it after a failure, and it stays
                    // disabled after a success.
                    digitRegisterBtn.setEnabled(false);
                    SignInDigitMobile signInTask = new SignInDigitMobile();
                    signInTask.execute(signInMobileUrl, userMobile, userCode);
                } else {
                    GC.makeToast(context, getString(R.string.please_enter_code));
                }
            }

        });

        resendCodeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resends to the number captured in stage 0; a tap while a request runs does
                // nothing.
                if (mSignInAsyncTask == null) {
                    //post the usermobile to create user an send a 4digit code for him
                    mSignInAsyncTask = new SignInMobile();
                    mSignInAsyncTask.execute(signInMobileUrl, userMobile);
                }

            }
        });

        // The view can be rebuilt while the fragment instance lives on, and a fresh inflate starts
        // from the layout's visibilities; reapplying refreshForm keeps the code stage.
        if (thisFragmentStage == 1) {
            refreshForm();
        }
        return view;
    }

    /**
     * Requests a code for the number. It succeeds only when the reply lacks the error pair and
     * carries an integer "sms_sent".
     */
    class SignInMobile extends AsyncTask<String, Void, Boolean> {

        private int errorCode = -1;
        private String errorString = "";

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

            String fullAddress = GC.makeFullAddress(signInUrl + "?user_mobile=" + GC.repairKeys(userMobile), "", context);
            GC.monitorLog(fullAddress);

            WebRequest webreq = new WebRequest();

            // Making a request to url and getting response
            JSONObject jsonResult = webreq.makeWebServiceCall(context.getApplicationContext(), fullAddress, "GET");

            try {
                if (jsonResult == null) {
                    return false;
                }
                // Only a reply holding both "error" and "error_code" counts as a server error;
                // with a partial pair the exception is swallowed and the sms_sent test decides.
                try {
                    errorString = jsonResult.getString("error");
                    errorCode = jsonResult.getInt("error_code");

                    return false;
                } catch (Exception e) {

                }

                // The value is ignored; getInt only proves that the key exists and reads as an
                // integer, and otherwise JSONException makes the result false.
                jsonResult.getInt("sms_sent");
                return true;


            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
            if (aBoolean) {
                // The form switch and the stage change happen only on success, so a failed request
                // leaves the number field up for another try.
                refreshForm();
                thisFragmentStage = 1;
            } else {
                if (!errorString.isEmpty()) {
                    GC.makeToast(context, errorString);
                } else {
                    GC.makeToast(context, context.getString(R.string.try_again));
                }
            }
            // Cleared on every outcome so that either trigger can start a new request.
            mSignInAsyncTask = null;
        }
    }

    /**
     * Checks the number and code in one GET. On success it keeps the key and a SiteUserItem filled
     * from ten string fields of "user", each of them required.
     */
    class SignInDigitMobile extends AsyncTask<String, Void, Boolean> {

        String receivedPrivateKey;
        private int errorCode = -1;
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


            String fullAddress = GC.makeFullAddress(signInUrl + "?user_mobile=" + GC.repairKeys(userMobile) + "&user_code=" + GC.repairKeys(userCode), "", context);
            // the full address carries the verification code, so only the base url is logged
            GC.monitorLog(signInUrl);

            WebRequest webreq = new WebRequest();

            // Making a request to url and getting response
            JSONObject jsonResult = webreq.makeWebServiceCall(context.getApplicationContext(), fullAddress, "GET");

            try {
                if (jsonResult == null) {
                    return false;
                }
                try {
                    errorString = jsonResult.getString("error");
                    errorCode = jsonResult.getInt("error_code");

                    return false;
                } catch (Exception e) {

                }
                // Any missing key from here on throws JSONException and yields false, even though
                // the error test above already passed.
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
            // The name passed on is the nickname, or the username when the nickname is null or
            // empty.
            if (aBoolean) {
                GC.signInDone(context, receivedPrivateKey, siteUser);
                // A fragment that left its activity while the check ran has no screen to return to.
                if (getActivity() != null) ((LoginActivity) getActivity()).returnToMainIntent(receivedPrivateKey, (siteUser.getNickname() != null && !siteUser.getNickname().isEmpty() ? siteUser.getNickname() : siteUser.getUsername()));

            } else {
                if (!errorString.isEmpty()) {
                    GC.makeToast(context, errorString);
                } else {
                    GC.makeToast(context, context.getString(R.string.try_again));
                }
                // Only a failure re-enables the button, so the code can be retyped and checked
                // again.
                digitRegisterBtn.setEnabled(true);
            }
        }
    }

    /**
     * Moves the form to the code stage by hiding the number entry and showing the code field, its
     * button and the resend link; nothing in this class hides them again.
     */
    private void refreshForm() {
        mobileRegisterBtn.setVisibility(View.GONE);
        digitRegisterBtn.setVisibility(View.VISIBLE);

        mobileNumberTxt.setVisibility(View.GONE);
        fourDigitTxt.setVisibility(View.VISIBLE);
        resendCodeTxt.setVisibility(View.VISIBLE);

    }


}
