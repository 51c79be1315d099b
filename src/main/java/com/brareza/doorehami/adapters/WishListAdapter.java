/*
 * Displays wish-list products in a RecyclerView with an image, a title and a price line chosen by
 * product status, and opens ProductPage when a row is tapped. Tapping a row's remove label starts
 * a SetProductWish request carrying that row's adapter position. getWishStatus receives the
 * result, drops the row through removeAt and clears the task field so another removal can start.
 * When removeAt empties the list, the ifListEmpty callback fires. Thumbnail heights are recomputed
 * after layout from the measured width, with a per-view-mode cache used while the width is still
 * zero.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import com.brareza.doorehami.customclasses.SetProductWish;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.WishListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class WishListAdapter extends RecyclerView.Adapter<WishListAdapter.WishViewHolder> implements SetProductWish.SetWish {

    private List<WishListItem> dataList = new ArrayList<>();
    /**
     * Last computed thumbnail height for each view mode: index 0 for the "single" category view,
     * index 1 for any other; both start at 0.
     */
    private int verticalThumbImageHeight[]=new int[2];
    /**
     * Holds the removal request in flight; while it is non-null, further remove taps only log a
     * message until getWishStatus resets it.
     */
    SetProductWish mWishAsyncTask = null;

    Context context;
    public ifListEmpty onWishListEmpty;

    public WishListAdapter(List<WishListItem> _dataList, Context _context, ifListEmpty _onWishListEmpty) {
        dataList = _dataList;
        context = _context;
        onWishListEmpty = _onWishListEmpty;
    }

    @Override
    public WishViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WishViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wishlist_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final WishViewHolder holder, int position) {
        final WishListItem currentItem = dataList.get(position);
        // Id and title are copied into the holder so the row click can build the ProductPage
        // intent without reading the list again.
        holder.setId(currentItem.getUniqueId());
        holder.setTitle(currentItem.getTitle());

        holder.titleView.setText(currentItem.getTitle());
        // The old price is hidden and the price centred on every bind, so a recycled row that
        // showed a discount doesn't keep it; only status 1 with an old price other than "0" turns
        // them back on.
        holder.oldPriceView.setVisibility(View.GONE);
        holder.priceView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Status 1 is the only one that shows a price; statuses 0, 2, 3 and 4 show a fixed message
        // instead, and any other value leaves the text from the previous bind.
        if (currentItem.getProductStatus() == 1) {
            holder.priceView.setText(GC.toPersianMoney(currentItem.getPrice()) + " " + context.getString(R.string.toman));
            if (!currentItem.getOldPrice().equalsIgnoreCase("0")) {
                // In the "single" view the old price gets the currency suffix; in other views only
                // the number is shown.
                if (((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) {
                    holder.oldPriceView.setText(GC.toPersianMoney(currentItem.getOldPrice()) + " " + context.getString(R.string.toman));
                } else {
                    holder.oldPriceView.setText(GC.toPersianMoney(currentItem.getOldPrice()));
                }
                holder.oldPriceView.setPaintFlags(holder.oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.priceView.setGravity(Gravity.LEFT);
                holder.oldPriceView.setVisibility(View.VISIBLE);
            }
        } else if (currentItem.getProductStatus() == 2) {
            holder.priceView.setText(context.getString(R.string.coming_soon));

        } else if (currentItem.getProductStatus() == 0) {
            holder.priceView.setText(context.getString(R.string.dont_exist));

        } else if (currentItem.getProductStatus() == 3) {
            holder.priceView.setText(context.getString(R.string.madking_finished));

        } else if (currentItem.getProductStatus() == 4) {
            holder.priceView.setText(context.getString(R.string.contact_for_info));
        }

        Picasso.with(context).load(currentItem.getImageUrl()).into(holder.imageView);

        // Posted so it runs after layout, when the image view has a width; the height is that
        // width multiplied by the third entry of AppStarter.thumbImage, e.g. a width of 200 px and
        // a factor of 1.5 give 300 px.
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                int cellWidth=holder.imageView.getWidth();
                RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                imageViewParams.height=Math.round(((AppStarter) context.getApplicationContext()).thumbImage[2]*cellWidth);

                // Reuse the last known height for this view mode when the width is not measured yet
                if(imageViewParams.height<=0){
                    // place is 1 for the "single" view and 2 otherwise, so place-1 indexes the
                    // cache; until a row in this mode has been measured, the cached value is 0.
                    int place = 2;
                    if (((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) {
                        place = 1;
                    }
                    imageViewParams.height=verticalThumbImageHeight[place-1];

                }else{
                    int place = 2;
                    if (((AppStarter) context.getApplicationContext()).categoryViewStatus.equalsIgnoreCase("single")) {
                        place = 1;
                    }
                    // A measured height is stored so rows laid out later in the same mode, before
                    // their width is known, can reuse it.
                    verticalThumbImageHeight[place-1]=imageViewParams.height;
                }
                holder.imageView.setLayoutParams(imageViewParams);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<WishListItem> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * notifyItemRangeChanged rebinds the rows from this position onward, so their holders report
     * updated adapter positions for later remove taps.
     */
    public void removeAt(int position) {
        dataList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, dataList.size());
        if (dataList.size() <= 0) {
            onWishListEmpty.onWishListEmpty();
        }
    }

    /**
     * Removes every row without calling the empty-list callback.
     */
    public void clearAll() {
        int size = dataList.size();
        dataList.clear();
        notifyItemRangeRemoved(0, size);
    }

    class WishViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TypefacedTextView titleView;
        private TypefacedTextView priceView;
        private TypefacedTextView oldPriceView;
        private ImageView imageView;
        private TypefacedTextView removeView;
        private String id, title;


        WishViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            imageView = (ImageView) itemView.findViewById(R.id.thumb_image);
            removeView = (TypefacedTextView) itemView.findViewById(R.id.remove);
            priceView = (TypefacedTextView) itemView.findViewById(R.id.price);
            oldPriceView = (TypefacedTextView) itemView.findViewById(R.id.old_price);
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mWishAsyncTask == null) {
                        mWishAsyncTask = new SetProductWish(WishListAdapter.this, context);
                        // The tapped row's position is stored on the task as extra, and
                        // getWishStatus removes the row at the removePosition it receives.
                        mWishAsyncTask.extra = getAdapterPosition();
                        mWishAsyncTask.execute(new String[]{context.getString(R.string.wish_product_url), id});
                    } else {
                        GC.monitorLog("mWishAsyncTask is not null so Dont Run Wish Product");
                    }
                }
            });
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void onClick(View clickedView) {
            Intent productIntent = new Intent(context, ProductPage.class);
            productIntent.putExtra("uniqueId", id);
            productIntent.putExtra("productTitle", title);
            context.startActivity(productIntent);
        }
    }

    @Override
    public void getWishStatus(boolean wished, String errorString, int errorCode, int removePosition) {
        GC.monitorLog("wished: " + wished);
        // An errorCode of -1 is treated as success, and the row is removed only when wished is
        // true; any other code shows errorString in a toast. The task field is cleared in every
        // case.
        if (errorCode == -1) {
            if (wished) {
                removeAt(removePosition);
                GC.makeToast(context, context.getString(R.string.product_delete_from_wish));
            }
        } else {
            GC.makeToast(context, errorString);
        }
        mWishAsyncTask = null;
    }

    public interface ifListEmpty {
        void onWishListEmpty();
    }

}
