/*
 * Lists saved customer addresses, each with a selection radio, a delete button and an edit button.
 * Tapping a row, its radio or its name text calls addressChange. addressChange checks that row,
 * records its index in AppStarter.activeAddressPosition, returns the index and the whole list as
 * RESULT_OK, and finishes the host activity. Delete asks for confirmation, then
 * DeleteCustomerAddresses sends a remove request by address id; on success, remove() drops the row
 * and moves the check to the first row. Edit opens PropertyForm for a result with the item and the
 * full list. The context must be an Activity, because it is cast for setResult, finish and
 * startActivityForResult.
 */
package com.brareza.doorehami.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.PropertyForm;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.CustomerAddressesItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.MyViewHolder> {

    private ArrayList<CustomerAddressesItem> addressList;
    /**
     * Read once from resources in the constructor; every delete request appends its remove
     * parameter to this base.
     */
    String addressUrl = "";
    Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private String id = "";
        private String title = "";
        private int position;

        private RadioButton receiverNameView;
        private TypefacedTextView receiverNameText;
        private TypefacedTextView stateView;
        private TypefacedTextView cityView;
        private TypefacedTextView addressText;
        private TypefacedTextView postalcodeView;
        private TypefacedTextView mobileView;
        private ImageButton deleteAddress;
        private ImageButton editAddress;

        public MyViewHolder(View view) {
            super(view);
            // A tap anywhere on the row selects it, the same as tapping the radio or the name.
            view.setOnClickListener(this);

            receiverNameView = (RadioButton) view.findViewById(R.id.receiver_name);
            receiverNameText = (TypefacedTextView) view.findViewById(R.id.receiver_name_text);
            stateView = (TypefacedTextView) view.findViewById(R.id.state_text);
            cityView = (TypefacedTextView) view.findViewById(R.id.city_text);
            addressText = (TypefacedTextView) view.findViewById(R.id.address_text);
            postalcodeView = (TypefacedTextView) view.findViewById(R.id.postalcode_text);
            mobileView = (TypefacedTextView) view.findViewById(R.id.mobile_text);
            deleteAddress = (ImageButton) view.findViewById(R.id.delete_address);
            editAddress = (ImageButton) view.findViewById(R.id.edit_address);
        }

        @Override
        public void onClick(View view) {
            // The holder's current adapter position is used instead of the bound one, so the index
            // stays correct after rows above it were removed.
            addressChange(getAdapterPosition());
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }


    /**
     * The constructor resets the app-wide activeAddressPosition to 0; binding a checked row later
     * overwrites it.
     */
    public AddressAdapter(ArrayList<CustomerAddressesItem> addressList, Context _context) {
        context = _context;
        this.addressList = addressList;
        addressUrl = context.getString(R.string.customer_address_url);

        ((AppStarter) context.getApplicationContext()).activeAddressPosition = 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.address_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final CustomerAddressesItem addressItem = addressList.get(position);
        holder.setId(addressItem.getAddress_id());
        holder.setPosition(position);

        // The radio carries no label; the full name is shown in the separate receiverNameText
        // view.
        holder.receiverNameView.setText("");
        holder.receiverNameText.setText(addressItem.getName() + " " + addressItem.getFamily());
        holder.receiverNameView.setChecked(addressItem.getChecked());

        // Only rows that actually get bound update activeAddressPosition, so a checked row that is
        // never scrolled into view does not record itself.
        if (addressItem.getChecked()) {
            ((AppStarter) context.getApplicationContext()).activeAddressPosition = position;
        }

        holder.stateView.setText(addressItem.getState());
        holder.cityView.setText(addressItem.getCity());
        holder.addressText.setText(addressItem.getAddress());
        holder.postalcodeView.setText(GC.toPersianNumber(addressItem.getPostalcode()));
        holder.mobileView.setText(GC.toPersianNumber(addressItem.getMobile()));

        // The radio and the name text get their own listeners because their clicks would not reach
        // the row's listener.
        holder.receiverNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressChange(holder.getAdapterPosition());
            }
        });

        holder.receiverNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressChange(holder.getAdapterPosition());
            }
        });

        holder.deleteAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The id comes from this bind and the position from the holder
                                // now, as rows above may have gone. On success that row is removed.
                                new DeleteCustomerAddresses(addressUrl, holder.getAdapterPosition(), addressItem.getAddress_id()).execute();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                // The dialog is built on the adapter's context, so that context must be able to
                // host dialogs.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                builder.setMessage(context.getString(R.string.are_you_sure_delete)).setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
            }
        });

        // Opens PropertyForm in editAddress mode with request code 1; the host activity receives
        // the outcome, not this adapter.
        holder.editAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PropertyForm.class);
                intent.putExtra("whichOperation", "editAddress");

                Bundle addressItemBundles = new Bundle();
                // The two bundles are merged into one extras set, so the form gets both
                // addressItem and addressList.
                addressItemBundles.putSerializable("addressItem", addressItem);
                intent.putExtras(addressItemBundles);

                Bundle addressBundles = new Bundle();
                addressBundles.putSerializable("addressList", addressList);
                intent.putExtras(addressBundles);

                ((Activity) context).startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public int getItemCount() {
        return addressList.size();
    }

    /**
     * Removes the row, then unchecks every remaining address and checks the first one. Example:
     * with three rows and index 2 checked, deleting index 1 leaves two rows with index 0 checked.
     * notifyItemChanged(0) rebinds that row, and its bind then writes 0 into
     * activeAddressPosition.
     */
    public void remove(int position) {
        addressList.remove(position);

        if (addressList.size() > 0) {
            for (CustomerAddressesItem address : addressList) address.setChecked(false);
            addressList.get(0).setChecked(true);
        }

        notifyItemRemoved(position);
        notifyItemChanged(0);
    }

    /**
     * Moves the check from the current selection to the tapped row and returns RESULT_OK with the
     * new index and the full list. It then closes the activity.
     */
    private void addressChange(int position) {
        // the checked row may never have been bound, so every row is unchecked
        for (CustomerAddressesItem address : addressList) address.setChecked(false);

        ((AppStarter) context.getApplicationContext()).activeAddressPosition = position;
        // The index is read back from AppStarter, so it is the same position just stored.
        addressList.get(((AppStarter) context.getApplicationContext()).activeAddressPosition).setChecked(true);

        Intent intent = new Intent();
        // The caller receives the chosen index under activeAddress, and under addressList the list
        // with its updated checked flags.
        intent.putExtra("activeAddress", ((AppStarter) context.getApplicationContext()).activeAddressPosition);

        Bundle addressBundles = new Bundle();
        addressBundles.putSerializable("addressList", addressList);
        intent.putExtras(addressBundles);

        ((Activity) context).setResult(Activity.RESULT_OK, intent);
        ((Activity) context).finish();
    }

    /**
     * Deletes one address on the server; execute() is called without arguments, because the URL
     * and the position are fixed in the constructor.
     */
    class DeleteCustomerAddresses extends AsyncTask<String, String, Boolean> {

        private int errorCode = -1;
        private String errorString = "";
        /**
         * Captured when the user confirms, then passed to remove() once the server agrees.
         */
        int Position;
        String deleteUrl;

        DeleteCustomerAddresses(String addressUrl, int position, String CustomerAddressId) {
            // Example: an id of 42 gives the base URL followed by ?remove=42.
            deleteUrl = addressUrl + "?remove=" + CustomerAddressId;
            Position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {


            String url = GC.makeFullAddress(deleteUrl, "", context);
            GC.monitorLog(url);

            JSONObject response = new WebRequest().makeWebServiceCall(context.getApplicationContext(), url, "GET");

            // Any non-null reply lacking error_code or error counts as a successful delete.
            if (response == null) {
                return false;
            } else {
                try {
                    errorCode = response.getInt("error_code");
                    errorString = response.getString("error");

                    return false;
                } catch (Exception e) {
                    return true;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                remove(Position);
            } else {
                // errorCode still being -1 means no server error was read, so the generic
                // internet_fail message is shown instead.
                if (errorCode != -1) {
                    GC.makeToast(context, errorString);
                } else {
                    GC.makeToast(context, context.getString(R.string.internet_fail));
                }
            }
        }
    }
}
