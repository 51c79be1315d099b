/*
 * Builds banner views from a list of banner records inside a vertical container, and hands
 * slider-style groups to callbacks on the hosting context. addBanners first groups adjacent
 * records that share a numeric position. It makes one vertical holder per group and places it in
 * the container, either at that position or at the end. Inside each holder, adjacent records with
 * the same type prefix form a run: "banner" runs become rows of image cards sized on a 12-column
 * grid, while "slider", "arrow_slider" and "owl_slider" runs become SliderImageItem lists passed
 * to the matching interface. Clicking a card either resolves a site link through GetPageInfo or
 * opens the address through GC, and getPageInfoFinished passes resolved page data on to
 * GC.gotoPageByInfo.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.doorehami.Brands;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customviews.CircleIndicator;
import com.brareza.doorehami.customviews.InfiniteViewPager;
import com.brareza.doorehami.customviews.TypefacedButton;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.BannerImageItem;
import com.brareza.doorehami.items.SliderImageItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Implements GetPageInfo.GetInfo so that a finished page lookup can be routed to GC navigation;
 * all view building happens in addBanners.
 */
public class AddBanners implements GetPageInfo.GetInfo {

    /**
     * Used to create every view here and captured by the click listeners and Picasso callbacks, so
     * it stays referenced after addBanners returns.
     */
    Context context;
    /**
     * Grouping only merges neighbouring records, so records meant for the same position must be
     * adjacent in this list; a null list makes addBanners do nothing.
     */
    ArrayList<BannerImageItem> bannersList;
    /**
     * Limit for indexed insertion: -1 appends every holder, otherwise holders whose position is at
     * most this value are inserted by index and the rest are appended.
     */
    int numInsertedElement;
    /**
     * Receives one holder per position group, in list order.
     */
    LinearLayout dynamicLayout;

    /**
     * Callback for "slider" runs; the pager, indicator and layout are already attached when it is
     * called.
     */
    public interface prepareBanners {
        void prepareSliderImages(InfiniteViewPager sliderPager, CircleIndicator indicator, boolean autoScroll, ArrayList<SliderImageItem> sliderImages, int pagesPerView, int pageStep, RelativeLayout sliderLayout);
    }

    /**
     * Callback for "arrow_slider" runs; it gets the layout and pager but no indicator.
     */
    public interface prepareCategoryBanners {
        void prepareCategorySliderImages(RelativeLayout sliderLayout, InfiniteViewPager sliderPager, boolean autoScroll, ArrayList<SliderImageItem> sliderImages);
    }

    /**
     * Callback for "owl_slider" runs; it gets the holder with the inflated header and the
     * RecyclerView taken from that header.
     */
    public interface prepareOwlSliderBanners{
        void prepareOwlSliderImages(LinearLayout owlLayout, RecyclerView owl_rv, ArrayList<SliderImageItem> sliderImages);
    }

    public AddBanners.prepareBanners delegate = null;
    public AddBanners.prepareCategoryBanners categoryDelegate = null;
    public AddBanners.prepareOwlSliderBanners owlSliderDelegate = null;

    /**
     * The context is cast to all three callback interfaces, so a context lacking any one of them
     * throws ClassCastException here, before any view is built.
     */
    public AddBanners(Context _context, ArrayList<BannerImageItem> _bannersList, int _numInsertedElement, LinearLayout _dynamicLayout){
        this.delegate = (AddBanners.prepareBanners) _context;
        this.categoryDelegate = (AddBanners.prepareCategoryBanners) _context;
        this.owlSliderDelegate = (AddBanners.prepareOwlSliderBanners) _context;
        this.context = _context;
        this.bannersList = _bannersList;
        this.numInsertedElement = _numInsertedElement;
        this.dynamicLayout = _dynamicLayout;
    }

    /**
     * Adds views to dynamicLayout directly, so it has to run on the UI thread like any other
     * Android view change.
     */
    public void addBanners(){

        // Counts holders inserted by index, so that later indices are shifted past them.
        int numBannerPlaceInserted = 0;
        // n is advanced only by the grouping loop below, and the first record always matches its
        // own position, so each pass uses up at least one record.
        for (int n = 0; bannersList != null && n < bannersList.size(); ) {
            ArrayList<BannerImageItem> bannerImagesListFilter = new ArrayList<>();
            BannerImageItem bannerNew;
            int insertPosition;
            BannerImageItem topBanner = bannersList.get(n);
            // Positions must be integer strings; anything else throws NumberFormatException out of
            // addBanners.
            insertPosition = Integer.parseInt(topBanner.getPosition());

            // Collect the consecutive banners that share the same insert position
            for (int i = n; i < bannersList.size(); i++) {
                bannerNew = bannersList.get(i);

                if (insertPosition == Integer.parseInt(bannerNew.getPosition())) {
                    bannerImagesListFilter.add(bannerNew);
                    n++;

                } else {
                    break;
                }
            }

            // One vertical holder per position group; every run of the group goes inside it, and
            // it is added even when no run type matches, in which case it stays empty.
            LinearLayout bannerPlace = new LinearLayout(context);
            LinearLayout.LayoutParams PlaceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bannerPlace.setOrientation(LinearLayout.VERTICAL);
            bannerPlace.setLayoutParams(PlaceParams);


            if (numInsertedElement != -1) {
                // The counter appears on both sides, so this is just insertPosition <=
                // numInsertedElement. Example: numInsertedElement 5 and groups at positions 0, 3
                // and 7 put position 0 at index 0 and position 3 at index 4, because the first
                // holder shifted the existing children by one; position 7 is appended.
                if (insertPosition + numBannerPlaceInserted <= (numInsertedElement + numBannerPlaceInserted)) {
                    dynamicLayout.addView(bannerPlace, insertPosition + numBannerPlaceInserted);
                    numBannerPlaceInserted = numBannerPlaceInserted + 1;
                } else {
                    dynamicLayout.addView(bannerPlace);
                }
            } else {
                dynamicLayout.addView(bannerPlace);

            }


            // resultPlace marks where the current run starts, and f after the scan marks its
            // exclusive end, so each branch reads items resultPlace to f - 1.
            int resultPlace = 0;

            // f is advanced only by the run scan, which always takes at least the first remaining
            // item.
            for (int f = 0; f < bannerImagesListFilter.size();  ) {
                String type = "";
                String prevType = "";
                String typeStr = "";
                resultPlace = f;
                // Advance f over the run of items with the same type prefix
                for (int z = f; z < bannerImagesListFilter.size(); z++){
                    BannerImageItem tempItem = bannerImagesListFilter.get(z);
                    // Only the text before the first "-" names the kind; for banners the rest
                    // carries the column width. Kinds are compared ignoring case.
                    typeStr = tempItem.getType().split("-")[0];
                    if (type.isEmpty()) {
                        type = typeStr;
                    }
                    if (!typeStr.equalsIgnoreCase(prevType) && !prevType.isEmpty()) {
                        break;
                    }
                    prevType = typeStr;
                    f = f + 1;

                }

                if (type.equalsIgnoreCase("banner")){

                    // Holds each banner's column width in run order, filled through counter
                    // starting at zero.
                    int size[] = new int[f];
                    int counter = 0;

                    for (int w = resultPlace; w < f; w++){
                        BannerImageItem tempItem = bannerImagesListFilter.get(w);
                        String typeArr[] = tempItem.getType().split("-");

                        try {
                            // "banner-4" gives 4; a missing or non-numeric suffix falls back to 1
                            // column.
                            size[counter] = Integer.parseInt(typeArr[1]);
                        } catch (Exception e) {
                            size[counter] = 1;
                        }
                        counter++;
                    }
                    // Split banners into rows of at most 12 grid columns
                    int linearPlaces = 1;
                    int sizeInt = 0;
                    // One slot per banner, as a run never needs more rows than it has banners.
                    int groupTypeCount[] = new int[size.length];
                    // Greedy packing: a banner that would push the row total past 12 starts a new
                    // row, and groupTypeCount records how many banners each row holds. Example:
                    // widths 6, 6, 4 give rows [6,6] and [4], so linearPlaces is 2 and the counts
                    // are 2 and 1. A width above 12 still takes a row of its own.
                    for (int i = 0; i < size.length; i++) {
                        if (size[i] + sizeInt <= 12) {
                            sizeInt = sizeInt + size[i];
                        } else {
                            sizeInt = size[i];
                            linearPlaces = linearPlaces + 1;
                        }
                        groupTypeCount[linearPlaces - 1] += 1;
                    }


                    // Rows share PlaceParams, so each spans the holder width with wrap-content
                    // height; they are attached only after all cards exist.
                    LinearLayout horizPlace[] = new LinearLayout[linearPlaces];
                    for (int i = 0; i < linearPlaces; i++) {
                        horizPlace[i] = new LinearLayout(context);
                        horizPlace[i].setOrientation(LinearLayout.HORIZONTAL);
                        horizPlace[i].setLayoutParams(PlaceParams);
                    }

                    // counterPlace is the 1-based slot the next card would take in the current
                    // row; once it passes that row's count, the card moves to the next row. With
                    // counts 2 and 1, cards one and two land in row 0, and card three resets the
                    // counter and lands in row 1.
                    int counterPlace = 1;
                    int rowIndex = 0;


                    BannerImageItem band = new BannerImageItem();
                    for (int q = resultPlace; q < f; q++) {
                        band = bannerImagesListFilter.get(q);

                        final String bannerUrl = band.getUrl();
                        final String bannerTitle = band.getTitle();
                        // Parsed again with the same fallback as the packing step, so the card
                        // width matches the row it was packed into; the final copy lets the
                        // Picasso callback capture it.
                        String[] typeArr = band.getType().split("-");
                        int parsedType;
                        try {
                            parsedType = Integer.parseInt(typeArr[1]);
                        } catch (Exception e) {
                            parsedType = 1;
                        }
                        final int bannerType = parsedType;

                        final CardView bannerCard = new CardView(context);
                        // Transparent banners get no shadow; all others get a 2 dp elevation.
                        if (band.getTransparent()){
                            bannerCard.setCardElevation(GC.dpToPx(0));
                        } else {
                            bannerCard.setCardElevation(GC.dpToPx(2));
                        }
                        bannerCard.setUseCompatPadding(true);

                        final LinearLayout bannerLayout = new LinearLayout(context);
                        bannerLayout.setClickable(true);
                        bannerLayout.setFocusable(true);

                        // View.setForeground exists only from API 23, so older devices show no
                        // pressed highlight on the card.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            bannerLayout.setForeground(GC.getSelectedItemDrawable(context));
                        }

                        bannerCard.addView(bannerLayout);


                        final ImageView bannerImage = new ImageView(context);
                        bannerLayout.addView(bannerImage);

                        if (counterPlace > groupTypeCount[rowIndex]) {
                            counterPlace = 1;
                            rowIndex = rowIndex + 1;
                        }
                        counterPlace = counterPlace + 1;
                        horizPlace[rowIndex].addView(bannerCard);

                        bannerLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An empty url makes the click do nothing. Site links outside the
                                // static folder are resolved by GetPageInfo with the url and
                                // title, and everything else, static files included, goes to
                                // GC.gotoWebAddress.
                                if (!bannerUrl.isEmpty()) {
                                    if (bannerUrl.startsWith(context.getString(R.string.site_address)) &&
                                            !bannerUrl.startsWith(context.getString(R.string.site_static_folder))) {
                                        new GetPageInfo(context).execute(bannerUrl, bannerTitle);
                                    } else {
                                        GC.gotoWebAddress(bannerUrl, context);
                                    }
                                }
                            }
                        });
                        // The card is sized only once the image has loaded, because its height
                        // comes from the image's aspect ratio; until then it keeps its default
                        // params.
                        Picasso.with(context)
                                .load(band.getBanner())
                                .into(bannerImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Drawable bannerDrawable = bannerImage.getDrawable();
                                        int w = bannerDrawable.getIntrinsicWidth();
                                        int h = bannerDrawable.getIntrinsicHeight();
                                        float dependency = (float) w / (float) h;
                                        int screenWidth = GC.getScreenWidth(context);

                                        // The width is bannerType twelfths of the screen and the
                                        // height keeps the image ratio. Example: a 1080 px screen,
                                        // bannerType 6 and a 600x300 image give a ratio of 2.0, a
                                        // width of 540 and a height of round(90*6/2.0) = 270. The
                                        // height uses the integer screenWidth / 12 while the width
                                        // uses the float version, so on a 1000 px screen a column
                                        // counts as 83 for the height and 83.33 for the width.
                                        int dep = Math.round(screenWidth / 12 * bannerType / dependency);
                                        LinearLayout.LayoutParams ivLP = new LinearLayout.LayoutParams((int) ((screenWidth / 12f) * bannerType),
                                                dep
                                        );
                                        bannerCard.setLayoutParams(ivLP);

                                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT);

                                        bannerImage.setLayoutParams(imageParams);
                                        // FIT_XY fills the card exactly, since the card already
                                        // has the image's ratio.
                                        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);

                                        // Replaces the loaded drawable with the rounded-corner
                                        // bitmap that ImageHelper builds from its bitmap.
                                        Bitmap bt = ImageHelper.getRoundedCornerBitmap(((BitmapDrawable) bannerImage.getDrawable()).getBitmap(), 3);
                                        bannerImage.setImageBitmap(bt);
                                    }

                                    // On failure nothing is sized, so the card keeps its default
                                    // layout params and shows no image.
                                    @Override
                                    public void onError() {

                                    }

                                });

                    }
                    // Rows are added top to bottom in packing order.
                    for (int i = 0; i < linearPlaces; i++) {
                        bannerPlace.addView(horizPlace[i]);

                    }

                } else if (type.equalsIgnoreCase("slider")){
                    // Each record maps to a slide: the banner becomes the image url, the url
                    // becomes the link, and the title is copied.
                    BannerImageItem slide;
                    ArrayList<SliderImageItem> sliderImagesList = new ArrayList<>();
                    for (int r = resultPlace; r < f; r++){
                        slide = bannerImagesListFilter.get(r);
                        SliderImageItem slideImage = new SliderImageItem();
                        slideImage.setImageUrl(slide.getBanner());
                        slideImage.setTitle(slide.getTitle());
                        slideImage.setLink(slide.getUrl());
                        sliderImagesList.add(slideImage);
                    }

                    RelativeLayout sliderLayout = new RelativeLayout(context);
                    // Created with zero height, so any visible height has to come from later
                    // resizing of sliderLayout, which the delegate receives.
                    RelativeLayout.LayoutParams sliderLayoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    sliderLayout.setLayoutParams(sliderLayoutParameters);
                    bannerPlace.addView(sliderLayout);

                    InfiniteViewPager bannerSliderPager = new InfiniteViewPager(context);
                    RelativeLayout.LayoutParams sliderPagerParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    bannerSliderPager.setLayoutParams(sliderPagerParameters);
                    sliderLayout.addView(bannerSliderPager);

                    // This 15 dp strip is pinned to the bottom centre of the RelativeLayout, so it
                    // overlays the pager instead of sitting below it.
                    LinearLayout indicatorBoxMarginer = new LinearLayout(context);
                    RelativeLayout.LayoutParams indicatorBoxMarginerParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, GC.dpToPx(15));
                    indicatorBoxMarginerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    indicatorBoxMarginerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    indicatorBoxMarginer.setLayoutParams(indicatorBoxMarginerParameters);

                    LinearLayout indicatorBox = new LinearLayout(context);
                    RelativeLayout.LayoutParams indicatorBoxParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    indicatorBox.setPadding(GC.dpToPx(10),GC.dpToPx(3),GC.dpToPx(10),GC.dpToPx(3));
                    indicatorBox.setBackgroundResource(R.drawable.indicator_box);
                    indicatorBox.setLayoutParams(indicatorBoxParameters);

                    CircleIndicator sliderIndicator = new CircleIndicator(context);
                    RelativeLayout.LayoutParams indicatorParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    sliderIndicator.setLayoutParams(indicatorParameters);

                    indicatorBox.addView(sliderIndicator);
                    indicatorBoxMarginer.addView(indicatorBox);
                    sliderLayout.addView(indicatorBoxMarginer);

                    // With one slide or none there is nothing to page through, so the indicator is
                    // hidden.
                    if (sliderImagesList.size() <= 1)
                        indicatorBoxMarginer.setVisibility(View.GONE);

                    this.delegate.prepareSliderImages(bannerSliderPager, sliderIndicator, true, sliderImagesList, 1, 1, sliderLayout);



                } else if (type.equalsIgnoreCase("arrow_slider")){
                    BannerImageItem slide;
                    ArrayList<SliderImageItem> sliderImagesList = new ArrayList<>();
                    for (int r = resultPlace; r < f; r++){
                        slide = bannerImagesListFilter.get(r);
                        SliderImageItem slideImage = new SliderImageItem();
                        slideImage.setImageUrl(slide.getBanner());
                        slideImage.setTitle(slide.getTitle());
                        slideImage.setLink(slide.getUrl());
                        sliderImagesList.add(slideImage);
                    }

                    // Unlike the plain slider, this layout wraps its content and has no indicator.
                    RelativeLayout sliderLayout = new RelativeLayout(context);
                    RelativeLayout.LayoutParams sliderLayoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    sliderLayout.setLayoutParams(sliderLayoutParameters);
                    bannerPlace.addView(sliderLayout);

                    InfiniteViewPager bannerSliderPager = new InfiniteViewPager(context);
                    RelativeLayout.LayoutParams sliderPagerParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    bannerSliderPager.setLayoutParams(sliderPagerParameters);
                    sliderLayout.addView(bannerSliderPager);

                    this.categoryDelegate.prepareCategorySliderImages(sliderLayout, bannerSliderPager, true, sliderImagesList);

                } else if (type.equalsIgnoreCase("owl_slider")){
                    BannerImageItem slide;
                    ArrayList<SliderImageItem> sliderImagesList = new ArrayList<>();
                    for (int r = resultPlace; r < f; r++){
                        slide = bannerImagesListFilter.get(r);
                        SliderImageItem slideImage = new SliderImageItem();
                        slideImage.setImageUrl(slide.getBanner());
                        slideImage.setTitle(slide.getTitle());
                        slideImage.setLink(slide.getUrl());
                        sliderImagesList.add(slideImage);
                    }
                    if (sliderImagesList.size()>0) {
                            LinearLayout owlLayout = new LinearLayout(context);
                            owlLayout.setOrientation(LinearLayout.VERTICAL);

                            bannerPlace.addView(owlLayout);

                        // The header layout is chosen at runtime from the banner_brands_theme
                        // entry of global_config, so that layout must contain widget_box,
                        // full_list, infinity_rv and header_text, or a lookup below returns null
                        // and the next call on it throws.
                        int xmlId = GC.getXmlId(GC.getStringConfig(context,"global_config", "banner_brands_theme"));
                        // Inflated without a parent, so the root layout params from the XML are
                        // not applied; this is why widgetBox is given explicit params below.
                        View widgetHeaderXML = LayoutInflater.from(context).inflate(xmlId, null);

                        LinearLayout widgetBox = (LinearLayout) widgetHeaderXML.findViewById(R.id.widget_box);
                        LinearLayout.LayoutParams hblp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        widgetBox.setLayoutParams(hblp);

                        TypefacedButton fullListButton = (TypefacedButton) widgetHeaderXML.findViewById(R.id.full_list);
                        // measure(0,0) gives the button its natural width before any layout pass,
                        // so the header text can be padded by that width plus 10 dp.
                        fullListButton.measure(0,0);
                        fullListButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the Brands activity with no extras.
                                Intent brandsIntent = new Intent(context, Brands.class);
                                context.startActivity(brandsIntent);
                            }
                        });

                        RecyclerView owl_rv = (RecyclerView) widgetHeaderXML.findViewById(R.id.infinity_rv);
                        owl_rv.setPadding(0,GC.dpToPx(0), 0, GC.dpToPx(5));

                        TypefacedTextView headerText = (TypefacedTextView) widgetHeaderXML.findViewById(R.id.header_text);
                        headerText.setText(context.getString(R.string.brands_list));
                        headerText.setPadding(fullListButton.getMeasuredWidth() + GC.dpToPx(10), 0, 0, 0);

                        // Only widgetBox is added to owlLayout, not the inflated root.
                        owlLayout.addView(widgetBox);

                        this.owlSliderDelegate.prepareOwlSliderImages(owlLayout, owl_rv, sliderImagesList);
                    }
                }
                }
            }
    }


    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode, String title, String brandId, String task, String entry) {
            // Passes every resolved field on to GC unchanged, with the stored context.
            GC.gotoPageByInfo(context, linkUrl, linkType, pageId, postId, moduleCode, title, brandId, task, entry);

    }
}
