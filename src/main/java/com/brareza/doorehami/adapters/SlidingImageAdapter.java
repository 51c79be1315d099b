/*
 * Shows slider images as ViewPager pages and routes taps on them. instantiateItem inflates a page,
 * sets its click action by typeSliding and builds a width-based image URL. It then posts a task to
 * the main thread that starts the Picasso load and adds the page to the container. When an image
 * loads, the page and pager are resized to the image's aspect ratio at full screen width, and the
 * new height goes to OnImageLoad, flagged as first only once per adapter. getPageInfoFinished
 * hands resolved page fields to GC.gotoPageByInfo.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.CategoryList;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.items.SliderImageItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SlidingImageAdapter extends PagerAdapter  implements  GetPageInfo.GetInfo{


    ArrayList<SliderImageItem> sliderImagesList;
    private Context context;
    private LayoutInflater inflater;
    private final OnImageLoad imageLoad;
    private View mCurrentView;
    /**
     * Prefix put before each item's image path to form its full address.
     */
    String imagesURL;
    /**
     * Values 0 and 1 open the item's link, and 2 opens a category list; 1 also sets the image
     * height from a stored factor. Other values leave taps without action.
     */
    int typeSliding = 0;
    boolean bannerSlider = false;
    /**
     * Shared by all pages: true until the first successful image load of any page, which need not
     * be page 0.
     */
    boolean loadFirstImage = true;



    public SlidingImageAdapter(Context _context, ArrayList<SliderImageItem> _sliderImagesList, String _imagesURL,
                               int _typeSliding, boolean _bannerSlider, OnImageLoad _imageLoad) {
        this.context = _context;
        this.sliderImagesList = _sliderImagesList;
        this.imagesURL = _imagesURL;
        this.typeSliding = _typeSliding;
        this.bannerSlider = _bannerSlider;
        inflater = LayoutInflater.from(context);
        this.imageLoad = _imageLoad;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return sliderImagesList.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup view, final int position) {

        // Not attached here; the posted task adds it to the container later.
        final View imageLayout = inflater.inflate(R.layout.sliding_images_layout, view, false);
        assert imageLayout != null;
        final ImageView imageView = (ImageView) imageLayout
                .findViewById(R.id.image);

        // View.setForeground exists only from API 23, so older devices get no press foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            imageView.setForeground(GC.getSelectedItemDrawable(context));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GC.monitorLog("This page was clicked: " + sliderImagesList.get(position).getLink());
                // The position used here is the one captured when the page was created; an empty
                // link does nothing.
                if(typeSliding == 0 || typeSliding == 1){
                    if(!sliderImagesList.get(position).getLink().isEmpty()) {
                        // links inside the site (outside its static folder) open in the app, others in a browser
                        if (sliderImagesList.get(position).getLink().startsWith(context.getString(R.string.site_address)) && !sliderImagesList.get(position).getLink().startsWith(context.getString(R.string.site_static_folder))) {
                            GetPageInfo getPageInfo = new GetPageInfo(context);
                            getPageInfo.execute(sliderImagesList.get(position).getLink(),sliderImagesList.get(position).getTitle());
                        } else {
                            GC.gotoWebAddress(sliderImagesList.get(position).getLink(), context);
                        }
                    }
                }else if(typeSliding == 2){
                    // In category mode the item's link holds the parent id passed to CategoryList,
                    // and its title serves as both parent titles.
                    SliderImageItem sliderImageItem = sliderImagesList.get(position);
                    Intent goToCategoryList = new Intent(context, CategoryList.class);
                    goToCategoryList.putExtra("isFullCategory", false);
                    goToCategoryList.putExtra("parentId", sliderImageItem.getLink());
                    goToCategoryList.putExtra("parentTitle", sliderImageItem.getTitle());
                    goToCategoryList.putExtra("parentMenuTitle", sliderImageItem.getTitle());
                    context.startActivity(goToCategoryList);
                }
            }
        });
        final String imageUrl = GC.makeImageUrlByDeviceWidth(context, imagesURL + sliderImagesList.get(position).getImageUrl(), 1);
        GC.monitorLog("makeImageUrlByDeviceWidth imageUrl: " + imageUrl);
        // An item titled "siteInfo" with no link stores its image address on the application
        // object; its title and link must not be null.
        if(sliderImagesList.get(position).getTitle().equals("siteInfo") && sliderImagesList.get(position).getLink().isEmpty()){
            ((AppStarter)context.getApplicationContext()).siteInfoImageUrl = imageUrl;
        }

        // The task runs after instantiateItem returns, so the pager gets the layout as its key
        // before the layout is in the container.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(context)
                        .load(imageUrl)
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                Drawable drawable = imageView.getDrawable();
                                int intrinsicWidth = drawable.getIntrinsicWidth();
                                int intrinsicHeight = drawable.getIntrinsicHeight();
                                int deviceWidth = GC.getScreenWidth(context);
                                // The height scales the image to screen width with integer
                                // division: for a 1080-wide screen and an 800 by 400 image, 1080 *
                                // 400 / 800 = 540.
                                int newPagerHeight = (deviceWidth * intrinsicHeight) / intrinsicWidth;

                                // These RelativeLayout parameters also go on the container, so
                                // they fit it only while its parent is a RelativeLayout.
                                RelativeLayout.LayoutParams sliderPagerParameters = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, newPagerHeight);

                                if (view.getHeight() <= (deviceWidth*intrinsicHeight)/intrinsicWidth) {
                                    view.setLayoutParams(sliderPagerParameters);
                                }

                                view.setLayoutParams(sliderPagerParameters);
                                imageView.setLayoutParams(sliderPagerParameters);
                                // Called on each successful load; the flag then stays false for
                                // all later pages.
                                imageLoad.onImageLoad(newPagerHeight, loadFirstImage);
                                loadFirstImage=false;
                            }
                            @Override
                            public void onError() {

                            }
                        });
                // The height is the factor times the container width, rounded: a factor of 0.5 and
                // a width of 1080 give 540.
                if (typeSliding == 1) {
                    ViewGroup.LayoutParams pagerParams = imageView.getLayoutParams();

                    float numberFloat = view.getWidth();

                    pagerParams.height = Math.round(((AppStarter)context.getApplicationContext()).normalImage[2] * numberFloat);
                    imageView.setLayoutParams(pagerParams);
                }
                view.addView(imageLayout);
            }
        });
        return imageLayout;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentView = (View) object;
    }

    /**
     * Returns the page last marked primary by the pager; position plays no part.
     */
    public View getViewAtPosition(int position) {
        return mCurrentView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key is its own root view, as returned by instantiateItem.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * No pager state is saved, and restoreState ignores what it is given.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    public interface OnImageLoad{
        public void onImageLoad(int newPageHeight, boolean firstLoad);
    }

    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode, String title, String brandId, String task, String entry) {
        GC.gotoPageByInfo(context, linkUrl, linkType, pageId, postId, moduleCode, title, brandId, task, entry);
    }

}//end class
