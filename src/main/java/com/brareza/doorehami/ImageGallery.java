/*
 * Shows a swipeable, wrap-around gallery of product images passed in through the launching intent.
 * onCreate reads the image list, base URL, title and starting position from extras, puts the title
 * into a custom app bar view, then starts MakeGalleryImages. Only when that task finishes does
 * prepareImages build the pager, so the pager and indicator are set up after onCreate has
 * returned. The back button in the layout is routed through manageClicks.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareza.doorehami.adapters.GalleryImageAdapter;
import com.brareza.doorehami.adapters.InfinitePagerAdapter;
import com.brareza.doorehami.customviews.CircleIndicator;
import com.brareza.doorehami.customviews.InfiniteViewPager;

import java.util.ArrayList;

public class ImageGallery extends AppCompatActivity {
    String imagesURL;
    int imagePosition;
    ArrayList<String> listImages;
    private static int currentPage = 0,NUM_PAGES = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Intent inputIntent = getIntent();
        imagesURL = inputIntent.getStringExtra("imagesUrl");
        String title = inputIntent.getStringExtra("title");
        listImages = inputIntent.getStringArrayListExtra("images");
        // Position defaults to 0, the first image, when the caller sends none.
        imagePosition = inputIntent.getIntExtra("imagePosition", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // The default title is hidden so the custom view set below is the only title shown.
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(title);
        actionBar.setCustomView(v);
        // The title goes to the task, which hands it back to prepareImages for the image adapter.
        new MakeGalleryImages().execute(title);
    }
    private void prepareImages(String productTitle){
        InfiniteViewPager mPager = (InfiniteViewPager) findViewById(R.id.pager);
        PagerAdapter adapter = new GalleryImageAdapter(ImageGallery.this, listImages, imagesURL,productTitle);
        // The gallery adapter is wrapped so the pager can scroll past the last image back to the
        // first; the starting item is then set on the wrapped pager.
        PagerAdapter wrappedAdaptor = new InfinitePagerAdapter(adapter);
        mPager.setAdapter(wrappedAdaptor);
        mPager.setCurrentItem(imagePosition);
        NUM_PAGES = listImages.size();
        // The indicator box is made visible only for two or more images; with one image no
        // indicator is attached.
        if (NUM_PAGES > 1) {
            ((LinearLayout) findViewById(R.id.indicatorBoxMarginer)).setVisibility(View.VISIBLE);
            CircleIndicator sliderIndicator = (CircleIndicator) findViewById(R.id.indicator);
            sliderIndicator.setViewPager(mPager);
        }
    }
    /**
     * doInBackground only records the title and always returns true, so onPostExecute always
     * reaches prepareImages on the UI thread with that title.
     */
    class MakeGalleryImages extends AsyncTask<String,Void,Boolean> {
        String title;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(String... args) {
            title = args[0];
            return true;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        prepareImages(title);
                    }
                }
            });
        }
    }

    /**
     * Only the back button is handled, and it closes the gallery; other ids fall through the
     * switch.
     */
    public void manageClicks(View btnClicked){
        switch (btnClicked.getId()){
            case R.id.back_button:
                finish();
                break;
        }
    }

}
