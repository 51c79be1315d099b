/*
 * Lets the user ask to be alerted about one product, whose id and title arrive as intent extras.
 * The window is sized to full width and content height. Email and phone fields are prefilled from
 * the saved sign-in values. A tap on the send button first checks that at least one channel is
 * given: email, phone, or an enabled push notification. It then disables the button and starts
 * SendAlarmRequest, which posts the request from a background thread. On success the screen shows
 * a toast and closes; on failure it re-enables the button and shows the server's error text or a
 * generic message.
 */
package com.brareza.doorehami;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedButton;
import com.brareza.doorehami.customviews.TypefacedTextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDialog extends Activity {

    TypefacedButton sendAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_dialog);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        // Copying the current attributes first means only width and height change; a fresh
        // LayoutParams alone would reset every other window attribute to its default.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(lp);

        Intent inputIntent=getIntent();
        // This id is sent to the server later as product_id.
        final String uniqueId=inputIntent.getStringExtra("uniqueId");
        final String productTitle=inputIntent.getStringExtra("productTitle");
        // The cast assumes the application object is an AppStarter; its light font styles the
        // checkbox and the input layouts.
        final AppStarter appStarter=(AppStarter)getApplicationContext();

        TypefacedTextView productTitleView=(TypefacedTextView)findViewById(R.id.product_title);
        productTitleView.setText(productTitle);

        ((CheckBox) findViewById(R.id.alarm_notification)).setTypeface(appStarter.getLightFont());

        SharedPreferences sp = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), Context.MODE_PRIVATE);
        // Both values are null when nothing is saved under these keys, and then the fields start
        // empty.
        final String signInEmail = sp.getString("signInEmail", null);
        final String signInMobile = sp.getString("signInMobile", null);

        TextInputLayout tiEmail=(TextInputLayout)findViewById(R.id.tiEmail);
        tiEmail.setTypeface(appStarter.getLightFont());

        TextInputLayout tiPhone=(TextInputLayout)findViewById(R.id.tiPhone);
        tiPhone.setTypeface(appStarter.getLightFont());

        final EditText emailAddressedt=(EditText)findViewById(R.id.email_address);
        final EditText phoneNumberedt=(EditText)findViewById(R.id.phone_number);

        if(signInEmail!=null){
            emailAddressedt.setText(signInEmail);
        }

        if(signInMobile!=null){
            phoneNumberedt.setText(signInMobile);
        }

        final String alarmUrl=getString(R.string.alarm_url);

        sendAlarm=(TypefacedButton)findViewById(R.id.send_alarm);
        sendAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailAddress=emailAddressedt.getText().toString();
                String phoneNumber=phoneNumberedt.getText().toString();
                // Push counts only when the box is ticked and the firebase_notification resource
                // is true, so a ticked box in a build with that flag false yields false.
                Boolean alarmNotification=(((CheckBox)findViewById(R.id.alarm_notification)).isChecked())&&(getResources().getBoolean(R.bool.firebase_notification));
                // Example: empty email, empty phone and no push gives the toast and sends nothing;
                // filling in just the phone number is enough to proceed.
                if(emailAddress.isEmpty()&&phoneNumber.isEmpty()&&!alarmNotification){
                    GC.makeToast(AlarmDialog.this,getString(R.string.fill_require_fields));
                }else{
                    // The button stays disabled while the task runs, which blocks duplicate
                    // requests, and onPostExecute re-enables it only on failure.
                    sendAlarm.setEnabled(false);
                    SharedPreferences sp = getSharedPreferences("ah_firebase", Activity.MODE_PRIVATE);
                    String regId=sp.getString("regId", null);
                    // The order of these five arguments must match the indexes read in
                    // doInBackground.
                    new SendAlarmRequest(alarmNotification).execute(alarmUrl,uniqueId,emailAddress,phoneNumber,regId);
                }
            }
        });
    }

    class SendAlarmRequest extends AsyncTask<String,Void,Boolean>{
        /**
         * Stays -1 unless both error and error_code were parsed, and onPostExecute uses that to
         * choose between the server's text and the generic message.
         */
        private int errorCode=-1;
        private String errorString="";
        private String alertId="";
        boolean _alarmNotification;

        SendAlarmRequest(boolean alarmNotification){
            this._alarmNotification=alarmNotification;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String _alarmUrl=args[0];
            String _productId=args[1];
            String _email=args[2];
            String _phone=args[3];
            String _alertRegId=args[4];
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("product_id", _productId);
            // Empty contact fields are left out, so the request carries only the channels the user
            // filled in.
            if(!_email.isEmpty())
                params.put("alert_email", _email);
            if(!_phone.isEmpty())
                params.put("alert_sms", _phone);
            if(_alarmNotification)
                params.put("alert_reg_id", _alertRegId);

            String fullAddress= GC.makeFullAddress(_alarmUrl, "", getApplicationContext());
            GC.monitorLog(fullAddress);
            WebRequest webRequest = new WebRequest();
            JSONObject json = webRequest.makeWebServiceCall(getApplicationContext(), fullAddress, "POST", params);
            try {
                if (json != null) {
                    // A response with both error and error_code stores them and returns false. If
                    // either key is missing, the inner catch treats the request as registered and
                    // reads alert_id. If alert_id is also missing, the JSONException reaches the
                    // outer catch and the result is false.
                    try {
                        errorString = json.getString("error");
                        errorCode = json.getInt("error_code");
                    } catch (Exception e) {
                        // No error in the response: the request was registered
                        alertId = json.getString("alert_id");
                        GC.monitorLog("alertId: " + alertId);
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
            // AsyncTask already calls onPostExecute on the UI thread, so this Runnable runs right
            // away on that same thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        GC.makeToast(AlarmDialog.this, getString(R.string.request_registered));
                        finish();
                    } else {
                        sendAlarm.setEnabled(true);
                        if(errorCode!=-1){
                            GC.makeToast(AlarmDialog.this,errorString);
                        } else{
                            GC.makeToast(AlarmDialog.this, getString(R.string.operations_not_successfull));
                        }
                    }
                }
            });
        }
    }


}
