/*
 * An ArrayAdapter that gives each StickyPageItem a view with its menu title and an optional image
 * loaded by Picasso. It reuses convertView when the list offers one.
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
import com.brareza.doorehami.items.StickyPageItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CategoryTabsAdapter extends ArrayAdapter<StickyPageItem> {

    List<StickyPageItem> items;
    Context context;

    public CategoryTabsAdapter(Context _context, int resource, List<StickyPageItem> _items) {
        super(_context, resource, _items);
        items = _items;
        context = _context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            // A new view is inflated only when no recycled view is offered.
            v = LayoutInflater.from(getContext()).inflate(R.layout.category_page_sticky_items, null);
        }

        // A null item leaves the view as it was, possibly still showing a previous item's content.
        StickyPageItem p = getItem(position);

        if (p != null) {
            TextView titleView = (TextView) v.findViewById(R.id.text);
            ImageView imageView = (ImageView) v.findViewById(R.id.thumbImage);

            titleView.setText(items.get(position).getMenuTitle());
            String imageUrl = items.get(position).getPageImage();
            // Clears the recycled view's old image first. With an empty URL the image stays blank.
            imageView.setImageBitmap(null);

            // A null page image makes isEmpty throw.
            if (!imageUrl.isEmpty()) {
                Picasso.with(context).load(imageUrl).into(imageView);
            }
        }
        return v;
    }
}
