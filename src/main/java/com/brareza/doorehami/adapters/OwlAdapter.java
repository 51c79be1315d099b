/*
 * Fills a RecyclerView with slider images, reusing the brands_holder row layout, and reports taps
 * with each image's title and link. onBindViewHolder passes each SliderImageItem to
 * ModelViewHolder.bind, which loads the image URL through Picasso and attaches the click handler.
 * addItems appends more images and redraws every row.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.items.SliderImageItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class OwlAdapter extends RecyclerView.Adapter<OwlAdapter.ModelViewHolder>
{
    private List<SliderImageItem> dataList = new ArrayList<SliderImageItem>();

    private final OnItemClickListener itemClickListener;
    /**
     * Set in the constructor, before RecyclerView asks for any holder, so both the holder
     * constructor and bind can use it.
     */
    Context context;

    public OwlAdapter(List<SliderImageItem> _dataList, Context _context, OnItemClickListener _listener)
    {
        dataList = _dataList;
        context = _context;
        itemClickListener = _listener;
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
        // A null list or an out-of-range position binds nothing.
        if (dataList != null && position >= 0 && position < dataList.size())
        {
            final SliderImageItem dataItem = dataList.get(position);
            holder.bind(dataItem, itemClickListener);
        }
    }

    @Override
    public int getItemCount()
    {
        return dataList.size();
    }

    public void addItems(List<SliderImageItem> dataList)
    {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout itemLayout;
        private ImageView thumbImage;

        ModelViewHolder(View itemView)
        {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            thumbImage = itemView.findViewById(R.id.thumb_image);
            // View.setForeground is available for a LinearLayout only from API 23 (M), so older
            // devices get no foreground drawable here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                itemLayout.setForeground(GC.getSelectedItemDrawable(context));
        }

        public void bind(final SliderImageItem data, final OnItemClickListener listener)
        {
            if(!data.getImageUrl().isEmpty())
            {
                Picasso.with(context).load(data.getImageUrl()).into(thumbImage);
            }

            // Picasso keeps one request per target view, so this load of the same URL supersedes
            // the one above. An empty URL clears the image instead, so a recycled row shows
            // nothing stale.
            String Url = data.getImageUrl();
            if (!Url.isEmpty())
                Picasso.with(context).load(Url).into(thumbImage);
            else
                thumbImage.setImageBitmap(null);

            // Rebuilt on each bind so a tap reports the title and link of the image the row now
            // shows.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onItemClick(data.getTitle(), data.getLink());
                }
            });
        }

    }

    public interface OnItemClickListener
    {
        void onItemClick(String title, String link);
    }

}
