/*
 * Shows the phone model in a narrow window with a transparent background. onCreate sets the
 * window's width from the screen width and starts LoadPhonePicture. When that task completes, it
 * fills the image from the URL returned by localDB.getInfoData(27) and the name from
 * AppStarter.phoneModel. The close image finishes the window, and the accessories button opens
 * CategoryProducts for the model's query and then finishes.
 */
package com.brareza.doorehami;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.squareup.picasso.Picasso;

public class PhoneModelDialog extends Activity {

    /**
     * Shared application database from AppStarter, assigned in onCreate before LoadPhonePicture
     * starts and reads it.
     */
    private DBHelper localDB = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_model_dialog);
        localDB = ((AppStarter) getApplication()).appDB;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        // The width is the value from GC.getScreenWidth divided by 1.3 and cut to an int; a value
        // of 1080 gives 830.
        lp.width = (int) (GC.getScreenWidth(this) / 1.3);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Replaces the window background with a transparent one, so no window color fills the area
        // around the layout's content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Runs after setContentView, so the views that onPostExecute looks up already exist.
        new LoadPhonePicture().execute();


	}

    public void manageClicks(View itemClicked) {
        Intent mIntent;
        switch (itemClicked.getId()) {

            case R.id.close_img:
                finish();
                break;

            case R.id.show_accessories_btn:
                mIntent = new Intent(this, CategoryProducts.class);
                mIntent.putExtra("pageTitle", getString(R.string.phone_model_products) + " " + ((AppStarter) getApplication()).phoneModel);
                mIntent.putExtra("categoryUrlExtra", ((AppStarter) getApplication()).phoneModelQuery);
                mIntent.putExtra("order", "phone_model");
                startActivity(mIntent);
                // Finishing here means that returning from CategoryProducts lands on the screen
                // beneath this window rather than on this window again.
                finish();
                break;
        }
    }


    class LoadPhonePicture extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // doInBackground returns true, so this branch runs each time the task
                    // completes.
                    if (success) {
                        ImageView phoneImage = (ImageView) findViewById(R.id.phone_image);

                        GC.monitorLog("GC.db.getInfoData(27): " + localDB.getInfoData(27));
                        GC.monitorLog(localDB.getInfoData(27));
                        // With an empty URL Picasso is never called and the image view keeps what
                        // the layout gives it; otherwise the placeholder shows until the image
                        // loads.
                        if (!localDB.getInfoData(27).isEmpty()) {
                            Picasso.with(PhoneModelDialog.this)
                                    .load(localDB.getInfoData(27))
                                    .placeholder(R.drawable.placeholder)
                                    .into(phoneImage);
                        }

                        TypefacedTextView phoneName = (TypefacedTextView) findViewById(R.id.phone_name_txt);
                        phoneName.setText(((AppStarter) getApplication()).phoneModel);
                    }

                }

            });

        }
    }

}
