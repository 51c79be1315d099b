/*
 * Gives a ViewPager one full-size ImageView per entry of images, added when the pager asks for a
 * page and removed when it drops one. Picasso loads each page from imagesURL joined to the image
 * name, and every page carries productTitle as its content description.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pages of the product image gallery; each page is an ImageView loading imagesURL + image name.
 */
public class GalleryImageAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<String> images;
    private String imagesURL;
    private String productTitle;

    public GalleryImageAdapter(Context context, ArrayList<String> images, String imagesURL, String productTitle) {
        this.context = context;
        this.images = images;
        this.imagesURL = imagesURL;
        this.productTitle = productTitle;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription(productTitle);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The base and the name are joined with no separator, so imagesURL must already end with
        // any needed slash.
        Picasso.with(context).load(imagesURL + images.get(position)).into(imageView);
        // The view itself serves as the page key, which isViewFromObject then compares by
        // identity.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
