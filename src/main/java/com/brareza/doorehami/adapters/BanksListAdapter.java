/*
 * Feeds a RecyclerView with bank entries, each showing a name and a logo chosen by its id, and
 * keeps one row highlighted through the adapter-wide lastSelected position. onCreateViewHolder
 * inflates a row and bind fills it. A tap reports the item to the OnItemClickListener, highlights
 * the tapped view and asks the adapter to rebind the previously selected row so that it drops back
 * to the plain border. When nothing is selected yet, the first bind of position 0 highlights that
 * row. addItems appends to the list handed to the constructor.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.doorehami.R;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.BankListItem;

import java.util.ArrayList;
import java.util.List;

public class BanksListAdapter extends RecyclerView.Adapter<BanksListAdapter.ModelViewHolder> {
    Context context;
    private List<BankListItem> dataList = new ArrayList<>();
    private final OnItemClickListener itemClickListener;
    /**
     * Adapter position of the highlighted row, or -1 before any row is chosen. Every holder reads
     * and writes it, which is how one tap can un-highlight another row.
     */
    private int lastSelected = -1;

    public BanksListAdapter(List<BankListItem> _dataList, Context _context, OnItemClickListener _listener) {
        // The caller's list is kept by reference, so the empty ArrayList from the field
        // initializer is discarded and addItems also grows the caller's list.
        dataList = _dataList;
        context = _context;
        itemClickListener = _listener;
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bank_list_holder, parent, false);

        return new ModelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModelViewHolder holder, int position) {
        if(dataList != null && position >= 0 && position < dataList.size()) {
            BankListItem dataItem = dataList.get(position);
            holder.bind(dataItem, itemClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<BankListItem> dataList) {
        // notifyDataSetChanged rebinds every row. lastSelected is left as it was, so the highlight
        // stays on the same position after an append.
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    class ModelViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout bankLayout;
        private TypefacedTextView banNameTxt;
        private ImageView bankLogoImg;

        ModelViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Tapping the row that is already highlighted does nothing here. This listener
                    // only acts until bind replaces it.
                    if(lastSelected != getAdapterPosition()){
                        itemClickListener.onItemClick(dataList.get(getAdapterPosition()));
                        view.setBackgroundResource(R.drawable.payment_item_selected);
                        // The old row is only rebound on a later layout pass. By then lastSelected
                        // holds the new position, so the old row's bind takes the
                        // radius_border_around branch.
                        notifyItemChanged(lastSelected);
                        lastSelected = getAdapterPosition();
                    }
                }
            });

            bankLayout    = (LinearLayout) itemView.findViewById(R.id.bank_layout);
            banNameTxt    = (TypefacedTextView) itemView.findViewById(R.id.bank_name_text);
            bankLogoImg   = (ImageView) itemView.findViewById(R.id.bank_logo_img);
        }

        public void bind(final BankListItem data, final OnItemClickListener listener) {

            banNameTxt.setText(data.getTitle());
            bankLayout.setTag("online_" + data.getId());
            // Resets the logo first, so a recycled row whose id matches no case does not keep the
            // previous bank's logo.
            bankLogoImg.setBackgroundResource(0);
            // Ids not listed, such as "7", get no logo. A null id throws NullPointerException in a
            // string switch.
            switch (data.getId()) {
                case "3":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_pasargad);
                    break;
                case "4":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_parisan);
                    break;
                case "5":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_arianpal);
                    break;
                case "6":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_zarinpal);
                    break;
                case "8":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_mellat);
                    break;
                case "9":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_saman);
                    break;
                case "10":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_keshavarzi);
                    break;
                case "11":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_ghavamin);
                    break;
                case "12":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_irankish);
                    break;
                case "13":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_saderat);
                    break;
                case "14":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_post);
                    break;
                case "15":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_pay);
                    break;
                case "16":
                    bankLogoImg.setBackgroundResource(R.drawable.logo_bank_melli);
                    break;
            }

            // With a fresh list, row 0 becomes highlighted without a tap. onItemClick is not fired
            // for this default choice.
            if(lastSelected == -1 && getAdapterPosition() == 0){
                bankLayout.setBackgroundResource(R.drawable.payment_item_selected);
                lastSelected = getAdapterPosition();
            }else{
                // For example, with lastSelected at 2, row 2 gets payment_item_selected and every
                // other bound row gets radius_border_around. Both branches are needed because
                // recycled views keep their old background.
                if(lastSelected == getAdapterPosition()){
                    bankLayout.setBackgroundResource(R.drawable.payment_item_selected);
                }else{
                    bankLayout.setBackgroundResource(R.drawable.radius_border_around);
                }
            }


            // This replaces the constructor's listener on every bind. Unlike that listener, it
            // reports the item even when the row is already highlighted.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(data);
                    v.setBackgroundResource(R.drawable.payment_item_selected);
                    // The previous row is rebound with the updated lastSelected, as in the
                    // constructor's listener.
                    notifyItemChanged(lastSelected);
                    lastSelected = getAdapterPosition();
                }
            });

        }
    }

    /**
     * Receives the bank item of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(BankListItem item);
    }

}
