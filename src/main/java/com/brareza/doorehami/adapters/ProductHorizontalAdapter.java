/*
 * Binds a list of product summaries to horizontally scrolled cards whose layout and styling are
 * chosen by the theme string given at construction. onCreateViewHolder inflates the themed layout
 * and can widen the thumbnail to suit the screen. The holder's bind fills the title, price, an
 * optional struck-through old price and discount tag, loads the image with Picasso, and then sizes
 * it once the cell has a width. Tapping a card starts ProductPage with the bound item's id and
 * title. lastPosition, leftPadding, rightPadding and thumbImageHeight live on the adapter, so
 * every holder reads and overwrites the same values.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.ProductPage;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.ImageHelper;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.ProductHorizontalItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProductHorizontalAdapter extends RecyclerView.Adapter {


    /**
     * Horizontal padding of the old-price view as inflated. Each new holder overwrites these
     * values, and bind applies them only while an old price is shown.
     */
    int leftPadding = 0, rightPadding = 0 ;
    // to prevent recur animation
    int lastPosition = 0;
    Context context;
    private ArrayList<ProductHorizontalItem> mDataSet;
    String theme;
    /**
     * Last height computed by any holder, reused when a later measurement gives zero or less; it
     * starts at 0.
     */
    int thumbImageHeight = 0;
    /**
     * The list is kept by reference, so addItems also grows the caller's list. The theme is read
     * again by every bind.
     */
    public ProductHorizontalAdapter(ArrayList<ProductHorizontalItem> _horizontalList, Context _context, String _theme) {

        context = _context;
        mDataSet = _horizontalList;
        theme = _theme;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // "special" and "long" share one layout, and any unlisted theme, such as "fade", gets the
        // same layout as "normal".
        switch (theme) {
            case "normal":
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products1, parent, false);
                break;
            case "model2":
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products2, parent, false);
                break;
            case "beautiful":
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products3, parent, false);
                break;
            case "box":
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products4, parent, false);
                break;
            case "lite":
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products5, parent, false);
                break;
            case "lite_box":
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products8, parent, false);
                break;
            case "special":
            case "long":
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products7, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.infinity_products1, parent, false);
        }
        // stretch the thumb to fit the screen width when the screen is wide enough
        if (GC.getBoolConfig(context, "global_config", "fit_screen_thumbs")) {
            // The widening applies only when the screen width in dp is more than 10 above the
            // thumb dimension converted to dp. The new width comes from
            // GC.getDynamicThumbWidthInPx, given the base width in px, false, 5dp in px and the
            // screen width.
            if (((AppStarter) context.getApplicationContext()).screenWidthInDIP > (GC.pxToDp((int) context.getResources().getDimension(R.dimen.product_thumb_width)) + 10)) {
                View productThumb = v.findViewById(R.id.thumb_box);
                ViewGroup.LayoutParams productThumbParams = productThumb.getLayoutParams();
                int thumbImageWidth = (int) context.getResources().getDimension(R.dimen.product_thumb_width);
                productThumbParams.width = Math.round(GC.getDynamicThumbWidthInPx(thumbImageWidth, false, GC.dpToPx(5), GC.getScreenWidth(context)));
                productThumb.setLayoutParams(productThumbParams);
            }
        }
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder mHolder = (ViewHolder) holder;
        // For a null list or an out-of-range position nothing is rebound, so the recycled holder
        // keeps its previous content.
        if (mDataSet != null && position >= 0 && position < mDataSet.size()) {
            ProductHorizontalItem productHorizontalItem = mDataSet.get(position);
            mHolder.bind(productHorizontalItem);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Appends to the same list the adapter reads from and redraws every row rather than only the
     * new ones.
     */
    public void addItems(List<ProductHorizontalItem> dataList) {
        mDataSet.addAll(dataList);
        notifyDataSetChanged();
    }


    /**
     * Holds one card's views plus the id and title from its latest bind, which onClick sends on.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TypefacedTextView titleView;
        private TypefacedTextView priceView;
        private TypefacedTextView oldPriceView;
        private TypefacedTextView offTextView;
        private ImageView imageView;
        private ImageView placeHolder;
        private String id;
        private String title;

        public ViewHolder(View convertView) {
            super(convertView);
            itemView.setOnClickListener(this);
            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            priceView = (TypefacedTextView) itemView.findViewById(R.id.price);
            oldPriceView = (TypefacedTextView) itemView.findViewById(R.id.old_price);
            imageView = (ImageView) itemView.findViewById(R.id.thumb_image);
            placeHolder = (ImageView) itemView.findViewById(R.id.place_holder);
            offTextView = (TypefacedTextView) itemView.findViewById(R.id.off_text);




            leftPadding = oldPriceView.getPaddingLeft();
            rightPadding = oldPriceView.getPaddingRight();
        }

        @Override
        public void onClick(View v) {
            // The activity is started from the adapter's context, with extras "uniqueId" and
            // "productTitle" taken from the holder's latest bind.
            Intent productIntent = new Intent(context,ProductPage.class);
            productIntent.putExtra("uniqueId",id);
            productIntent.putExtra("productTitle",title);
            context.startActivity(productIntent);
        }


        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void bind(ProductHorizontalItem data){
            // animation
            if (GC.getBoolConfig(context, "global_config", "animation_tnumb_scroll")){
                // A card animates only past position 10 and beyond the last animated position. For
                // example, position 11 animates and sets lastPosition to 11; scrolling back to 5
                // does not animate, and position 12 does.
                if ((getAdapterPosition() > lastPosition) && getAdapterPosition() > 10) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.thumb_from_left);
                    itemView.startAnimation(animation);
                    lastPosition = getAdapterPosition();
                }
            }
            setId(data.getUniqueId());
            setTitle(data.getTitle());
            titleView.setText(data.getTitle());
            // INVISIBLE keeps the view's space and GONE removes it, so only special and long
            // reserve room for the discount tag. Visibility is set on every bind because holders
            // are recycled.
            if (theme.equalsIgnoreCase("special") || theme.equalsIgnoreCase("long")) {
                offTextView.setVisibility(View.INVISIBLE);
            } else {
                offTextView.setVisibility(View.GONE);
            }
            // Box-style themes recolor both prices here, before the status check can turn the
            // price green.
            if (theme.equalsIgnoreCase("box") || theme.equalsIgnoreCase("lite") || theme.equalsIgnoreCase("lite_box")) {
                oldPriceView.setTextColor(Color.parseColor("#4a4a4a"));
                priceView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (theme.equalsIgnoreCase("model2") || theme.equalsIgnoreCase("special") || theme.equalsIgnoreCase("long")) {
                oldPriceView.setVisibility(View.INVISIBLE);
            } else {
                oldPriceView.setVisibility(View.GONE);
            }
            if (theme.equalsIgnoreCase("special") || theme.equalsIgnoreCase("long")) {
                priceView.setGravity(Gravity.RIGHT);
            } else {
                priceView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            // Padding is cleared first and restored only in the discounted branch, so a recycled
            // card that once showed an old price does not keep its padding.
            oldPriceView.setPadding(0, 0, 0, 0);
            // Status 1 shows a formatted price with the currency word; 0, 2, 3 and 4 show fixed
            // messages; any other value sets no price text.
            if (data.getProductStatus() == 1) {
                priceView.setText(GC.toPersianMoney(data.getPrice()) + " " + context.getString(R.string.toman));
                // An old price of "0", compared as text, means there is no discount. The old price
                // stays hidden, and box-style themes turn the price green.
                if (data.getOldPrice().equalsIgnoreCase("0")) {
                    if (theme.equalsIgnoreCase("box") || theme.equalsIgnoreCase("lite") || theme.equalsIgnoreCase("lite_box")) {
                        priceView.setTextColor(Color.parseColor("#01aa15"));
                    }
                } else {
                    if (theme.equalsIgnoreCase("special") || theme.equalsIgnoreCase("long")) {
                        priceView.setGravity(Gravity.RIGHT);
                    } else {
                        priceView.setGravity(Gravity.LEFT);
                    }
                    oldPriceView.setPadding(leftPadding, 0, rightPadding, 0);
                    oldPriceView.setText(GC.toPersianMoney(data.getOldPrice()));
                    oldPriceView.setVisibility(View.VISIBLE);
                    if (!theme.equalsIgnoreCase("fade"))
                        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // apply offTag
                    int price = Integer.parseInt(data.getPrice());
                    if (price > 0) {
                        if (GC.getBoolConfig(context, "global_config", "has_offTag")) {
                            int oldPrice = Integer.parseInt(data.getOldPrice());
                            // This is the percentage off relative to the old price. For example,
                            // an old price of 200000 and a price of 150000 give 50000 / 200000 *
                            // 100 = 25.0, formatted as "25.0" and passed to GC.toPersianNumber.
                            float off = ((float)(oldPrice - price) / oldPrice) * 100;
                            // fill offTag
                            if (offTextView.getTag().equals("notag")) {
                                offTextView.setText(GC.toPersianNumber(String.format("%.1f", off)) + "% " + context.getString(R.string.off));
                            }
                            else {
                                offTextView.setText(GC.toPersianNumber(String.format("%.1f", off)) + "%");
                            }
                            offTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                priceView.setGravity(Gravity.CENTER_HORIZONTAL);
                if (data.getProductStatus() == 2) {
                    priceView.setText(context.getString(R.string.coming_soon));
                } else if (data.getProductStatus() == 0) {
                    priceView.setText(context.getString(R.string.dont_exist));
                } else if (data.getProductStatus() == 3) {
                    priceView.setText(context.getString(R.string.madking_finished));
                } else if (data.getProductStatus() == 4) {
                    priceView.setText(context.getString(R.string.contact_for_info));
                }
            }
            // The previous picture is cleared and the placeholder shown before loading, so a
            // recycled card does not display another product's image meanwhile.
            imageView.setImageBitmap(null);
            placeHolder.setVisibility(View.VISIBLE);
            if (!data.getImageUrl().isEmpty()) {
                Picasso.with(context)
                        .load(data.getImageUrl())
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                placeHolder.setVisibility(View.GONE);
                                // The drawable Picasso placed in the view is read back as a bitmap
                                // and replaced by a rounded-corner copy, with 5 passed as the
                                // radius.
                                Bitmap imageBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                Bitmap roundedImage = ImageHelper.getRoundedCornerBitmap(imageBitmap, 5);
                                imageView.setImageBitmap(roundedImage);
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                // a load still running for the row's earlier item must not fill it
                Picasso.with(context).cancelRequest(imageView);
            }
            // size the image by the cell width once it is laid out
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // The height is the cell width minus 20dp and 2px, times the application's
                    // thumbImage[2]. For example, a 300px cell at density 2 with a factor of 1.0
                    // gives (300 - 40 - 2) * 1.0 = 258px.
                    int cellWidth = itemView.getWidth();
                    RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    float _width = cellWidth - GC.dpToPx(20) - 2;
                    imageViewParams.height = Math.round(_width * ((AppStarter)context.getApplicationContext()).thumbImage[2]);
                    // A zero or negative result, for example when the cell is no wider than 20dp
                    // plus 2px, falls back to the last height stored by any holder.
                    if (imageViewParams.height <= 0){
                        imageViewParams.height = thumbImageHeight;
                    }
                    imageView.setLayoutParams(imageViewParams);
                    // The value is stored even when it came from the fallback, so the shared
                    // height only changes when a computation is positive.
                    thumbImageHeight = imageViewParams.height;
                }
            });
        }
    }
}
