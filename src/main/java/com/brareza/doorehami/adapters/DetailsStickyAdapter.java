/*
 * Feeds a sticky-header list from two lists: items supply the rows, and each item's headerId text,
 * parsed as an int, picks a label from headers. getView and getHeaderView both reuse the
 * convertView the list hands back and inflate a layout only when none is given. getHeaderId serves
 * two purposes: the sticky list groups neighbouring rows that share an id under one header, and
 * getHeaderView uses the same id as an index into headers.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brareza.doorehami.R;
import com.brareza.doorehami.items.StickyDetailsHeader;
import com.brareza.doorehami.items.StickyDetailsItem;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Product attributes as label/value rows under sticky headers. A row's headerId is the index of
 * its header in the header list; "-1" (rows before the first header) shows an empty header.
 */
public class DetailsStickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    /**
     * Both lists are held by reference rather than copied. Changes made by the caller show up
     * after notifyDataSetChanged.
     */
    private ArrayList<StickyDetailsHeader> headers;
    private ArrayList<StickyDetailsItem> items;

    public DetailsStickyAdapter(Context context, ArrayList<StickyDetailsHeader> headers, ArrayList<StickyDetailsItem> items) {
        inflater = LayoutInflater.from(context);
        this.headers = headers;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids move whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.details_item, parent, false);
        }
        StickyDetailsItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.label)).setText(item.getLabel());
        ((TextView) convertView.findViewById(R.id.value)).setText(item.getValue());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sticky_header, parent, false);
        }
        // This narrows the long from getHeaderId back to the int index it was parsed from.
        int headerPlace = (int) getHeaderId(position);
        ((TextView) convertView.findViewById(R.id.text)).setText(headerPlace < 0 ? "" : headers.get(headerPlace).getLabel());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // headerId must be decimal integer text. For example, "2" puts the row under
        // headers.get(2), and any negative value such as "-1" gets the empty header.
        return Integer.parseInt(items.get(position).getHeaderId());
    }
}
