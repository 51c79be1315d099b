/*
 * Shows product variants as tappable chips and tracks the highlighted one by position in the
 * adapter-wide lastSelected. The first bind of position 0 highlights it when nothing is selected
 * yet. A tap on any other chip reports its VariantItem to the OnItemClickListener, highlights the
 * tapped view, and has the previously highlighted position rebound so it draws the plain border.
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
import com.brareza.doorehami.items.VariantItem;

import java.util.ArrayList;
import java.util.List;

public class ProductModelAdapter extends RecyclerView.Adapter<ProductModelAdapter.ModelViewHolder>  {

    private List<VariantItem> dataList = new ArrayList<>();
    Context context;
    private final OnItemClickListener itemClickListener;
    /**
     * Adapter position of the highlighted chip, shared by all holders. It is -1 until position 0
     * is first bound.
     */
    private int lastSelected = -1;
    // Constructor of the class
    public ProductModelAdapter(List<VariantItem> _dataList,  Context _context, OnItemClickListener _listener) {
        // The caller's list replaces the initial empty list, so addItems appends to the caller's
        // list.
        dataList = _dataList ;
        context = _context ;
        itemClickListener = _listener;
    }
   
    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_model_holder,parent,false);
        return new ModelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position) {
        if (dataList != null && position >= 0 && position < dataList.size()) {
            VariantItem dataItem = dataList.get(position);
            holder.bind(dataItem, itemClickListener);
        }

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<VariantItem> dataList) {
        // The parameter shadows the field, so this.dataList refers to the adapter's own list.
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder {

        private TypefacedTextView modelText;
        private LinearLayout modelLayout;
        ModelViewHolder(View itemView) {
            super(itemView);
            // bind installs a new listener on every bind, so this one handles taps only before the
            // holder is first bound.
            itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (lastSelected != getAdapterPosition()){
                        itemClickListener.onItemClick(dataList.get(getAdapterPosition()));
                        // The tapped view is highlighted directly. notifyItemChanged schedules a
                        // rebind of the old position, and by then lastSelected has been updated
                        // below, so the old chip draws the plain border.
                        view.setBackgroundResource(R.drawable.radius_border_around_selected);
                        notifyItemChanged(lastSelected);
                        lastSelected = getAdapterPosition();
                    }
                }
            });

            modelText = (TypefacedTextView) itemView.findViewById(R.id.model_text);
            modelLayout = (LinearLayout) itemView.findViewById(R.id.model_layout);

        }

        public void bind(final VariantItem data, final OnItemClickListener listener) {
            // Slashes in a variant title are shown as commas.
            modelText.setText(data.getTitle().replace("/", ","));
            // For example, with nothing selected, binding position 0 highlights it and sets
            // lastSelected to 0; binding position 3 afterwards draws the plain border.
            if (lastSelected == -1  && getAdapterPosition() == 0){
                modelLayout.setBackgroundResource(R.drawable.radius_border_around_selected);
                lastSelected = getAdapterPosition();
            }
            else if (lastSelected == getAdapterPosition()){
                modelLayout.setBackgroundResource(R.drawable.radius_border_around_selected);
            }
            else {
                modelLayout.setBackgroundResource(R.drawable.radius_border_around);
            }
            // The listener captures this bind's data, so it reports the VariantItem bound here
            // rather than looking one up by position.
            itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    GC.monitorLog("lastSelected: " + lastSelected +", getAdapterPosition(): " + getAdapterPosition());
                    if (lastSelected != getAdapterPosition()){
                        listener.onItemClick(data);
                        v.setBackgroundResource(R.drawable.radius_border_around_selected);
                        notifyItemChanged(lastSelected);
                        lastSelected = getAdapterPosition();

                    }
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemClick(VariantItem item);
    }
}
