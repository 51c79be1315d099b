/*
 * Shows basket lines in a RecyclerView, inflating one of two row layouts depending on the theme
 * string. Each row is filled with count or unit, optional variant, unit price, line total and
 * image. Numbers are formatted through GC's Persian helpers. Tapping a row's top panel opens
 * ProductPage for that product. The remove button carries a tag naming position, product and
 * variant. removeAt drops an entry from the shared list and notifies the view, and getSumPrices
 * totals the line prices.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.doorehami.ProductPage;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.BasketProductItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BasketItemAdapter extends RecyclerView.Adapter<BasketItemAdapter.MyViewHolder> {

    /**
     * Held by reference, so removeAt also removes from the caller's list.
     */
    private ArrayList<BasketProductItem> basketList;
    Context activityContext;
    /**
     * "normal" (any case) selects basket_list_item and any other value selects basket_list_item2.
     * "advanced" also changes row padding. A null theme throws in onCreateViewHolder.
     */
    String theme;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TypefacedTextView titleView, priceView, sumPriceView, variantView, variantTitleView, countView, countTitle, sumPriceTitle;
        private ImageButton btnRemove;
        RelativeLayout basketTopPanel;
        RelativeLayout basketItem;
        private ImageView imageView;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView)view.findViewById(R.id.thumbImage);
            titleView = (TypefacedTextView) view.findViewById(R.id.title);
            variantTitleView = (TypefacedTextView) view.findViewById(R.id.variant_title);
            variantView = (TypefacedTextView) view.findViewById(R.id.variant);
            countView = (TypefacedTextView) view.findViewById(R.id.count);
            priceView = (TypefacedTextView) view.findViewById(R.id.price);
            sumPriceView = (TypefacedTextView) view.findViewById(R.id.sum_price);
            btnRemove = (ImageButton)  view.findViewById(R.id.remove);
            basketTopPanel = (RelativeLayout) view.findViewById(R.id.basket_top_panel);
            basketItem = (RelativeLayout) view.findViewById(R.id.basket_item);
            countTitle = (TypefacedTextView) view.findViewById(R.id.count_title);
            sumPriceTitle = (TypefacedTextView) view.findViewById(R.id.sum_price_title);
        }
    }


    public BasketItemAdapter(ArrayList<BasketProductItem> _basketList, Context _context, String _theme) {
        activityContext = _context;
        basketList = _basketList;
        theme = _theme;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if(theme.equalsIgnoreCase("normal")) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.basket_list_item, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.basket_list_item2, parent, false);
        }
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final BasketProductItem newItem = basketList.get(position);

        // Extra 75dp bottom padding only on the last row of the advanced theme. A recycled row
        // gets its plain padding back.
        if(theme.equalsIgnoreCase("advanced") && position == basketList.size()-1) {
            // GC.dpToPx converts the dp values to pixels before setPadding, which takes pixels.
            holder.basketItem.setPadding(GC.dpToPx(10), GC.dpToPx(5), GC.dpToPx(10), GC.dpToPx(75));
        } else if(theme.equalsIgnoreCase("advanced")) {
            holder.basketItem.setPadding(GC.dpToPx(10), GC.dpToPx(5), GC.dpToPx(10), GC.dpToPx(5));
        }

        final String productId = newItem.getProductId();
        final String productTitle = newItem.getTitle();

        // An empty unit means a plain count labelled with R.string.number. Otherwise the unit text
        // follows the count: count 3 with unit "kg" shows the Persian-formatted 3 followed by "
        // kg".
        if(newItem.getProductUnit().isEmpty()) {
            holder.countTitle.setText(activityContext.getString(R.string.count));
            holder.countView.setText(GC.toPersianNumber(newItem.getCount()) + " " + activityContext.getString(R.string.number));
            holder.sumPriceTitle.setText(activityContext.getString(R.string.full_price) + "(" + GC.toPersianMoney(newItem.getCount()) + " " + activityContext.getString(R.string.number) + "):");
        }
        else {
            holder.countTitle.setText(activityContext.getString(R.string.howmany));
            holder.sumPriceTitle.setText(activityContext.getString(R.string.full_price) + "(" + GC.toPersianMoney(newItem.getCount()) + " " + newItem.getProductUnit() + "):");
            holder.countView.setText(GC.toPersianNumber(newItem.getCount()) + " " + newItem.getProductUnit());
        }

        // For example, position 2, product "15" and variant "4" give the tag "2_15_4". The
        // position is the one at bind time, which is why removeAt rebinds the rows after it.
        holder.btnRemove.setTag(position + "_" + newItem.getProductId() + "_" + newItem.getVariantId());
        // The product id becomes the button's view id, so a non-numeric id throws
        // NumberFormatException during binding.
        holder.btnRemove.setId(Integer.parseInt(newItem.getProductId()));

        holder.titleView.setText(newItem.getTitle());
        // Visibility is set in both branches because a recycled row may arrive with the other
        // state.
        if(newItem.getVariantTitle().isEmpty()) {
            holder.variantView.setVisibility(View.GONE);
            holder.variantTitleView.setVisibility(View.GONE);
        } else {
            holder.variantView.setVisibility(View.VISIBLE);
            holder.variantTitleView.setVisibility(View.VISIBLE);
            holder.variantView.setText(newItem.getVariantTitle());
        }
        holder.priceView.setText(GC.toPersianMoney(newItem.getPrice()) + " " + activityContext.getString(R.string.toman));
        holder.sumPriceView.setText(GC.toPersianMoney(newItem.getProductPrice().toString()) + " " + activityContext.getString(R.string.toman));

        // In the placeholder path, a pending Picasso load for this ImageView is cancelled, so a
        // late image from the row's previous item cannot overwrite the placeholder.
        if(!newItem.getImageUrl().isEmpty()) {
            Picasso.with(activityContext).load(newItem.getImageUrl()).into(holder.imageView);
        }
        else {
            Picasso.with(activityContext).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.placeholder);
        }

        // The listener captures this bind's final productId and productTitle, so a recycled row
        // opens the product it currently shows.
        holder.basketTopPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent productIntent = new Intent(activityContext, ProductPage.class);
                productIntent.putExtra("uniqueId", productId);
                productIntent.putExtra("productTitle", productTitle);
                activityContext.startActivity(productIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return basketList.size();
    }


    public void removeAt(int position) {
        try {
            // An out-of-range position throws here and is only logged. In that case the adapter is
            // not notified.
            basketList.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed position onward so that their position-based tags
            // and the last-row padding are refreshed. For example, removing index 1 of 5 leaves 4
            // items and notifies a change from 1 with count 4.
            notifyItemRangeChanged(position, basketList.size());
        } catch (Exception e) {
            GC.monitorLog("Basket Item Remove: Catch error: " + e.toString());
        }
    }

    public Long getSumPrices(){
        // Starts at 0, so an empty basket sums to 0. Each item's getProductPrice is added with
        // boxing into a Long.
        Long sum = 0L;
        for (BasketProductItem item : basketList)
        {
            sum += item.getProductPrice();
        }
        return sum;
    }

}
