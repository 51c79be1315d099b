/*
 * Feeds a sticky-header list whose rows are child pages and whose headers are their parent pages.
 * getView shows the child's title and image, loaded through Picasso and fetched again past its
 * caches when the application's clearPicassoPageImages flag is set. getHeaderId and getHeaderView
 * each find the child's parent by a linear search that matches the child's numeric parent field to
 * each parent's numeric id. Consecutive rows with the same header id are grouped under one header,
 * so children should arrive ordered by parent.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.StickyPageItem;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;
    Context context;
    ArrayList<StickyPageItem> listParentPages;
    ArrayList<StickyPageItem> listChildPages;

    public StickyAdapter(Context context, ArrayList<StickyPageItem> listParentPages, ArrayList<StickyPageItem> listChildPages) {
        inflater = LayoutInflater.from(context);

        this.listParentPages = listParentPages;
        this.listChildPages = listChildPages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listChildPages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the child's title string rather than the item.
        return listChildPages.get(position).getPageTitle();
    }

    @Override
    public long getItemId(int position) {
        // Row position doubles as id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row reuses the holder stored in its tag and skips inflation and view lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.category_page_sticky_items, parent, false);
            holder.title = (TypefacedTextView) convertView.findViewById(R.id.text);
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
            holder.stickyItemLayout = (LinearLayout) convertView.findViewById(R.id.sticky_item_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StickyPageItem pageChildItem = listChildPages.get(position);
        String titleItem = pageChildItem.getPageTitle();
        holder.title.setText(titleItem);
        // The image address must not be null; an empty one cancels any pending load and clears the
        // row's image.
        if (!pageChildItem.getPageImage().isEmpty()) {
            boolean clearPicasso = ((AppStarter) context.getApplicationContext()).clearPicassoPageImages;
            // When set, the cached copy is dropped and both Picasso caches are skipped, so the
            // image is fetched again.
            if (clearPicasso) {
                Picasso.with(context).invalidate(pageChildItem.getPageImage());
                Picasso.with(context)
                        .load(pageChildItem.getPageImage())
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(holder.thumbImage);
            } else {
                Picasso.with(context)
                        .load(pageChildItem.getPageImage())
                        .into(holder.thumbImage);
            }
        } else {
            // A recycled row drops the image of the page it showed before.
            Picasso.with(context).cancelRequest(holder.thumbImage);
            holder.thumbImage.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * Header views are recycled the same way as rows, through a holder kept in the tag.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {

            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.sticky_header, parent, false);
            holder.header = (TypefacedTextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);

        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        int parentPlace;
        int childParentId;
        StickyPageItem pageChildItem = listChildPages.get(position);
        // The parent and id fields must hold integers, or parseInt throws NumberFormatException.
        childParentId = Integer.parseInt(pageChildItem.getPageParent());
        // find the parent page of this child
        for (parentPlace = 0; parentPlace < listParentPages.size(); parentPlace++) {
            StickyPageItem pageItem = listParentPages.get(parentPlace);
            if (childParentId == Integer.parseInt(pageItem.getPageId())) {
                break;
            }
        }

        // With no match the loop ends at parentPlace == size. Example: a parent field of "12" with
        // parents whose ids are 3 and 12 stops at parentPlace 1 and shows that parent's menu
        // title; an unknown parent gives an empty header.
        if (parentPlace < listParentPages.size()) {
            StickyPageItem pageItem = listParentPages.get(parentPlace);
            String headerText = pageItem.getMenuTitle();
            holder.header.setText(headerText);
        } else {
            holder.header.setText("");
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        int childParentId;
        StickyPageItem pageChildItem = listChildPages.get(position);
        childParentId = Integer.parseInt(pageChildItem.getPageParent());
        // Stays 0 when no parent matches, so every orphan child shares header id 0 and one blank
        // header.
        long parentUniqueId = 0;

        int parentPlace;
        for (parentPlace = 0; parentPlace < listParentPages.size(); parentPlace++) {
            StickyPageItem pageItem = listParentPages.get(parentPlace);
            if (childParentId == Integer.parseInt(pageItem.getPageId())) {
                // Same value as childParentId, widened to long.
                parentUniqueId = Long.parseLong(pageItem.getPageId());
                break;
            }
        }
        return parentUniqueId;
    }

    class ViewHolder {
        TypefacedTextView title;
        ImageView thumbImage;
        LinearLayout stickyItemLayout;
    }

    class HeaderViewHolder {
        TypefacedTextView header;
    }

}//end class
