/*
 * Lists live search results for a page search as RecyclerView rows. The row at adapter position 0
 * is styled as a non-clickable heading and the rest as bordered, tappable results.
 * onBindViewHolder passes each SearchResultItem to ModelViewHolder.bind, which sets the text and
 * then, depending on position, picks fonts from the AppStarter application along with text size
 * and padding. When the adapter's type is "brand", result rows also show a Picasso-loaded
 * thumbnail. Taps on result rows reach the OnItemClickListener with the item's title and unique
 * id.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.SearchResultItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LivePageSearchAdapter extends RecyclerView.Adapter<LivePageSearchAdapter.ModelViewHolder>
{
    private List<SearchResultItem> dataList = new ArrayList<SearchResultItem>();
    private final OnItemClickListener itemClickListener;
    /**
     * Row style selector, compared case-insensitively against "brand"; the constructor overwrites
     * this default.
     */
    String type = "page";
    Context context;

    public LivePageSearchAdapter(List<SearchResultItem> _dataList, Context _context, OnItemClickListener _listener, String _type)
    {
        dataList = _dataList;
        context = _context;
        itemClickListener = _listener;
        type = _type;
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_search_holder, parent, false);
        return new ModelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position)
    {
        // A null list or an out-of-range position leaves the row unbound.
        if (dataList != null && position >= 0 && position < dataList.size())
        {
            final SearchResultItem dataItem = dataList.get(position);
             holder.bind(dataItem, itemClickListener);
        }
    }

    @Override
    public int getItemCount()
    {
        return dataList.size();
    }

    public void addItems(List<SearchResultItem> dataList)
    {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder
    {
        private TypefacedTextView searchText;
        private ImageView thumbImage;
        private LinearLayout searchItem;

        ModelViewHolder(View itemView)
        {
            super(itemView);
            searchText = itemView.findViewById(R.id.search_text);
            searchItem = itemView.findViewById(R.id.search_item_layout);
            thumbImage = itemView.findViewById(R.id.thumb_image);
        }

        public void bind(final SearchResultItem data, final OnItemClickListener listener)
        {
            searchText.setText(data.getTitle());

            // getAdapterPosition gives the row's current place in the adapter, so the first row
            // takes the heading style whichever holder is recycled into it.
            if(getAdapterPosition() == 0)
            {
                thumbImage.setVisibility(View.GONE);
                searchItem.setBackgroundColor(Color.TRANSPARENT);
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // Requires the application object to be an AppStarter, which supplies the shared
                // bold and light typefaces.
                searchText.setTypeface(((AppStarter)context.getApplicationContext()).getBoldFont());
                searchItem.setPadding(GC.dpToPx(0),GC.dpToPx(5),GC.dpToPx(5),GC.dpToPx(5));
            }
            else
            {
                // Background, text size, font and padding are all set again here, so a holder
                // reused from position 0 drops the heading look.
                searchItem.setBackgroundResource(R.drawable.search_text_border_around);
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                searchText.setTypeface(((AppStarter)context.getApplicationContext()).getLightFont());
                searchItem.setPadding(GC.dpToPx(10),GC.dpToPx(5),GC.dpToPx(10),GC.dpToPx(5));

                if (type.equalsIgnoreCase("brand"))
                {
                    thumbImage.setVisibility(View.VISIBLE);
                    // Clearing first stops a recycled row from showing the previous result's image
                    // while the new one loads, or when this result has no image.
                    thumbImage.setImageBitmap(null);

                    if (!data.getImage().isEmpty())
                    {
                        Picasso.with(context).load(data.getImage()).into(thumbImage);
                    }
                }
            }

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position is read at tap time. Position 0 is the heading, and -1
                    // (RecyclerView.NO_POSITION) means the row is leaving the layout, so taps in
                    // both cases are ignored.
                    if(getAdapterPosition() > 0)
                    {
                        listener.onItemClick(data.getTitle(), data.getUniqueId());
                    }
                }
            });
        }

    }

    public interface OnItemClickListener
    {
        void onItemClick(String title, String uniqueId);
    }

}
