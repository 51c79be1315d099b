/*
 * Plays the video whose address arrives in the videoAddress extra, but only once the play button
 * is tapped. The button then hides, and a MediaController anchored to the video takes over. When
 * the activity is recreated, onSaveInstanceState saves the playback position and
 * onRestoreInstanceState seeks back to it.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayProductVideo extends AppCompatActivity {

    VideoView productVideo;
    MediaController mediaController;

    /**
     * Position in milliseconds read back from the saved state; it stays 0 on a fresh start.
     */
    private int videoPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_product_video);

        FrameLayout videoBox = (FrameLayout) findViewById(R.id.video_box);
        videoBox.setVisibility(View.VISIBLE);

        productVideo = (VideoView) findViewById(R.id.product_video);
        Intent intent = getIntent();
        // Only sets the source; playback waits for the play button.
        productVideo.setVideoURI(Uri.parse(intent.getStringExtra("videoAddress")));

        final ImageView mPlayButton = (ImageView) findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The isPlaying check stops a tap during playback from building another controller
                // or restarting the video; after the first start the button is gone anyway.
                if (!productVideo.isPlaying()) {
                    mediaController = new MediaController(PlayProductVideo.this);
                    mediaController.setAnchorView(productVideo);
                    productVideo.setMediaController(mediaController);
                    productVideo.start();
                    mediaController.show();
                    mPlayButton.setVisibility(View.GONE);
                }
            }
        });
	}


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt("videoPosition", productVideo.getCurrentPosition());
        productVideo.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        videoPosition = savedInstanceState.getInt("videoPosition");
        // Only seeks and doesn't resume playback; the play button shown again by onCreate starts
        // the video from this position.
        productVideo.seekTo(videoPosition);
    }

    public void manageClicks(View clickedView) {

        switch (clickedView.getId()) {

            case R.id.back_button:
                finish();
                break;
        }
    }

}
