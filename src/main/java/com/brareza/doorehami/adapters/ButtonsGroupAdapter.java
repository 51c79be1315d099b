/*
 * Renders a row of titled buttons for StickyPageItem entries. Each tap forwards the bound item to
 * the OnItemClickListener given at construction. onBindViewHolder sets the title and calls bind,
 * which attaches a fresh click listener for that item.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.StickyPageItem;

import java.util.ArrayList;

public class ButtonsGroupAdapter extends RecyclerView.Adapter<ButtonsGroupAdapter.MyViewHolder> {
    private ArrayList<StickyPageItem> horizontalList;
    Context context;
    private final OnItemClickListener listener;
    String theme;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TypefacedTextView titleView;
        private LinearLayout item_layout;

        public MyViewHolder(View view) {
            super(view);
            titleView = (TypefacedTextView) view.findViewById(R.id.title);
            item_layout = (LinearLayout) view.findViewById(R.id.item_layout);
        }

        /**
         * A new listener is attached on every bind, so a recycled view reports the item it now
         * shows rather than the one it was created for.
         */
        public void bind(final StickyPageItem item,final OnItemClickListener listener){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(StickyPageItem item);
    }

    public ButtonsGroupAdapter(Context _context, ArrayList<StickyPageItem> _horizontalList, String _theme, OnItemClickListener _listener) {
        this.context = _context;
        // The caller's list is kept by reference; a null list makes the log line throw.
        this.listener = _listener;
        this.theme = _theme;
        this.horizontalList = _horizontalList;
        GC.monitorLog("horizontalList.Size(): " + horizontalList.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.buttons_group_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The same list element is also passed to bind on the next line.
        final StickyPageItem currentItem = horizontalList.get(position);
        holder.bind(horizontalList.get(position), listener);

        holder.titleView.setText(currentItem.getMenuTitle());
    }

    @Override
    public int getItemCount() {
        return horizontalList.size();
    }
}
