/*
 * Shows two switches that mirror the boolean preferences "getNotification" and
 * "internalBrowserStatus" in the app's private preference file; both default to true when unset.
 * Each toggle writes its new value at once through one shared editor, and the back button closes
 * the screen.
 */
package com.brareza.doorehami;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class Setting extends AppCompatActivity {
    SharedPreferences pref;
    /**
     * Created once in onCreate and reused by both listeners; each commit writes synchronously
     * everything this editor holds.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        ((TextView) v.findViewById(R.id.title)).setText(getString(R.string.activity_setting));
        actionBar.setCustomView(v);

        pref = getApplicationContext().getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);
        editor = pref.edit();

        // With a default of true, both switches show on until the user turns them off.
        boolean getNotification = pref.getBoolean("getNotification", true);
        Switch switchNotification = (Switch) findViewById(R.id.get_notification);
        switchNotification.setTypeface(((AppStarter) getApplication()).getLightFont());
        switchNotification.setChecked(getNotification);


        boolean internalBrowserStatus = pref.getBoolean("internalBrowserStatus", true);
        Switch internalBrowserSwitch = (Switch) findViewById(R.id.internal_browser);
        internalBrowserSwitch.setTypeface(((AppStarter) getApplication()).getLightFont());
        internalBrowserSwitch.setChecked(internalBrowserStatus);

        // The listeners are attached only after setChecked, so restoring the stored state does not
        // trigger a write back.
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("getNotification", b);
                editor.commit();
            }
        });

        internalBrowserSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("internalBrowserStatus", b);
                editor.commit();
            }
        });

    }

    /**
     * Only the back button is handled; any other id falls to default and does nothing.
     */
    public void manageClicks(View btnClicked) {
        switch (btnClicked.getId()) {
            case R.id.back_button:
                this.finish();
                break;

            default:
                break;

        }
    }
}
