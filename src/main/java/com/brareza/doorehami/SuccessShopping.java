/*
 * Shows the result screen after a purchase: a greeting, the payment code and the total from the
 * launching intent, and a score view when the global config enables it. Each time the screen opens
 * it also increments a purchase counter in shared preferences and reports a purchase event to
 * analytics with the total as the value. Leaving the screen starts either the splash activity or
 * the main activity with FLAG_ACTIVITY_CLEAR_TOP, depending on whether AppStarter reports the app
 * as running.
 */
package com.brareza.doorehami;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;

public class SuccessShopping extends AppCompatActivity {

    String sumPayment = "";
    String paymentCode = "";
    /**
     * The total as a whole number, used only as the value of the analytics event.
     */
    Long sumPaymentLong = 0L;
    private DBHelper localDB = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_payment);

        localDB = ((AppStarter) getApplication()).appDB;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        ((TextView) v.findViewById(R.id.title)).setText(getResources().getString(R.string.status_payment));
        //assign the view to the actionbar
        actionBar.setCustomView(v);

        LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);

        boolean showScore;

        // The score view is added only when the "show_score" flag of "global_config" is true.
        showScore = GC.getBoolConfig(this, "global_config", "show_score");

        if (showScore) {
            GC.showScore(this, 5, 4, dynamicLayout);
        }

        TypefacedTextView dearClientTxt = (TypefacedTextView) findViewById(R.id.dear_client_txt);
        SharedPreferences pref = getSharedPreferences(
                getString(R.string.preference_key), Context.MODE_PRIVATE);

        // A non-empty private key in AppStarter counts as signed in, and the name then comes from
        // DBHelper row 12, the row SignUpFragment fills with the nickname. Otherwise the
        // "username_that_payment" preference is used, falling back to the client string.
        if (!((AppStarter) getApplication()).privateKey.isEmpty()) {
            dearClientTxt.setText(localDB.getInfoData(12) + " " + dearClientTxt.getText().toString());
        } else {
            String userName = pref.getString("username_that_payment", getString(R.string.client));
            dearClientTxt.setText(userName + " " + dearClientTxt.getText().toString());
        }


        Intent messageIntent = getIntent();
        paymentCode = GC.toPersianNumber(messageIntent.getStringExtra("paymentCode"));
        // The total is parsed as a double and truncated toward zero by the cast, so "125000.75"
        // gives 125000. The same extra is formatted separately for display.
        sumPaymentLong = (long) Double.parseDouble(messageIntent.getStringExtra("sumPayment"));
        sumPayment = GC.toPersianMoney(messageIntent.getStringExtra("sumPayment"));

        TypefacedTextView paymentCodeTxt = (TypefacedTextView) findViewById(R.id.basket_id);
        paymentCodeTxt.setText(paymentCode);

        TypefacedTextView priceOrderTxt = (TypefacedTextView) findViewById(R.id.price_order);
        priceOrderTxt.setText(sumPayment + " " + getString(R.string.toman));

        // The pre-increment stores the new count, so 0 becomes 1 after the first purchase.
        int numPurchase = pref.getInt("num_purchase", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("num_purchase", ++numPurchase);
        editor.commit();


        // The event label carries the converted payment code and the formatted total, while the
        // numeric value is the truncated long.
        GC.TrackAnalyticEvent(this, getString(R.string.Purchase_event), getString(R.string.payment_code) + " " + paymentCode, getString(R.string.sum_payment) + " " + sumPayment, sumPaymentLong);

        GC.trackPageTitleInAnalytic(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void manageClicks(View btnClicked) {
        switch (btnClicked.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first; the start request that follows decides
        // which screen the user lands on.
        super.onBackPressed();
        boolean appIsRunning = ((AppStarter) getApplication()).getAppStatus();
        if (!appIsRunning) {
            Intent splash = new Intent(this, SplashActivity.class);
            splash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splash);
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }
}
