/*
 * Backs a list view with an ArrayAdapter of product search results, filling each
 * live_search_products_item row with a result's title and a Picasso-loaded thumbnail.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareza.doorehami.R;
import com.brareza.doorehami.items.SearchResultItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LiveSearchProductsAdapter extends ArrayAdapter<SearchResultItem>
{
    /**
     * The same list given to the ArrayAdapter superclass; getView reads it directly for the title
     * and image.
     */
    List<SearchResultItem> items;
    Context context;

        public LiveSearchProductsAdapter(Context _context, int resource, List<SearchResultItem> _items)
        {
            super(_context, resource, _items);
            items = _items;
            context = _context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            // A recycled convertView is reused as is, and a new row is inflated without a parent
            // only when none is offered.
            if (v == null)
            {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.live_search_products_item, null);
            }

            SearchResultItem p = getItem(position);
            if (p != null)
            {
                TextView titleView = v.findViewById(R.id.label);
                ImageView imageView = v.findViewById(R.id.thumb_image);
                titleView.setText(items.get(position).getTitle());
                String imageUrl = items.get(position).getImage();

                    // The old bitmap is cleared before loading so a reused row never shows the
                    // previous product's picture, and it stays blank when the image URL is empty.
                    imageView.setImageBitmap(null);
                    if (!imageUrl.isEmpty())
                    {
                        Picasso.with(context).load(imageUrl).into(imageView);
                    }

            }
            return v;
        }

}
