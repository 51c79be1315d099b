/*
 * Signs a user in with a password for the mobile number passed in by the calling screen, and can
 * ask the server to start password recovery for that same number. Taps go through manageClicks,
 * which starts a LoginByPassTask or a ForgetPasswordTask. Each task reports back through the
 * matching callback of this activity, and that callback clears the task field so a later tap can
 * start a new request. A successful login is saved through GC and handed to the caller as the
 * activity result before the screen closes.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.ForgetPasswordTask;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.LoginByPassTask;
import com.brareza.doorehami.items.SiteUserItem;

public class SignInWithPass extends AppCompatActivity implements LoginByPassTask.GetInfo, ForgetPasswordTask.GetForgetPassI {

    /**
     * Read from resources in onCreate. The field is static, so every instance of this screen
     * shares it.
     */
    private static String loginUrl;

    private DBHelper localDB = null;
    LoginByPassTask mloginByPassAsync = null;
    ForgetPasswordTask mForgetPasswordTask = null;
    CircularProgressView progressView;

    /**
     * Mobile number taken from the "userMobile" extra and sent with both the login and the
     * recovery request; getStringExtra gives null when the caller left the extra out.
     */
    String userMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_with_pass);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        localDB = ((AppStarter) getApplication()).appDB;

        loginUrl = getString(R.string.loginUrl);

        Intent sentIntent = getIntent();
        userMobile = sentIntent.getStringExtra("userMobile");
    }

    public void manageClicks(View clickedItem) {
        switch (clickedItem.getId()) {
            case R.id.signin:
                // A non-null task field means a login is still running, so further taps are
                // ignored until getUserInfo sets it back to null.
                if (mloginByPassAsync == null) {
                    EditText passwordEdit = (EditText) findViewById(R.id.password_edt);
                    String password = passwordEdit.getText().toString();
                    // An empty password never reaches the server; the user gets a toast instead
                    // and no spinner is shown.
                    if (!password.isEmpty()) {
                        progressView.setVisibility(View.VISIBLE);
                        progressView.startAnimation();
                        mloginByPassAsync = new LoginByPassTask(SignInWithPass.this);
                        mloginByPassAsync.execute(loginUrl, userMobile, password);
                    } else {
                        GC.makeToast(SignInWithPass.this, getString(R.string.please_enter_password));
                    }
                }
                break;

            case R.id.forget_password_text:
                // Same guard as login: only one recovery request runs at a time, and
                // getForgetPassResult releases it.
                if (mForgetPasswordTask == null) {
                    mForgetPasswordTask = new ForgetPasswordTask(this);
                    mForgetPasswordTask.execute(getString(R.string.lost_password_url), userMobile);
                }
                break;

            case R.id.back_button:
                finish();
                break;
        }
    }


    @Override
    public void getUserInfo(boolean result, int errorCode, String errorMessage, String privateKey, SiteUserItem siteUserItem) {

        if (result) {
            //save in local
            GC.signInDone(this, privateKey, siteUserItem);

            Intent intent = new Intent();
            intent.putExtra("privateKey", privateKey);

            String userNickName;
            // The returned name prefers the nickname and falls back to the username when the
            // nickname is null or empty.
            if (siteUserItem.getNickname() != null && !siteUserItem.getNickname().isEmpty()) {
                userNickName = siteUserItem.getNickname();
            } else {
                userNickName = siteUserItem.getUsername();
            }
            intent.putExtra("userNickName", userNickName);

            // The caller receives RESULT_OK with the "privateKey" and "userNickName" extras set
            // just above.
            setResult(RESULT_OK, intent);
            finish();


        } else {
            // A non-empty server message is shown as it is; an empty one means there was no usable
            // reply, so a generic connection message is shown.
            if (!errorMessage.isEmpty()) {
                GC.makeToast(getApplicationContext(), errorMessage);
            } else {
                GC.makeToast(getApplicationContext(), getString(R.string.connect_to_server_not_possible));
            }
        }
        // Runs after both success and failure, so the sign-in button works again and the spinner
        // is hidden.
        mloginByPassAsync = null;
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
    }

    @Override
    public void getForgetPassResult(boolean result, String errorMessage, int errorCode) {
        if (result) {
            GC.makeToast(getApplicationContext(), getString(R.string.recovery_email_send));
        } else {
            if (!errorMessage.isEmpty()) {
                GC.makeToast(getApplicationContext(), errorMessage);
            } else {
                GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
            }
        }
        mForgetPasswordTask = null;
    }
}
