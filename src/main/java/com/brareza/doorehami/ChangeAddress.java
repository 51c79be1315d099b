/*
 * Shows the customer's address list in a vertical list and hands it back to the caller, possibly
 * changed. The list arrives in the launching intent under "addressList". The floating button sends
 * that same list to PropertyForm with "whichOperation" set to "addAddress", and a successful
 * result there replaces the list and rebuilds the adapter. The system back press and the back
 * button both end in finishOperation, which returns the list and the application's active address
 * position with RESULT_OK.
 */
package com.brareza.doorehami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brareza.doorehami.adapters.AddressAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.CustomerAddressesItem;

import java.util.ArrayList;

public class ChangeAddress extends AppCompatActivity{

    RecyclerView addressRecyclerView;
    WrapContentLinearLayoutManager addressLayoutManager;
    public AddressAdapter addressAdapter;
    ArrayList<CustomerAddressesItem> customerAddressesList;
    /**
     * Tags the PropertyForm launch so onActivityResult can recognise its reply.
     */
    private static int REQ_CODE_PropertyForm = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_address);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);

        TextView textviewTitle = (TextView) v.findViewById(R.id.title);
        textviewTitle.setText(getResources().getString(R.string.manage_address));
        actionBar.setCustomView(v);



        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent propertyIntent = new Intent(ChangeAddress.this, PropertyForm.class);
                propertyIntent.putExtra("whichOperation", "addAddress");

                Bundle addressBundles = new Bundle();
                // The whole current list travels to the form, and the list it returns replaces
                // this one.
                addressBundles.putSerializable("addressList", customerAddressesList);
                propertyIntent.putExtras(addressBundles);
                startActivityForResult(propertyIntent, REQ_CODE_PropertyForm);



            }
        });

        Intent inputIntent = getIntent();
        // The launching intent must carry extras holding "addressList"; getExtras() returns null
        // when there are none, and the call would then throw.
        customerAddressesList = (ArrayList<CustomerAddressesItem>) inputIntent.getExtras().getSerializable("addressList");

        addressRecyclerView = (RecyclerView) findViewById(R.id.address_recycler);
        addressLayoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        addressRecyclerView.setLayoutManager(addressLayoutManager);
        addressAdapter = new AddressAdapter(customerAddressesList, this);
        addressRecyclerView.setAdapter(addressAdapter);



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_PropertyForm ){
            if(resultCode== Activity.RESULT_OK) {
                GC.monitorLog("from Register Property");


                // Only an OK result is read, so a cancelled form leaves the current list and
                // adapter untouched.
                customerAddressesList = (ArrayList<CustomerAddressesItem>) data.getExtras().getSerializable("addressList");

                // A new adapter is built because customerAddressesList now refers to a different
                // list object, which the old adapter does not hold.
                addressAdapter = new AddressAdapter(customerAddressesList, this);
                addressRecyclerView.setAdapter(addressAdapter);



            }
        }
    }

    @Override
    public void onBackPressed() {
        // finishOperation() sets the result before finishing the activity
        finishOperation();

    }

    public void manageClicks(View btnClicked) {

        // Only the back button id is handled; any other view id does nothing.
        switch (btnClicked.getId()) {
            case R.id.back_button:
                finishOperation();
                break;
        }
    }

    private void finishOperation() {

        Intent intent = new Intent();
        // The position comes from the AppStarter application object as it stands when the activity
        // closes.
        intent.putExtra("activeAddress",((AppStarter)getApplication()).activeAddressPosition);

        Bundle addressBundles = new Bundle();
        addressBundles.putSerializable("addressList", customerAddressesList);

        intent.putExtras(addressBundles);

        // The result is RESULT_OK even when nothing changed, so the caller always receives the
        // list back.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
