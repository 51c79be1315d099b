/*
 * Shows a horizontal list of brand thumbnails in a RecyclerView, inflating one brands_holder row
 * per BrandItem and reporting taps to the caller. onBindViewHolder hands each item to
 * ModelViewHolder.bind, which loads the image with Picasso and sets a click handler that passes
 * the brand's name and id to the OnItemClickListener. New brands arrive through addItems, which
 * appends them and redraws every row.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.items.BrandItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HorizontalBrandsAdapter extends RecyclerView.Adapter<HorizontalBrandsAdapter.ModelViewHolder>
{
    private List<BrandItem> dataList = new ArrayList<BrandItem>();

    private final OnItemClickListener itemClickListener;
    Context context;
    /**
     * Prefix joined in front of each item's image name to build the URL that bind loads.
     */
    String imageUrl;

    public HorizontalBrandsAdapter(List<BrandItem> _dataList, Context _context, OnItemClickListener _listener, String _imageUrl)
    {
        // The caller's list object is kept as is, so addItems appends into that same list.
        dataList = _dataList;
        context = _context;
        itemClickListener = _listener;
        imageUrl = _imageUrl;
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.brands_holder, parent, false);
        return new ModelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position)
    {
        // A null list or an out-of-range position binds nothing and leaves the row as it was.
        if (dataList != null && position >= 0 && position < dataList.size())
        {
            final BrandItem dataItem = dataList.get(position);
            holder.bind(dataItem, itemClickListener);
        }
    }

    @Override
    public int getItemCount()
    {
        return dataList.size();
    }

    public void addItems(List<BrandItem> dataList)
    {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView thumbImage;

        ModelViewHolder(View itemView)
        {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.thumb_image);

        }

        public void bind(final BrandItem data, final OnItemClickListener listener)
        {
            GC.monitorLog("data.getImageName(): " + data.getImageName());
            if (!data.getImageName().isEmpty()) {
                Picasso.with(context).load(data.getImageName()).into(thumbImage);
            }

            // Picasso keeps one pending request per target view, so this load into thumbImage
            // supersedes the one started above. With an empty image name the URL is just the
            // prefix, and it is empty only when both the prefix and the name are empty.
            String Url = imageUrl + data.getImageName();
            if (!Url.isEmpty()) {
                Picasso.with(context).load(Url).into(thumbImage);
            } else {
                thumbImage.setImageBitmap(null);
            }

            // The listener is set again on each bind so a recycled row reports the brand it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(data.getName(), data.getId());
                }
            });
        }

    }

    public interface OnItemClickListener
    {
        void onItemClick(String title, String brandId);
    }

}
