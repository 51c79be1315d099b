/*
 * Takes a mobile number (or an email when the method2_login_email_enable flag is on) and starts
 * login. A valid email opens SignInWithPass directly; any other non-empty input is sent to the
 * sign-in URL by GetMobileCode, and on success SendMobileCode is opened. Both child screens are
 * started with REQ_CODE_LOGIN, and onActivityResult passes their privateKey and userNickName,
 * along with the original "extra", back to this screen's own caller.
 */
package com.brareza.doorehami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetMobileCode;

public class RecieveMobileCode extends AppCompatActivity implements GetMobileCode.GetCodeI {

    EditText mobileNumberTxt;
    String userMobile;
    String signInMobileUrl;
    /**
     * One request code serves both child screens, so a single branch in onActivityResult handles
     * either login path.
     */
    private static int REQ_CODE_LOGIN = 1;

    /**
     * Taken from the launching intent, passed on to SendMobileCode, and returned unchanged in the
     * result.
     */
    String extraIntent;

    CircularProgressView progressView;
    /**
     * Non-null while a code request runs; manageClicks starts no new one until getMobileCode
     * resets it.
     */
    GetMobileCode mGetCodeAsyncTask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recieve_mobile_code);

        mobileNumberTxt = (EditText) findViewById(R.id.mobile_number);
        // With the flag on, the field offers email-style input so that either kind of value can be
        // typed.
        if(getResources().getBoolean(R.bool.method2_login_email_enable))
            mobileNumberTxt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        signInMobileUrl = getString(R.string.signin_mobile_number_url);

        progressView=(CircularProgressView)findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));
        extraIntent=getIntent().getStringExtra("extra");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_LOGIN) {
            // Only RESULT_OK is forwarded; any other result leaves this screen open for another
            // try.
            if (resultCode == Activity.RESULT_OK) {

                Intent intent = new Intent();
                intent.putExtra("privateKey", data.getStringExtra("privateKey"));
                intent.putExtra("userNickName", data.getStringExtra("userNickName"));
                intent.putExtra("extra", extraIntent);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    public void manageClicks(View clickedItem) {

        switch (clickedItem.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.mobile_reg_btn:
                // With email enabled, input that passes GC.isEmailValid goes to password sign-in,
                // and anything else is treated as a mobile number. Both paths run only while no
                // code request is pending.
                if(getResources().getBoolean(R.bool.method2_login_email_enable)){
                    userMobile = mobileNumberTxt.getText().toString();
                    if (userMobile.length() > 0) {
                        if (mGetCodeAsyncTask == null) {

                            if(GC.isEmailValid(userMobile)){
                                Intent signInWithPass = new Intent(this, SignInWithPass.class);
                                signInWithPass.putExtra("userMobile", userMobile);
                                startActivityForResult(signInWithPass, REQ_CODE_LOGIN);
                            }else{
                                progressView.setVisibility(View.VISIBLE);
                                progressView.startAnimation();
                                mGetCodeAsyncTask=new GetMobileCode(this);
                                mGetCodeAsyncTask.execute(signInMobileUrl,userMobile);
                            }
                        }
                    } else
                        GC.makeToast(getApplicationContext(), getString(R.string.please_enter_mobile_number));


                }else{
                    userMobile = mobileNumberTxt.getText().toString();
                    if(userMobile.length()>0){
                        if(mGetCodeAsyncTask==null){
                            progressView.setVisibility(View.VISIBLE);
                            progressView.startAnimation();
                            mGetCodeAsyncTask=new GetMobileCode(this);
                            mGetCodeAsyncTask.execute(signInMobileUrl,userMobile);

                        }
                    }
                    else
                        GC.makeToast(getApplicationContext(), getString(R.string.please_enter_mobile_number));

                }

                break;
            default:
                break;
        }
    }


    @Override
    public void getMobileCode(Boolean success, String errorString) {
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
        if(success){

            Intent sendIntent=new Intent(this, SendMobileCode.class);
            sendIntent.putExtra("user_mobile",userMobile);
            sendIntent.putExtra("extra",extraIntent);
            startActivityForResult(sendIntent, REQ_CODE_LOGIN);

        }else{
            if(!errorString.isEmpty())
                GC.makeToast(getApplicationContext(),errorString);
            else
                GC.makeToast(getApplicationContext(), getString(R.string.connect_to_server_not_possible));
        }
        mGetCodeAsyncTask=null;

    }
}
