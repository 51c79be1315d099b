/*
 * Binds category product results into a list whose row layout follows the application-wide
 * categoryViewStatus, either "single" or "double". onBindViewHolder sets the title and price text
 * by product status and loads the image with Picasso, rounding its corners in double mode only.
 * After layout it gives each image view a height once, keeping the last computed height per mode
 * in verticalThumbImageHeight as a fallback. MyViewHolder keeps the bound id and title so a tap
 * can open ProductPage.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.ProductPage;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.ImageHelper;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.ProductVerticalItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductVerticalAdapter extends RecyclerView.Adapter<ProductVerticalAdapter.MyViewHolder>  {


    public showRecycler delegate=null;

    private ArrayList<ProductVerticalItem> verticalList;
    Context context;
    /**
     * Last positive image height per mode: index 0 for "single" and index 1 for any other mode.
     */
    private int[] verticalThumbImageHeight = new int[2];
    public ProductVerticalAdapter(ArrayList<ProductVerticalItem> verticalList, Context _context , showRecycler _delegate) {
        this.context = _context ;
        this.verticalList = verticalList;
        delegate = _delegate;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // categoryViewStatus is read from the application object each time a holder is created, so
        // a mode change affects only holders created afterwards.
        if (((AppStarter)context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_product_item1, parent, false);
        }

        else if (((AppStarter)context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("double")) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_product_item2, parent, false);
        }

        return new MyViewHolder(itemView);

    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // No range check is made here, so the position must lie inside verticalList.
        ProductVerticalItem productItem = verticalList.get(position);

        holder.setId(productItem.getUniqueId());
        holder.setTitle(productItem.getTitle());
        holder.titleView.setText(productItem.getTitle());
        // Every bind hides the old price and centers the price, and only a discounted product
        // changes them, so recycled rows start from the plain state.
        holder.oldPriceView.setVisibility(View.GONE);
        holder.priceView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Status 1 shows the price, while 2, 0, 3 and 4 show fixed messages. Any other status sets
        // no price text.
        if(productItem.getProductStatus() == 1){
            holder.priceView.setText(GC.toPersianMoney(productItem.getPrice()) + " " + context.getString(R.string.toman));
            if(!productItem.getOldPrice().equalsIgnoreCase("0")){
                // Single mode adds the currency word to the old price; double mode shows the
                // number alone.
                if (((AppStarter)context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) {
                    holder.oldPriceView.setText(GC.toPersianMoney(productItem.getOldPrice()) + " " + context.getString(R.string.toman));
                }
                else {
                    holder.oldPriceView.setText(GC.toPersianMoney(productItem.getOldPrice()));
                }
                // The strike-through flag is OR-ed into the view's existing paint flags.
                holder.oldPriceView.setPaintFlags(holder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.priceView.setGravity(Gravity.LEFT);
                holder.oldPriceView.setVisibility(View.VISIBLE);
            }

        }
        else if (productItem.getProductStatus() == 2){
            holder.priceView.setText(context.getString(R.string.coming_soon));
        }
        else if (productItem.getProductStatus() == 0){
            holder.priceView.setText(context.getString(R.string.dont_exist));
        }
        else if (productItem.getProductStatus() == 3){
            holder.priceView.setText(context.getString(R.string.madking_finished));
        }
        else if (productItem.getProductStatus() == 4){
            holder.priceView.setText(context.getString(R.string.contact_for_info));
        }

        // The previous picture is cleared and the placeholder shown before loading, so a recycled
        // row does not show the wrong product meanwhile.
        holder.imageView.setImageBitmap(null);
        holder.placeHolder.setVisibility(View.VISIBLE);
        if(!productItem.getImageUrl().isEmpty()){
            Picasso.with(context)
                    .load(productItem.getImageUrl())
                    .into(holder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.placeHolder.setVisibility(View.GONE);

                            // Only double mode swaps Picasso's drawable for a rounded-corner copy
                            // of its bitmap, with 5 passed as the radius.
                            if (((AppStarter)context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("double")) {
                                Bitmap imageBitmap = ((BitmapDrawable) holder.imageView.getDrawable()).getBitmap();
                                Bitmap roundedImage = ImageHelper.getRoundedCornerBitmap(imageBitmap, 5);
                                holder.imageView.setImageBitmap(roundedImage);
                            }

                        }

                        @Override
                        public void onError() {

                        }
                    });
        } else {
            // a load still running for the row's earlier item must not fill it
            Picasso.with(context).cancelRequest(holder.imageView);
        }
        // size the image by its width once it is laid out, remembering the last height per view mode
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {

                // The width measured is the image view's own, not the row's. Both modes then use
                // the same formula: width times the application's thumbImage[2].
                int cellWidth = holder.imageView.getWidth();
                RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();


                // A positive height means this view was already sized, so a recycled holder keeps
                // its first height. MATCH_PARENT and WRAP_CONTENT are negative and do pass this
                // test.
                if (imageViewParams.height <= 0) {
                    if (((AppStarter)context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) {
                        imageViewParams.height = Math.round(cellWidth * ((AppStarter)context.getApplicationContext()).thumbImage[2]);
                    }
                    else if (((AppStarter)context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("double")) {
                        imageViewParams.height = Math.round(cellWidth * ((AppStarter)context.getApplicationContext()).thumbImage[2]);
                    }
                    // For example, an image view still 0px wide gives a height of 0, so the stored
                    // height for the current mode is used. A positive result is stored instead,
                    // for the next such case.
                    if (imageViewParams.height <= 0){
                        int place = (((AppStarter)context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) ? 1 : 2;
                        imageViewParams.height = verticalThumbImageHeight[place-1];
                    }
                    else {
                        int place = (((AppStarter)context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) ? 1 : 2;
                        verticalThumbImageHeight[place-1] = imageViewParams.height;
                    }
                    holder.imageView.setLayoutParams(imageViewParams);
                }
            }
        });
    }

    /**
     * Callback type of the delegate given to the constructor; its single method takes no
     * arguments.
     */
    public interface showRecycler{

        void showRecycleView();
    }

    @Override
    public int getItemCount() {
        return verticalList.size();
    }

    /**
     * Keeps the bound product's id and title, which a tap sends to ProductPage as "uniqueId" and
     * "productTitle" using the adapter's context.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private TypefacedTextView titleView;
        private TypefacedTextView priceView;
        private TypefacedTextView oldPriceView;
        private ImageView imageView;
        private ImageView placeHolder;
        private String id;
        private String title;
        RelativeLayout productThumb;

        public MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = (TypefacedTextView) view.findViewById(R.id.title);
            priceView = (TypefacedTextView) view.findViewById(R.id.price);
            oldPriceView = (TypefacedTextView) view.findViewById(R.id.old_price);
            imageView = (ImageView) view.findViewById(R.id.thumbImage);
            placeHolder = (ImageView) view.findViewById(R.id.place_holder);
            productThumb = (RelativeLayout) view.findViewById(R.id.thumb_box);


        }

        @Override
        public void onClick(View v) {
            Intent productIntent = new Intent(context,ProductPage.class);
            productIntent.putExtra("uniqueId",id);
            productIntent.putExtra("productTitle", title);
            context.startActivity(productIntent);
        }
        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
