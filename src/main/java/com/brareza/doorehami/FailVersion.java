/*
 * Shows a screen titled with the fail_version string. Its update button opens this app's listing
 * in a store, and its back button closes the screen.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareza.doorehami.customclasses.GC;

public class FailVersion extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fail_version);

        //Appbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(FailVersion.this);
        View v = inflater.inflate(R.layout.appbar_title, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getString(R.string.fail_version));

        actionBar.setCustomView(v);


        // The logo image is hidden when the "home_toolbar_title" config equals "image", ignoring
        // case. The config must not return null here.
        if (GC.getStringConfig(this, "global_config", "home_toolbar_title")
                .equalsIgnoreCase("image")) {
            ((ImageView) findViewById(R.id.logo_image)).setVisibility(View.GONE);
        }


    }

    /**
     * Handles taps by view id: back closes the screen, and update opens the store listing for
     * getPackageName().
     */
    public void manageClicks(View btnClicked){
        switch (btnClicked.getId()){

            case (R.id.back_button):
                finish();
                break;

            case (R.id.update):
                // The store app is asked first, through the default_market string followed by the
                // package name. Without one, the store's web page opens in a browser.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.default_market)+ getPackageName()));
                    // NO_HISTORY keeps the store screen off the back stack. NEW_TASK together with
                    // MULTIPLE_TASK starts it in a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);

                } catch (Exception e) {
                    // Any exception from the first start, such as no app handling the market URI,
                    // falls back to the web address with the same package name and flags.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.default_market_web)+ getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
                break;
        }
    }

}
