/*
 * Lists brands with a logo that Picasso loads from a base URL joined to each item's image name.
 * Tapping a row opens CategoryProducts filtered to that brand. Each holder stores the position it
 * was last bound to. Its click listener, set once in the constructor, looks the brand up in
 * dataList at that position. addItems appends to the shared list and rebinds all rows.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brareza.doorehami.CategoryProducts;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.BrandItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BrandsVerticalAdapter extends RecyclerView.Adapter<BrandsVerticalAdapter.BrandViewHolder> {
    Context context;
    String imageUrl;
    private List<BrandItem> dataList = new ArrayList<>();

    public BrandsVerticalAdapter(List<BrandItem> _dataList, Context _context, String _imageUrl){
        // The caller's list is kept by reference, so addItems also grows it.
        dataList = _dataList;
        context = _context;
        imageUrl = _imageUrl;
    }

    @Override
    public BrandsVerticalAdapter.BrandViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {

        return new BrandsVerticalAdapter.BrandViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vertical_brand_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BrandsVerticalAdapter.BrandViewHolder holder, int position) {

        final BrandItem dataItem = dataList.get(position);
        // The constructor's click listener has no item of its own. It relies on this stored
        // bind-time position to find the brand.
        holder.setPosition(position);

        String Url = imageUrl + dataItem.getImageName();

        // The URL is empty only when both the base and the image name are empty. In that case the
        // logo is cleared so a recycled row shows no stale image.
        if(!Url.isEmpty())
        {
            Picasso.with(context).load(Url).into(holder.brandLogo);
        }
        else
        {
            holder.brandLogo.setImageBitmap(null);
        }
        holder.brandName.setText(dataItem.getName());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<BrandItem> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * Inner class, so its listener reads the adapter's current dataList and context at tap time.
     */
    class BrandViewHolder extends RecyclerView.ViewHolder {
        private int position;
        ImageView brandLogo;
        TypefacedTextView brandName;

        public void setPosition(int position) {
            this.position = position;
        }

        BrandViewHolder(View itemView) {
            super(itemView);
            brandLogo = (ImageView)itemView.findViewById(R.id.brand_logo);
            brandName = (TypefacedTextView)itemView.findViewById(R.id.brand_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GC.monitorLog("Brand Clicked!!!: " + dataList.get(position).getId());
                    Intent i = new Intent(context, CategoryProducts.class);
                    // For example, brand id 7 gives the extra "&brand_id=7". The page title is the
                    // brand_products_list string plus the brand name, and the order is "new".
                    i.putExtra("categoryUrlExtra", "&brand_id=" + dataList.get(position).getId());
                    i.putExtra("pageTitle", context.getString(R.string.brand_products_list)+ " " + dataList.get(position).getName());
                    i.putExtra("order", "new");
                    context.startActivity(i);
                }
            });

        }
    }
}
