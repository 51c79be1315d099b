/*
 * Supplies images for HTML shown in a TextView: it returns an empty placeholder at once and
 * downloads the real image in an AsyncTask. When the download finishes, the placeholder gets the
 * image and new bounds. Its width is the screen width minus 50dp, and its height follows the
 * image's aspect ratio. The TextView's text is then set again so the layout makes room. Relative
 * image sources are resolved against an optional base URL.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

public class HtmlRemoteImageGetter implements Html.ImageGetter {

    TextView container;
    boolean matchParentWidth;
    URI baseUri;
    /**
     * Static, so every constructor call replaces it, and all pending downloads size their images
     * with the context of the most recently created getter.
     */
    public static Context mContext;

    public HtmlRemoteImageGetter(TextView textView, Context context) {
        container = textView;
        matchParentWidth = false;
        mContext = context;
    }

    /**
     * This constructor leaves matchParentWidth at its default of false.
     */
    public HtmlRemoteImageGetter(TextView textView, String baseUrl, Context context) {
        container = textView;
        if (baseUrl != null) {
            baseUri = URI.create(baseUrl);
        }
        mContext = context;
    }

    public HtmlRemoteImageGetter(TextView textView, String baseUrl, boolean matchParentWidth, Context context) {
        container = textView;
        this.matchParentWidth = matchParentWidth;
        if (baseUrl != null) {
            baseUri = URI.create(baseUrl);
        }
        mContext = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        // The placeholder has no inner drawable and zero bounds, so it draws nothing until its
        // task completes.
        UrlDrawable urlDrawable = new UrlDrawable();
        ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask(urlDrawable, this, container, matchParentWidth);
        asyncTask.execute(source);
        return urlDrawable;
    }

    @SuppressWarnings("deprecation")
    public class UrlDrawable extends BitmapDrawable {
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    /**
     * Holds the placeholder, getter and TextView through weak references, so a pending download
     * does not keep them reachable; if they are collected, the result is dropped.
     */
    private static class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
        private final WeakReference<UrlDrawable> drawableReference;
        private final WeakReference<HtmlRemoteImageGetter> imageGetterReference;
        private final WeakReference<View> containerReference;
        private String source;
        private boolean matchParentWidth;
        private float scale;
        // Height-to-width ratio of the fetched image
        private float dependency = 1;

        public ImageGetterAsyncTask(UrlDrawable d, HtmlRemoteImageGetter imageGetter, View container, boolean matchParentWidth) {
            drawableReference = new WeakReference<UrlDrawable>(d);
            imageGetterReference = new WeakReference<HtmlRemoteImageGetter>(imageGetter);
            containerReference = new WeakReference<View>(container);
            this.matchParentWidth = matchParentWidth;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            source = params[0];
            return fetchDrawable(source);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // A null result leaves the placeholder empty and the text untouched.
            if (result != null) {
                UrlDrawable urlDrawable = drawableReference.get();
                if (urlDrawable == null) {
                    return;
                }
                // Example: at a screen width of 1080px where 50dp is 150px, and with a dependency
                // of 0.5, the bounds are 930 by 465.
                urlDrawable.setBounds(0, 0, (GC.getScreenWidth(mContext) - GC.dpToPx(50)), (int) ((GC.getScreenWidth(mContext) - GC.dpToPx(50)) * dependency));
                urlDrawable.drawable = result;

                HtmlRemoteImageGetter imageGetter = imageGetterReference.get();
                if (imageGetter == null) {
                    return;
                }

                // Re-set the text so the TextView picks up the new drawable size
                imageGetter.container.invalidate();
                imageGetter.container.setText(imageGetter.container.getText());
            }
        }

        public Drawable fetchDrawable(String urlString) {
            try {
                InputStream is = fetch(urlString);
                Drawable drawable = Drawable.createFromStream(is, "src");
                is.close();
                scale = getScale(drawable);
                try {
                    // If the stream gave no drawable, this throws and dependency stays 1; the
                    // setBounds below then throws as well, and the method returns null.
                    dependency = (1f * GC.dpToPx(drawable.getIntrinsicHeight())) / GC.dpToPx(drawable.getIntrinsicWidth());
                } catch (Exception ex) {
                }
                drawable.setBounds(0, 0, (GC.getScreenWidth(mContext) - GC.dpToPx(50)), (int) ((GC.getScreenWidth(mContext) - GC.dpToPx(50)) * dependency));
                return drawable;
            } catch (Exception e) {
                return null;
            }
        }

        private float getScale(Drawable drawable) {
            View container = containerReference.get();
            float scale = 1;
            if (!matchParentWidth || container == null) {
                return scale;
            }
            float maxWidth = container.getWidth();
            float originalDrawableWidth = drawable.getIntrinsicWidth();
            scale = maxWidth / originalDrawableWidth;
            return scale;
        }

        /**
         * Returns null when the getter has been collected, and that null stream also ends with
         * fetchDrawable returning null.
         */
        private InputStream fetch(String urlString) throws IOException {
            HtmlRemoteImageGetter imageGetter = imageGetterReference.get();
            InputStream is = null;
            if (imageGetter == null) {
                return null;
            }
            // With a base URI, a relative source such as img/a.png is resolved against it;
            // otherwise the source must be an absolute URL.
            if (imageGetter.baseUri != null) {
                is = (InputStream) imageGetter.baseUri.resolve(urlString).toURL().getContent();
            } else {
                is = (InputStream) URI.create(urlString).toURL().getContent();
            }
            return is;
        }
    }
}
