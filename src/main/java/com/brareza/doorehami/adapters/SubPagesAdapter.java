/*
 * Shows a list of ResultItem titles in a RecyclerView, with the row at position 0 styled as a
 * non-clickable header and every other row as a tappable entry. onBindViewHolder passes each item
 * and the shared listener to ModelViewHolder.bind, which picks the styling by adapter position and
 * reports taps as a title and unique id. addItems appends to the list given to the constructor and
 * redraws all rows.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.ResultItem;

import java.util.ArrayList;
import java.util.List;

public class SubPagesAdapter extends RecyclerView.Adapter<SubPagesAdapter.ModelViewHolder> {

    private List<ResultItem> dataList = new ArrayList<>();
    private final OnItemClickListener itemClickListener;
    Context context;

    public SubPagesAdapter(List<ResultItem> _dataList, Context _context, OnItemClickListener _listener) {
        dataList = _dataList;
        context = _context;
        itemClickListener = _listener;
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_pages_holder, parent, false);
        return new ModelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position) {
        // A null list or an out-of-range position skips binding, so the recycled view keeps
        // whatever it last displayed.
        if (dataList != null && position >= 0 && position < dataList.size()) {
            final ResultItem dataItem = dataList.get(position);
            holder.bind(dataItem, itemClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Appends to the same list object the constructor received, so the caller's list grows too;
     * notifyDataSetChanged rebinds every row, which reapplies the header styling to row 0.
     */
    public void addItems(List<ResultItem> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder {
        private TypefacedTextView itemText;
        private LinearLayout itemLayout;

        ModelViewHolder(View itemView) {
            super(itemView);
            itemText = (TypefacedTextView) itemView.findViewById(R.id.item_text);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.sub_items_layout);
        }

        public void bind(final ResultItem data, final OnItemClickListener listener) {
            itemText.setText(data.getTitle());

            // Both branches set background, text size, typeface and padding, because a recycled
            // view still carries the previous row's styling; row 0 gets a transparent background,
            // bold 13sp text and no left padding.
            if(getAdapterPosition() == 0){
                itemLayout.setBackgroundColor(Color.TRANSPARENT);
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                itemText.setTypeface(((AppStarter) context.getApplicationContext()).getBoldFont());
                itemLayout.setPadding(GC.dpToPx(0), GC.dpToPx(5), GC.dpToPx(5), GC.dpToPx(5));
            }
            else{
                itemLayout.setBackgroundResource(R.drawable.sub_page_items_bg);
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                itemText.setTypeface(((AppStarter) context.getApplicationContext()).getLightFont());
                itemLayout.setPadding(GC.dpToPx(10), GC.dpToPx(5), GC.dpToPx(10), GC.dpToPx(5));
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not when the row is bound, so
                    // whichever row sits at position 0 at that moment never fires the listener.
                    if (getAdapterPosition() > 0) {
                        listener.onItemClick(data.getTitle(), data.getUniqueId());
                    }
                }
            });
        }
    }

    /**
     * Receives the tapped row's title and unique id.
     */
    public interface OnItemClickListener {
        void onItemClick(String title, String uniqueId);
    }
}
