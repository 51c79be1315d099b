/*
 * Lets a user view and edit their profile. onCreate styles the form and starts GetUserInfo;
 * getUserInfoFinished fills the fields, the gender radios and any missing sign-in preferences.
 * Saving runs attemptRegisterProfile, which validates name, mobile and email in that order and, if
 * they pass, starts SetUserInfo to POST the values to the same user info URL. On success the
 * returned user is written to the ah_firebase preferences and the local database, and the screen
 * closes; on failure a toast shows the server's error or a generic message. mSetUserInfo is
 * non-null only while a save runs.
 */
package com.brareza.doorehami;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetUserInfo;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.items.SiteUserItem;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity implements GetUserInfo.GetInfo {

	// UI references.
	private EditText userNameView;
	private EditText mobileView;
	private EditText emailView;
	RadioButton maleRadio, femaleRadio;
    /**
     * The running save task, or null when there is none; attemptRegisterProfile returns early
     * while it is set, and onPostExecute clears it.
     */
    SetUserInfo mSetUserInfo;
	CircularProgressView progressView;
	private DBHelper localDB = null;

    /**
     * Used both to fetch the profile and as the POST target for saving it.
     */
    String userInfoUrl;

    /**
     * Form values captured at the last submit attempt and read by SetUserInfo on its worker
     * thread; genderValue keeps an earlier value if a later attempt has neither radio checked.
     */
    String userNameValue = "", mobileValue = "", emailValue = "", genderValue = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);

        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        ((TextView) v.findViewById(R.id.title)).setText(getString(R.string.edit_profile));
        actionbar.setCustomView(v);

        localDB = ((AppStarter) getApplication()).appDB;
		
		// Set up the profile form.
		progressView = (CircularProgressView) findViewById(R.id.progress_view);
		progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

		//user name
		userNameView = (EditText) findViewById(R.id.userName);
		userNameView.setTypeface(((AppStarter) getApplicationContext()).getLightFont());

		//mobile
		mobileView = (EditText) findViewById(R.id.mobile);

		//Email
		emailView = (EditText) findViewById(R.id.email);

		//Gender
        maleRadio = (RadioButton) findViewById(R.id.maleRadio);
        femaleRadio = (RadioButton) findViewById(R.id.femaleRadio);

		TextInputLayout tiUsername = (TextInputLayout) findViewById(R.id.tiUsername);
		tiUsername.setTypeface(((AppStarter) getApplicationContext()).getLightFont());

		TextInputLayout tiMobile = (TextInputLayout) findViewById(R.id.tiMobile);
		tiMobile.setTypeface(((AppStarter) getApplicationContext()).getLightFont());

		TextInputLayout tiEmail = (TextInputLayout) findViewById(R.id.tiEmail);
		tiEmail.setTypeface(((AppStarter) getApplicationContext()).getLightFont());

        userInfoUrl = getString(R.string.user_info_url);

        // The activity is passed as the GetUserInfo.GetInfo listener, which getUserInfoFinished
        // implements.
        new GetUserInfo(this).execute(userInfoUrl);
	}

	public void manageClicks(View btnClicked) {
		switch (btnClicked.getId()) {
		case R.id.back_button:
			onBackPressed();
			break;

		case R.id.register_profile:
			attemptRegisterProfile();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void getUserInfoFinished(SiteUserItem userInfo) {
        userNameView.setText(userInfo.getNickname());
        mobileView.setText(userInfo.getMobile());
        emailView.setText(userInfo.getEmail());
        // The stored sign-in name and email are filled from the server only when they are missing
        // or empty, so values already saved are kept.
        String userEmail = GC.getStringPreference(this, "signInEmail");
        String userName = GC.getStringPreference(this, "signInUser");
        if (userName == null || (userName != null && userName.isEmpty())) {
            GC.setStringPreference(this, "signInUser", userInfo.getNickname());
        }
        if (userEmail == null || (userEmail != null && userEmail.isEmpty())) {
            GC.setStringPreference(this, "signInEmail", userInfo.getEmail());
        }
        // Gender "1" checks male and "2" checks female; any other value leaves both radios as the
        // layout set them.
        if (userInfo.getGender().equalsIgnoreCase("1")) {
            maleRadio.setChecked(true);
        } else if (userInfo.getGender().equalsIgnoreCase("2")) {
            femaleRadio.setChecked(true);
        }
    }

    /**
     * Validates the profile form and submits it to the server.
     * If there are form errors (invalid email, missing fields, etc.), the
     * first error is presented and nothing is sent.
     */
    private void attemptRegisterProfile() {
        // Ignores taps while a save is still running, so only one POST is in flight.
        if (mSetUserInfo != null) {
            return;
        }

        // Reset errors.
        userNameView.setError(null);
        mobileView.setError(null);

        // Store values at the time of the submit attempt.
        userNameValue = userNameView.getText().toString();
        mobileValue = mobileView.getText().toString();
        emailValue = emailView.getText().toString();

        // The checks are chained with else-if and stop at the first failing field, so at most one
        // field gets an error per attempt.
        boolean cancel = false;
        View focusView = null;

        // Check username.
        if (TextUtils.isEmpty(userNameValue)) {
            userNameView.setError(getString(R.string.name_and_family) + " " + getString(R.string.fill_error));
            focusView = userNameView;
            cancel = true;

            // Check mobile.
        } else if (TextUtils.isEmpty(mobileValue) || mobileValue.length() > 11 || mobileValue.length() < 10) {
            // An empty mobile gets the fill message; otherwise its length was outside 10 to 11,
            // for example 9 or 12 characters, and it gets the incorrect-number message.
            // "9123456789" passes, and which characters it holds isn't checked.
            if (TextUtils.isEmpty(mobileValue)) {
                mobileView.setError(getString(R.string.mobile) + " " + getString(R.string.fill_error));
            } else {
                mobileView.setError(getString(R.string.mobile_number_isnt_correct));
            }
            focusView = mobileView;
            cancel = true;

            //check email
        } else if (!emailValue.isEmpty() && !GC.isEmailValid(emailValue)) {
            // Email is optional: an empty value passes, and only a non-empty value goes through
            // GC.isEmailValid.
            emailView.setError(getString(R.string.email_isnt_correct));
            focusView = emailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't submit and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {

            // Set before execute, so a tap that arrives while the task starts is already blocked.
            mSetUserInfo = new SetUserInfo();

            // If neither radio is checked, genderValue isn't changed, and an empty value later
            // leaves user_gender out of the request.
            if (maleRadio.isChecked()) {
                genderValue = "1";
            } else if (femaleRadio.isChecked()) {
                genderValue = "2";
            }
            mSetUserInfo.execute(userInfoUrl);
        }
    }

    class SetUserInfo extends AsyncTask<String, Void, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        SiteUserItem userInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            String infoUrl = params[0];

            // Nickname and mobile are always sent; email and gender are sent only when non-empty.
            HashMap<String, String> userParams = new HashMap<>();
            userParams.put("user_nickname", userNameValue);
            userParams.put("user_mobile", mobileValue);
            if (!emailValue.isEmpty())
                userParams.put("user_email", emailValue);
            if (!genderValue.isEmpty())
                userParams.put("user_gender", genderValue);
            infoUrl = GC.makeFullAddress(infoUrl, "", getApplicationContext());
            GC.monitorLog(infoUrl);
            //send post request
            WebRequest webRequest = new WebRequest();

            // A null result skips parsing and returns false, leaving errorString empty.
            JSONObject json = webRequest.makeWebServiceCall(getApplicationContext(), infoUrl, "POST", userParams);

            try {
                if (json != null) {
                    try {
                        // A response carrying an error string and an int error_code counts as a
                        // failure; if reading either throws, the body is treated as a success and
                        // its user object is parsed instead.
                        errorString = json.getString("error");
                        errorCode = json.getInt("error_code");
                        return false;
                    } catch (Exception e) {
                        // Every listed field must exist in the user object; a missing one throws a
                        // JSONException, which the outer catch turns into a false result.
                        JSONObject item = json.getJSONObject("user");
                        userInfo = new SiteUserItem();

                        userInfo.setId(item.getString("id"));
                        userInfo.setUsername(item.getString("username"));
                        userInfo.setUrl(item.getString("url"));
                        userInfo.setRegdate(item.getString("regdate"));
                        userInfo.setNickname(item.getString("nickname"));
                        userInfo.setMobile(item.getString("mobile"));
                        userInfo.setGender(item.getString("gender"));
                        userInfo.setEmail(item.getString("email"));
                        userInfo.setAvatar(item.getString("avatar"));
                        userInfo.setAbout(item.getString("about"));

                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();

            if (success) {
                GC.makeToast(getApplicationContext(), getString(R.string.your_profile_updated));

                //Save profile info in preference
                SharedPreferences saveProfilePref = getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = saveProfilePref.edit();
                // An empty nickname is replaced with the username before it reaches the local
                // database.
                if (userInfo.getNickname().isEmpty()) {
                    userInfo.setNickname(userInfo.getUsername());
                }
                // signInUser is stored as the username, not the nickname.
                editor.putString("signInUser", userInfo.getUsername());
                editor.putString("signInEmail", userInfo.getEmail());
                editor.putString("signInMobile", userInfo.getMobile());
                // commit writes synchronously, so the values are saved before finish runs.
                editor.commit();

                //update local DB
                localDB.updateInfo(12, "userNickName", userInfo.getNickname());

                finish();
            } else {
                // After a null response or a parse failure, errorString is empty, so the generic
                // connection message is shown instead.
                if (!errorString.isEmpty())
                    GC.makeToast(getApplicationContext(), errorString);
                else
                    GC.makeToast(getApplicationContext(), getString(R.string.connect_to_server_not_possible));
            }

            // Cleared after either outcome so the form can be submitted again; after a successful
            // save the activity is already finishing.
            mSetUserInfo = null;
        }
    }

}
