/*
 * Collects a delivery address and a shipping method for the current basket, then starts the
 * Payment activity with them. onCreate either loads the user's saved addresses through
 * LoadAddresses (when the application's privateKey is non-empty) or shows a manual address form
 * via prepareNoAddressFound. The form is prefilled by GetBasketUserInfo when a basket session
 * exists, and GetStatesList and GetCitiesList fill its state and city spinners. Choosing a saved
 * address or a city runs LoadShipping, which draws one radio row per option and sets postMethod,
 * postPrice and the coupon settings. Each failed request records whichError, and ClickedTryAgain
 * uses it to rerun only that request.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.TypefacedArrayAdapter;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetBasketUserInfo;
import com.brareza.doorehami.customclasses.GetCitiesList;
import com.brareza.doorehami.customclasses.GetStatesList;
import com.brareza.doorehami.customclasses.ShowFailLayout;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.CustomerAddressesItem;
import com.brareza.doorehami.items.LocationItem;
import com.brareza.doorehami.items.ShippingItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shipping extends AppCompatActivity implements GetBasketUserInfo.GetUserInfo,GetStatesList.GetStatesListI,GetCitiesList.GetCitiesListI,ShowFailLayout.ClickedTryAgainI {
    /**
     * Fail-screen views and flag handed to every ShowFailLayout call; ClickedTryAgain sets the
     * flag and stores the RelativeLayout it receives, so later failures reuse that layout.
     */
    LinearLayout failLayout;
    RelativeLayout failLayoutR;
    private boolean failLayoutStatus=false;
    /**
     * Base location URL, assigned only in prepareNoAddressFound; the city list is fetched by
     * appending "?state=" plus a state id to it.
     */
    String locationUrl;
    String addressUrl="";
    String shippingUrl="";
    String basketUrl="";
    /**
     * Saved addresses; LoadAddresses refills it on its worker thread, it is sent to ChangeAddress,
     * and onActivityResult replaces it with the list that activity returns.
     */
    ArrayList<CustomerAddressesItem> customerAddressesList;
    /**
     * Shipping options currently drawn as radio rows; LoadShipping swaps its contents on the main
     * thread and the radio click handlers look options up in it.
     */
    ArrayList<ShippingItem> shippingList;
    CircularProgressView progressView;
    CircularProgressView sendingProgressView;
    CircularProgressView basketInfoLoading;

    Spinner spinnerState;
    Spinner spinnerCity;
    /**
     * Ids and names of the chosen state and city; an empty id means nothing is chosen, which
     * attemptPayment rejects and which leaves the shipping URL incomplete.
     */
    String stateId="",cityId="",stateName="",cityName="";
    private EditText userNameView;
    private EditText familyView;
    private EditText addressView;
    private EditText postalCodeView;
    private EditText telView;
    private EditText mobileView;
    private EditText descriptionView;
    private EditText emailView;
    /**
     * Id of the selected shipping option, taken from the radio tag after the "_"; while it is
     * empty, continue_buy shows an error instead of going on.
     */
    String postMethod="";
    /**
     * Set together with paymentAddressItem once a saved address is shown; addressIdExist decides
     * whether continue_buy sends that address or validates the manual form, and onResume reloads
     * only while it is false.
     */
    String addressId="";
    boolean addressIdExist=false;

    TypefacedTextView stateText;
    TypefacedTextView cityText;
    TypefacedTextView addressText;
    TypefacedTextView postalcodeText;
    TypefacedTextView mobileText;
    TypefacedTextView receiverText;
    TypefacedTextView telText;
    Button btnChangeAddress;

    /**
     * Which request failed last, for ClickedTryAgain: 0 basket user info, 1 saved addresses, 2
     * state list, 3 city list, 4 shipping options.
     */
    int whichError=0;

    private final int REQ_CODE_ChangeAddress = 1;
    /**
     * Price of the selected shipping option, added to the application's fullPrice to show the
     * total; it falls back to 0 when the price text is not a number.
     */
    Long postPrice=0l;
    /**
     * Filled from the shipping response; when enableDiscountCoupon is true the coupon box is shown
     * and prefilled with basketDiscountCoupon.
     */
    boolean enableDiscountCoupon=false;
    String basketDiscountCoupon="";
    /**
     * Saved address that Payment receives on the saved-address path; LoadAddresses and
     * setAddressInFormFields assign it.
     */
    CustomerAddressesItem paymentAddressItem;

    private DBHelper localDB = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set first, since every findViewById below reads from it; the
        // global_theme config value chooses between the two layouts.
        super.onCreate(savedInstanceState);
        if(GC.getStringConfig(this,"global_config","global_theme").equalsIgnoreCase("normal")) {
            setContentView(R.layout.activity_shipping1);
        }
        else{
            setContentView(R.layout.activity_shipping2);
        }
        // Application-wide database, used here only to persist the active address id.
        localDB = ((AppStarter) getApplication()).appDB;

        addressUrl=getString(R.string.customer_address_url);
        shippingUrl=getString(R.string.shipping_url);
        basketUrl=getString(R.string.basket_url);
        customerAddressesList =new ArrayList<CustomerAddressesItem>();
        shippingList=new ArrayList<ShippingItem>();
        stateText=(TypefacedTextView) findViewById(R.id.state_text);
        cityText=(TypefacedTextView) findViewById(R.id.city_text);
        addressText=(TypefacedTextView) findViewById(R.id.address_text);
        postalcodeText=(TypefacedTextView) findViewById(R.id.postalcode_text);
        mobileText=(TypefacedTextView) findViewById(R.id.mobile_text);
        receiverText=(TypefacedTextView) findViewById(R.id.receiver_text);
        telText=(TypefacedTextView) findViewById(R.id.tel_text);
        btnChangeAddress=(Button)findViewById(R.id.change_address);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));
        sendingProgressView = (CircularProgressView) findViewById(R.id.sendding_progress_view);
        sendingProgressView.setColor(getResources().getColor(R.color.colorPrimaryDark));
        basketInfoLoading = (CircularProgressView) findViewById(R.id.basket_info_loading);
        basketInfoLoading.setColor(getResources().getColor(R.color.colorPrimaryDark));

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title,null);
        TextView titleView=(TextView)v.findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.register_order));
        actionBar.setCustomView(v);

        ((EditText)findViewById(R.id.coupon_code)).setTypeface(((AppStarter) getApplicationContext()).getLightFont());
        ((EditText)findViewById(R.id.send_message)).setTypeface(((AppStarter) getApplicationContext()).getLightFont());

        paymentAddressItem=new CustomerAddressesItem();
        LinearLayout dynamicLayout=(LinearLayout)findViewById(R.id.dynamicLayout);
        failLayout=(LinearLayout)findViewById(R.id.fail_layout);

        if(GC.getBoolConfig(this,"global_config","show_score"))
            GC.showScore(this,2,4,dynamicLayout);

        // A non-empty privateKey selects the saved-address path; otherwise the manual form is
        // shown without calling the server for addresses.
        if (!((AppStarter) getApplication()).privateKey.isEmpty()){
            new LoadAddresses().execute(addressUrl);
        }else{
            prepareNoAddressFound();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the saved addresses once after another screen sets refreshAddress, but only
        // while no saved address is shown. The flag is cleared first so later resumes do not
        // reload again.
        if (!((AppStarter) getApplication()).privateKey.isEmpty() && ((AppStarter) getApplication()).refreshAddress && addressIdExist==false){
            ((AppStarter) getApplication()).refreshAddress=false;
            LinearLayout loginLayout = (LinearLayout) findViewById(R.id.login_panel);
            loginLayout.setVisibility(View.VISIBLE);

            // Old shipping rows are removed so they cannot be picked for an address that is about
            // to change.
            LinearLayout llSendingPanel=(LinearLayout)findViewById(R.id.llSendingPanel);
            if (llSendingPanel.getChildCount() > 0)
                llSendingPanel.removeAllViews();

            loginLayout = (LinearLayout) findViewById(R.id.no_login_panel);
            loginLayout.setVisibility(View.GONE);
            new LoadAddresses().execute(addressUrl);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        GC.trackPageTitleInAnalytic(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ChangeAddress hands back the whole address list and the index to show, which defaults to
        // 0 when missing.
        if(requestCode == REQ_CODE_ChangeAddress){
            if(resultCode== RESULT_OK){
                customerAddressesList=(ArrayList<CustomerAddressesItem>)data.getExtras().getSerializable("addressList");
                int activeAddress=data.getIntExtra("activeAddress",0);
                // The shipping choice and address id are reset before the new address is applied,
                // so a method chosen for the old address cannot reach Payment.
                postMethod="";
                addressId="";
                addressIdExist=false;

                LinearLayout llSendingPanel=(LinearLayout)findViewById(R.id.llSendingPanel);
                if (llSendingPanel.getChildCount() > 0)
                    llSendingPanel.removeAllViews();

                // An empty list means the user removed every address, so the manual form takes
                // over.
                if(customerAddressesList.size()>0){
                    setAddressInFormFields(activeAddress);
                }
                else{
                    prepareNoAddressFound();
                }
            }
        }
    }

    /**
     * Shows one saved address in the summary texts, makes it the active and payment address, and
     * requests shipping options for its state and city. The index must be within the list, or -1
     * as described below.
     */
    private void setAddressInFormFields(int activeAddress){
        CustomerAddressesItem addressesItem=new CustomerAddressesItem();
        // -1 means: pick the stored active address, or the first one
        if (!((AppStarter) getApplication()).privateKey.isEmpty() && activeAddress==-1) {
            // Example: ids [a, b, c] with a stored activeAddressId of "b" resolves to index 1; an
            // id that is absent or empty leaves index 0.
            activeAddress=0;
            if(!((AppStarter)getApplication()).activeAddressId.isEmpty()) {
                int position=0;
                for(CustomerAddressesItem tmpAddressesItem:customerAddressesList){
                    if(tmpAddressesItem.getAddress_id().equalsIgnoreCase(((AppStarter)getApplication()).activeAddressId)){
                        activeAddress=position;
                        break;
                    }
                    position++;
                }
            }
        }
        addressesItem=customerAddressesList.get(activeAddress);

        // Only a logged-in user has the chosen id kept in the application and in the local
        // database, so a later visit opens on the same address.
        if (!((AppStarter) getApplication()).privateKey.isEmpty()) {
            ((AppStarter) getApplication()).activeAddressId =addressesItem.getAddress_id();
            localDB.updateInfo(18, "activeAddressId", ((AppStarter) getApplication()).activeAddressId);

        }

        receiverText.setText(addressesItem.getName()+" "+addressesItem.getFamily());
        stateText.setText(addressesItem.getState());
        cityText.setText(addressesItem.getCity());
        addressText.setText(addressesItem.getAddress());
        postalcodeText.setText(GC.toPersianNumber(addressesItem.getPostalcode()));
        mobileText.setText(GC.toPersianNumber(addressesItem.getMobile()));
        telText.setText(GC.toPersianNumber(addressesItem.getTel()));
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
        addressId=addressesItem.getAddress_id();

        paymentAddressItem=addressesItem;
        addressIdExist=true;
        stateId = addressesItem.getState_id();
        cityId = addressesItem.getCity_id();
        // Shipping options depend on the address location, so they are reloaded for every address
        // shown; the request URL already carries "?state=..&city=..".
        new LoadShipping().execute(shippingUrl+"?state="+addressesItem.getState_id()+"&city="+addressesItem.getCity_id());

    }


    /**
     * Click handler that dispatches on the view id: back closes the screen, change_address opens
     * ChangeAddress for a result, and continue_buy moves toward Payment.
     */
    public void manageClicks(View btnClicked) {
        switch (btnClicked.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.change_address:
                Intent changeAddressIntent=new Intent(Shipping.this,ChangeAddress.class);
                Bundle addressBundles=new Bundle();
                addressBundles.putSerializable("addressList",customerAddressesList);
                changeAddressIntent.putExtras(addressBundles);
                startActivityForResult(changeAddressIntent,REQ_CODE_ChangeAddress);

                break;



            case R.id.continue_buy:
                // A shipping method has to be selected before either address path can go on.
                if(!postMethod.isEmpty()) {
                if(addressIdExist==true) {

                        // With no coupon typed, Payment starts at once; otherwise CheckCoupon asks
                        // the server first and starts Payment only if the coupon is accepted.
                        if (((EditText) findViewById(R.id.coupon_code)).getText().toString().isEmpty()) {
                            Intent bankIntent = new Intent(Shipping.this, Payment.class);
                            bankIntent.putExtra("postMethod", postMethod);
                            bankIntent.putExtra("addressIdExist", addressIdExist);
                            bankIntent.putExtra("addressId", addressId);
                            bankIntent.putExtra("enableDiscountCoupon", enableDiscountCoupon);
                            bankIntent.putExtra("basketDiscountCoupon", ((EditText) findViewById(R.id.coupon_code)).getText().toString());
                            if (!((EditText) findViewById(R.id.send_message)).getText().toString().isEmpty())
                                bankIntent.putExtra("basketMessage", ((EditText) findViewById(R.id.send_message)).getText().toString());
                            Bundle paymentAddressBundles = new Bundle();
                            paymentAddressBundles.putSerializable("paymentAddressItem", paymentAddressItem);
                            bankIntent.putExtras(paymentAddressBundles);
                            startActivity(bankIntent);
                        } else {
                            new CheckCoupon().execute(basketUrl, ((EditText) findViewById(R.id.coupon_code)).getText().toString());
                        }
                }
                else{
                    // No saved address is shown, so the manual form must pass validation first.
                    attemptPayment();
                }
                }
                else{
                    GC.makeToast(getApplicationContext(),getString(R.string.post_method_error));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches the screen to the manual address form: clears the state and city ids, hides the
     * saved-address panel and the shipping rows, and binds the form fields. These EditText fields
     * are assigned only here, so attemptPayment, gotoPaymentPageWhenNoAddress and
     * getUserInfoLoaded rely on this having run.
     */
    private void prepareNoAddressFound(){
        stateId = "";
        cityId  = "";
        addressIdExist=false;
        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.login_panel);
        loginLayout.setVisibility(View.GONE);

        LinearLayout llSendingPanel=(LinearLayout)findViewById(R.id.llSendingPanel);
        if (llSendingPanel.getChildCount() > 0)
            llSendingPanel.removeAllViews();

        loginLayout = (LinearLayout) findViewById(R.id.no_login_panel);
        loginLayout.setVisibility(View.VISIBLE);

        locationUrl = getString(R.string.location_url);

        spinnerState = (Spinner) findViewById(R.id.spinner_state);
        spinnerCity = (Spinner) findViewById(R.id.spinner_city);

        userNameView = (EditText) findViewById(R.id.userName);
        userNameView.setTypeface(((AppStarter) getApplicationContext()).getLightFont());
        familyView = (EditText) findViewById(R.id.family);
        familyView.setTypeface(((AppStarter) getApplicationContext()).getLightFont());
        addressView = (EditText) findViewById(R.id.address);
        addressView.setTypeface(((AppStarter) getApplicationContext()).getLightFont());
        postalCodeView = (EditText) findViewById(R.id.postalcode);
        telView = (EditText) findViewById(R.id.tel);
        mobileView = (EditText) findViewById(R.id.mobile);
        descriptionView = (EditText) findViewById(R.id.description);
        descriptionView.setTypeface(((AppStarter) getApplicationContext()).getLightFont());
        emailView =  (EditText) findViewById(R.id.email);
        userNameView.requestFocus();

        // Each spinner starts with a single placeholder entry so it shows a hint until the real
        // list arrives.
        List<String> list;
        list = new ArrayList<String>();
        list.add(getString(R.string.state));
        TypefacedArrayAdapter<String> adapter = new TypefacedArrayAdapter<String>(getApplicationContext() , R.layout.spinner_place , list);
        spinnerState.setAdapter(adapter);

        List<String> listCity;
        listCity = new ArrayList<String>();
        listCity.add(getString(R.string.city ));
        TypefacedArrayAdapter<String> adapterCity = new TypefacedArrayAdapter<String>( getApplicationContext() , R.layout.spinner_place , listCity);
        adapterCity.setDropDownViewResource(R.layout.spinner_item);
        spinnerCity.setAdapter(adapterCity);


        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();

        // A guest with a basket session gets the form prefilled from basket info, which then loads
        // states with the stored state and city; anyone else gets states with nothing preselected.
        if (((AppStarter) getApplication()).privateKey.isEmpty() && !((AppStarter) getApplication()).basketSession.isEmpty()){
            basketInfoLoading.setVisibility(View.VISIBLE);
            basketInfoLoading.startAnimation();
            new GetBasketUserInfo(this, this).execute(
                    getResources().getString(R.string.basket_info_url)+
                            ((AppStarter) getApplication()).basketSession);
        } else {
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            new GetStatesList(this, this).execute(locationUrl, "", "");
        }

    }

    /**
     * Validates the manual form and then goes to Payment, directly or after a coupon check. The
     * field checks form an else-if chain, so only the first failing field is marked. Telephone
     * needs 8 or 11 characters ("12345678" passes, "1234567" fails), mobile 10 or 11, postal code
     * exactly 10, and email is checked only when it is filled in.
     */
    private void attemptPayment() {
        // Reset errors.
        userNameView.setError(null);
        familyView.setError(null);
        addressView.setError(null);
        postalCodeView.setError(null);
        telView.setError(null);
        mobileView.setError(null);

        // Store values at the time of the payment attempt.
        String userNameValue = userNameView.getText().toString();
        String familyValue = familyView.getText().toString();
        String addressValue = addressView.getText().toString();
        String postalCodeValue = postalCodeView.getText().toString();
        String telValue = telView.getText().toString();
        String mobileValue = mobileView.getText().toString();
        String descriptionValue = descriptionView.getText().toString();
        String emailValue = emailView.getText().toString();

        boolean cancel = false;
        boolean focusStatus = true;
        View focusView = null;

        if (TextUtils.isEmpty(userNameValue)) {
            userNameView.setError(getString(R.string.name) + " " + getString(R.string.fill_error));
            focusView = userNameView;
            cancel = true;
        } else if (TextUtils.isEmpty(familyValue)) {
            familyView.setError(getString(R.string.family) + " " + getString(R.string.fill_error));
            focusView = familyView;
            cancel = true;
        } else if (TextUtils.isEmpty(addressValue)) {
            addressView.setError(getString(R.string.address) + " " + getString(R.string.fill_error));
            focusView = addressView;
            cancel = true;
        } else if ((TextUtils.isEmpty(telValue)) || ((telValue.length() != 11) && (telValue.length() != 8))) {

            if (TextUtils.isEmpty(telValue)) {
                telView.setError(getString(R.string.tel) + " " + getString(R.string.fill_error));
            } else {
                telView.setError(getString(R.string.tel_number_isnt_correct));
            }
            focusView = telView;
            cancel = true;

        } else if ((TextUtils.isEmpty(mobileValue)) || (mobileValue.length() > 11) || (mobileValue.length() < 10)) {

            if (TextUtils.isEmpty(mobileValue)) {
                mobileView.setError(getString(R.string.mobile) + " " + getString(R.string.fill_error));
            } else {
                mobileView.setError(getString(R.string.mobile_number_isnt_correct));
            }
            focusStatus = true;
            focusView = mobileView;
            cancel = true;
        } else if ((TextUtils.isEmpty(postalCodeValue)) || postalCodeValue.length() != 10) {

            if (TextUtils.isEmpty(postalCodeValue)) {
                postalCodeView.setError(getString(R.string.postalcode) + " " + getString(R.string.fill_error));
            } else {
                postalCodeView.setError(getString(R.string.postal_code_is_10));
            }
            focusView = postalCodeView;
            cancel = true;
        }
        else if(!emailValue.isEmpty() && !GC.isEmailValid(emailValue)){
            emailView.setError(getString(R.string.email_isnt_correct));
            focusView = emailView;
            cancel = true;
        }

        // State and city are checked outside the chain, so they can add messages on top of a field
        // error. Clearing focusStatus stops the focus request, which also covers the case where
        // focusView is still null.
        if(stateId.isEmpty()){
            GC.makeToast(getApplicationContext(), getString(R.string.state_error));
            focusStatus=false;
            cancel = true;
        }
        if(cityId.isEmpty()){
             GC.makeToast(getApplicationContext(), getString(R.string.city_error));
            focusStatus=false;
            cancel = true;
        }

        if (cancel) {
            // There was an error don't attempt to payment and focus the first
            // form field with an error.
            if(focusStatus)
                focusView.requestFocus();
        } else {
            // Valid form and no coupon: go straight on; a typed coupon is verified by
            // CheckCouponNoAddress first.
            if (((EditText) findViewById(R.id.coupon_code)).getText().toString().isEmpty()) {
                gotoPaymentPageWhenNoAddress();
            }
            else{
                new CheckCouponNoAddress().execute(basketUrl,((EditText)findViewById(R.id.coupon_code)).getText().toString());
            }
        }
    }


    @Override
    public void getStatesList(Boolean success, final ArrayList<LocationItem> _stateList, String _stateId, final String _cityId) {
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
        if (success){
            if (_stateList.size() > 0) {
                List<String> list;
                list = new ArrayList<String>();
                list.add(getString(R.string.state));
                for (int i = 0; i < _stateList.size(); i++) {
                    LocationItem locationItem = _stateList.get(i);
                    list.add(locationItem.getName());
                }
                TypefacedArrayAdapter<String> adapter = new TypefacedArrayAdapter<String>(this, R.layout.spinner_place, list);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spinnerState.setAdapter(adapter);

                // Example: _stateId "12" matching the third state (j = 2) selects spinner position
                // 3.
                if (!_stateId.isEmpty()) {
                    for (int j = 0; j < _stateList.size(); j++) {
                        LocationItem locationItem = _stateList.get(j);
                        if (_stateId.equalsIgnoreCase(locationItem.getId())) {
                            spinnerState.setSelection((j + 1));
                            break;
                        }
                    }
                }
                spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        // The previous state is cleared first, so returning to the placeholder
                        // leaves stateId empty and attemptPayment rejects it.
                        stateId = "";
                        stateName = "";
                        if (position > 0) {
                            LocationItem locationItem = _stateList.get(position - 1);
                            stateId = locationItem.getId();
                            stateName = locationItem.getName();

                            // The city spinner is reset before the new city list is requested, so
                            // a city from the old state cannot stay selected.
                            clearSpinnerCity();
                            spinnerCity.setSelection(0);

                            getCities(locationUrl + "?state=" + locationItem.getId(), _cityId);

                        } else {

                            // Placeholder chosen: the city spinner falls back to its hint and the
                            // shipping rows are removed, since no location is selected.
                            List<String> list;
                            list = new ArrayList<String>();
                            list.add(getString(R.string.city));
                            TypefacedArrayAdapter<String> adapter = new TypefacedArrayAdapter<String>(Shipping.this, R.layout.spinner_place, list);
                            adapter.setDropDownViewResource(R.layout.spinner_item);
                            spinnerCity.setAdapter(adapter);

                            LinearLayout llSendingPanel = (LinearLayout) findViewById(R.id.llSendingPanel);
                            if (llSendingPanel.getChildCount() > 0)
                                llSendingPanel.removeAllViews();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
            }
        }else{
            // The state list failed to load; whichError 2 makes a retry reload states without
            // preselection.
            new ShowFailLayout(this,failLayout,failLayoutStatus,failLayoutR).show();
            whichError=2;
        }
    }

    /**
     * Shows the progress spinner and fetches cities; the result comes back in getCitiesList with
     * _cityId as the city to preselect.
     */
    private void getCities(String _url,String _cityId){
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
        new GetCitiesList(this,this).execute(_url,_cityId);
    }

    @Override
    public void getCitiesList(Boolean success, final ArrayList<LocationItem> _cityList,String _cityId) {
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();
        if (success){
            if (_cityList.size() > 0){
                List<String> list;
                list = new ArrayList<String>();
                list.add(getString(R.string.city));
                for (int i=0; i<_cityList.size(); i++) {
                    LocationItem cityItem = _cityList.get(i);
                    list.add(cityItem.getName());
                }
                TypefacedArrayAdapter<String> adapter = new TypefacedArrayAdapter<String>( this , R.layout.spinner_place , list);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spinnerCity.setAdapter(adapter);

                if(!_cityId.isEmpty()){
                    for (int j=0; j<_cityList.size(); j++) {
                        LocationItem locationItem = _cityList.get(j);
                        if (_cityId.equalsIgnoreCase(locationItem.getId())){
                            spinnerCity.setSelection((j+1));
                            break;
                        }
                    }
                }else{
                    // Without a city to preselect, the placeholder stays selected, and nothing is
                    // loaded until the user picks a city.
                    spinnerCity.setSelection(0);
                }
            }


            // The listener is attached even when the list is empty; with only the placeholder
            // present it can only clear the shipping rows.
            spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a real city, together with the already chosen stateId, is what
                    // starts LoadShipping on the manual-form path.
                    cityId = "";
                    cityName = "";
                    if (position > 0) {
                        LocationItem locationItem = _cityList.get(position - 1);
                        cityId = locationItem.getId();
                        cityName = locationItem.getName();
                        new LoadShipping().execute(shippingUrl+"?state="+stateId+"&city="+cityId);
                    }else{
                        LinearLayout llSendingPanel=(LinearLayout)findViewById(R.id.llSendingPanel);
                        if (llSendingPanel.getChildCount() > 0)
                            llSendingPanel.removeAllViews();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}

            });
        }
        else{
            // The city list failed; whichError 3 makes a retry reload cities for the current
            // stateId.
            new ShowFailLayout(this,failLayout,failLayoutStatus,failLayoutR).show();
            whichError=3;
        }
    }

    /**
     * Builds a fresh address item from the form fields plus the chosen state and city ids, and
     * starts Payment with addressIdExist false and no addressId. The local item hides the
     * paymentAddressItem field, which stays unchanged.
     */
    private void gotoPaymentPageWhenNoAddress(){
        String userNameValue = userNameView.getText().toString();
        String familyValue = familyView.getText().toString();
        String addressValue = addressView.getText().toString();
        String postalCodeValue = postalCodeView.getText().toString();
        String telValue = telView.getText().toString();
        String mobileValue = mobileView.getText().toString();
        String descriptionValue = descriptionView.getText().toString();
        String emailValue = emailView.getText().toString();

        CustomerAddressesItem paymentAddressItem=new CustomerAddressesItem();
        paymentAddressItem.setAddress(addressValue);
        paymentAddressItem.setCity_id(cityId);
        paymentAddressItem.setDescription(descriptionValue);
        paymentAddressItem.setFamily(familyValue);
        paymentAddressItem.setMobile(mobileValue);
        paymentAddressItem.setEmail(emailValue);
        paymentAddressItem.setName(userNameValue);
        paymentAddressItem.setPostalcode(postalCodeValue);
        paymentAddressItem.setState_id(stateId);
        paymentAddressItem.setTel(telValue);

        Intent bankIntent = new Intent(this, Payment.class);
        Bundle paymentAddressBundles=new Bundle();
        paymentAddressBundles.putSerializable("paymentAddressItem",paymentAddressItem);
        bankIntent.putExtras(paymentAddressBundles);
        bankIntent.putExtra("enableDiscountCoupon", enableDiscountCoupon);
        bankIntent.putExtra("basketDiscountCoupon", ((EditText) findViewById(R.id.coupon_code)).getText().toString());
        if (!((EditText) findViewById(R.id.send_message)).getText().toString().isEmpty())
            bankIntent.putExtra("basketMessage", ((EditText) findViewById(R.id.send_message)).getText().toString());
        bankIntent.putExtra("postMethod",postMethod);
        bankIntent.putExtra("addressIdExist",false);
        startActivity(bankIntent);
    }

    @Override
    public void getUserInfoLoaded(CustomerAddressesItem _addressesItem, Boolean success, int errorCode, String errorString) {
        if(success){
            spinnerState = (Spinner) findViewById(R.id.spinner_state);
            spinnerCity = (Spinner) findViewById(R.id.spinner_city);
            if(!_addressesItem.getName().isEmpty() && !_addressesItem.getFamily().isEmpty()){
                userNameView.setText(_addressesItem.getName());
                familyView.setText(_addressesItem.getFamily());
                addressView.setText(_addressesItem.getAddress());
                postalCodeView.setText(_addressesItem.getPostalcode());
                mobileView.setText(_addressesItem.getMobile());
                emailView.setText(_addressesItem.getEmail());
                telView.setText(_addressesItem.getTel());
            }
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            new GetStatesList(this,this).execute(locationUrl,_addressesItem.getState_id(),_addressesItem.getCity_id());

        }else{
            // An errorCode of -1 means no server error was parsed, so the generic connection
            // message is used instead of the server text.
            if(errorCode!=-1)
            {
                GC.makeToast( getApplicationContext() , errorString );
            }
            else{
                GC.makeToast( getApplicationContext() , getString(R.string.internet_fail));
            }

            new ShowFailLayout(this,failLayout,failLayoutStatus,failLayoutR).show();
            // whichError 0 makes a retry fetch the basket user info again.
            whichError=0;
        }
        basketInfoLoading.setVisibility(View.GONE);
        basketInfoLoading.stopAnimation();
    }

    /**
     * Replaces the city spinner's adapter with one that holds only the placeholder, dropping the
     * cities of the previously chosen state.
     */
    private void clearSpinnerCity(){
        List<String> listCity;
        listCity = new ArrayList<String>();
        listCity.add(getString(R.string.city));
        TypefacedArrayAdapter<String> adapterCity = new TypefacedArrayAdapter<String>( getApplicationContext() , R.layout.spinner_place , listCity);
        adapterCity.setDropDownViewResource(R.layout.spinner_item);
        spinnerCity.setAdapter(adapterCity);
    }

    @Override
    public void ClickedTryAgain(RelativeLayout _failLayoutR) {
        failLayoutStatus=true;
        failLayoutR=_failLayoutR;
        if(whichError==0){
            basketInfoLoading.setVisibility(View.VISIBLE);
            basketInfoLoading.startAnimation();
            new GetBasketUserInfo(this, this).execute(
                    getResources().getString(R.string.basket_info_url)+
                            ((AppStarter) getApplication()).basketSession);
        }
        else if(whichError==1){
            new LoadAddresses().execute(addressUrl);
        }
        else if(whichError==2){
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            new GetStatesList(this, this).execute(locationUrl, "", "");
        }
        else if(whichError==3){
            // Cities can be retried only while a state is still chosen, and no city is preselected
            // on the retry.
            if(!stateId.isEmpty()) {
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation();
                new GetCitiesList(Shipping.this, Shipping.this).execute(locationUrl + "?state=" + stateId, "");
            }
        }
        else if(whichError==4){
            new LoadShipping().execute(shippingUrl+"?state="+stateId+"&city="+cityId);
        }
    }

    /**
     * Checks a coupon for the manual-form path. The server's "check_coupon" boolean decides
     * whether Payment starts. The task's result is true only when that key could be read, and a
     * false result shows nothing.
     */
    class CheckCouponNoAddress extends AsyncTask<String,String,Boolean>{
        private boolean couponStatus=false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Two arguments are expected: the basket URL, then the non-empty coupon code. The
            // local basketUrl hides the field of the same name.
            String basketUrl=args[0];
            String couponCode=args[1];
            basketUrl=GC.addUidToAddress(Shipping.this,basketUrl,"?");
            basketUrl=GC.makeFullAddress(basketUrl,((AppStarter) getApplication()).basketSession,getApplicationContext());

            // The coupon goes after "&", which relies on the query started with "?" by the first
            // helper call.
            if(!couponCode.isEmpty())
                basketUrl+="&check_coupon="+GC.repairKeys(couponCode);
            GC.monitorLog(basketUrl);
            JSONObject jsonObject = new WebRequest().makeWebServiceCall(getApplicationContext(),basketUrl, "GET");
            if(jsonObject !=null) {
                try {
                    // couponStatus is kept in the task so onPostExecute can tell "request failed"
                    // (returns false) from "coupon refused" (true but status false).
                    couponStatus=jsonObject.getBoolean("check_coupon");
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Shipping.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        if(couponStatus)
                            gotoPaymentPageWhenNoAddress();
                        else{
                            GC.makeToast(getApplicationContext(),getString(R.string.coupon_code_error));
                        }
                    }
                }
            });
        }
    }

    /**
     * Same coupon check as CheckCouponNoAddress, but on the saved-address path: an accepted coupon
     * starts Payment with postMethod, addressId and paymentAddressItem.
     */
    class CheckCoupon extends AsyncTask<String,String,Boolean>{
        private boolean couponStatus=false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... args) {
            String basketUrl=args[0];
            String couponCode=args[1];
            basketUrl=GC.addUidToAddress(Shipping.this,basketUrl,"?");
            basketUrl=GC.makeFullAddress(basketUrl,((AppStarter) getApplication()).basketSession,getApplicationContext());

            if(!couponCode.isEmpty())
                basketUrl+="&check_coupon="+GC.repairKeys(couponCode);
            GC.monitorLog(basketUrl);
            JSONObject jsonObject = new WebRequest().makeWebServiceCall(getApplicationContext(),basketUrl, "GET");
            if(jsonObject !=null) {
                try {
                    couponStatus=jsonObject.getBoolean("check_coupon");
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Shipping.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        if(couponStatus) {
                            // The extras match the no-coupon branch of manageClicks, so Payment
                            // receives the same keys whether or not a coupon was checked.
                            Intent bankIntent = new Intent(Shipping.this, Payment.class);
                            bankIntent.putExtra("postMethod", postMethod);
                            bankIntent.putExtra("addressIdExist", addressIdExist);
                            bankIntent.putExtra("addressId", addressId);
                            bankIntent.putExtra("enableDiscountCoupon", enableDiscountCoupon);
                            bankIntent.putExtra("basketDiscountCoupon", ((EditText) findViewById(R.id.coupon_code)).getText().toString());
                            if (!((EditText) findViewById(R.id.send_message)).getText().toString().isEmpty())
                                bankIntent.putExtra("basketMessage", ((EditText) findViewById(R.id.send_message)).getText().toString());
                            Bundle paymentAddressBundles = new Bundle();
                            paymentAddressBundles.putSerializable("paymentAddressItem", paymentAddressItem);
                            bankIntent.putExtras(paymentAddressBundles);
                            startActivity(bankIntent);
                        }
                        else{
                            GC.makeToast(getApplicationContext(),getString(R.string.coupon_code_error));
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the shipping options for a state and city URL and draws them as radio rows. It also
     * reads the coupon settings, preselects the first option and keeps the total price label in
     * step with the selection.
     */
    class LoadShipping extends AsyncTask<String,String,Boolean> {
        private int errorCode=-1;
        private String errorString="";
        private ArrayList<ShippingItem> loadedShipping=null;
        @Override
        protected void onPreExecute() {
            sendingProgressView.setVisibility(View.VISIBLE);
            sendingProgressView.startAnimation();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {

            String shippingUrl=args[0];
            // "&" is passed here because the incoming URL already carries "?state=..&city=..".
            shippingUrl=GC.addUidToAddress(Shipping.this,shippingUrl,"&");
            shippingUrl=GC.makeFullAddress(shippingUrl,((AppStarter) getApplication()).basketSession,getApplicationContext());
            GC.monitorLog(shippingUrl);
            JSONObject jsonObject = new WebRequest().makeWebServiceCall(getApplicationContext(),shippingUrl, "GET");

            if (jsonObject != null)
                try {
                    // A response without "error_code" holds the shipping items
                    try{
                        errorCode=jsonObject.getInt("error_code");
                        errorString = jsonObject.getString("error");
                    } catch (Exception e) {
                        // These fields are written from the worker thread and read in
                        // onPostExecute. A missing key makes the JSONException escape this catch,
                        // so the task returns false with errorCode -1 and the generic connection
                        // message is shown.
                        enableDiscountCoupon = jsonObject.getBoolean("enable_discount_coupon");
                        basketDiscountCoupon = jsonObject.getString("basket_discount_coupon");

                        JSONArray shippings = jsonObject.getJSONArray("items");
                        // Filled here and swapped into shippingList on the main thread, so a
                        // reload replaces the shipping options instead of adding to them.
                        loadedShipping=new ArrayList<ShippingItem>();
                        for (int i = 0; i < shippings.length(); i++) {
                            JSONObject shipping = shippings.getJSONObject(i);
                            ShippingItem shippingItem = new ShippingItem();
                            shippingItem.setId(shipping.getString("id"));
                            shippingItem.setLabel(shipping.getString("label"));
                            shippingItem.setName(shipping.getString("name"));
                            shippingItem.setPrice(shipping.getString("price"));
                            loadedShipping.add(shippingItem);
                        }
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            return false;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Replacing the list here rather than in the background keeps shippingList, which the
            // click handlers read, unchanged while the request runs; when parsing failed,
            // loadedShipping stays null and the old list is kept.
            if(loadedShipping!=null){
                shippingList.clear();
                shippingList.addAll(loadedShipping);
            }
            Shipping.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {

                        if(enableDiscountCoupon) {
                            RelativeLayout couponBox = (RelativeLayout)findViewById(R.id.coupon_box);
                            couponBox.setVisibility(View.VISIBLE);
                            ((EditText)findViewById(R.id.coupon_code)).setText(basketDiscountCoupon);
                        }
                        if (shippingList.size() > 0) {
                            LinearLayout llSendingPanel = (LinearLayout) findViewById(R.id.llSendingPanel);
                            TypefacedTextView priceText = (TypefacedTextView) findViewById(R.id.price_text);

                            // Old rows are removed so a reload does not leave options from a
                            // previous address or city.
                            if (llSendingPanel.getChildCount() > 0)
                                llSendingPanel.removeAllViews();

                            for (int c = 0; c < shippingList.size(); c++) {
                                ShippingItem shippingItem = shippingList.get(c);

                                // Each option gets its own inflated row; its radio is tagged
                                // "postMethod_" plus the option id so it can be found again and
                                // its id read back.
                                View shippingRowView = LayoutInflater.from(Shipping.this).inflate(R.layout.shipping_item_list, null);
                                LinearLayout sendingItem = (LinearLayout) shippingRowView.findViewById(R.id.shipping_item);

                                final RadioButton rdbOption = (RadioButton) shippingRowView.findViewById(R.id.shipping_type_rdo);
                                final TypefacedTextView txtSendingPrice = (TypefacedTextView) shippingRowView.findViewById(R.id.price_txt);
                                rdbOption.setTypeface(((AppStarter) getApplicationContext()).getLightFont());
                                rdbOption.setText(GC.toPersianNumber(shippingItem.getLabel()));
                                rdbOption.setTag("postMethod_" + shippingItem.getId());

                                // The first option is selected by default, so postMethod is never
                                // empty once options are shown. Example: tag "postMethod_7" gives
                                // postMethod "7", and a price of "15000" with fullPrice 120000
                                // shows a total of 135000.
                                if (c == 0) {
                                    rdbOption.setChecked(true);

                                    String[] IDs = rdbOption.getTag().toString().split("_");
                                    postMethod = IDs[1];
                                    try {
                                        postPrice = Long.parseLong(shippingItem.getPrice());
                                    } catch (Exception e) {
                                        postPrice = 0l;
                                    }

                                    if (priceText != null)
                                        priceText.setText(getString(R.string.sum_price)+" "+GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice + postPrice))+" "+getString(R.string.toman));
                                }

                                // Example labels: "0" shows the free text, "15000" is shown as
                                // money, and any non-digit price text is shown as it is after
                                // number conversion.
                                if ((shippingItem.getPrice().matches("[0-9]+") && (shippingItem.getPrice().length() > 0)))
                                    if (shippingItem.getPrice().equalsIgnoreCase("0"))
                                        txtSendingPrice.setText(getString(R.string.free));
                                    else
                                        txtSendingPrice.setText(GC.toPersianMoney(shippingItem.getPrice())+" "+getString(R.string.toman));
                                else
                                    txtSendingPrice.setText(GC.toPersianNumber(shippingItem.getPrice()));

                                // The row's inner LinearLayout is what gets added to the panel.
                                llSendingPanel.addView(sendingItem);


                                // The radios sit in separate rows rather than one RadioGroup, so a
                                // click has to uncheck every other option by hand and recompute
                                // the total.
                                rdbOption.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String[] IDs = view.getTag().toString().split("_");
                                        postMethod = IDs[1];
                                        GC.monitorLog("postMethod: " + postMethod);
                                        // Uncheck the other options and update the total price for the chosen one
                                        for (int i = 0; i < shippingList.size(); i++) {
                                            ShippingItem shippingItem = shippingList.get(i);
                                            String radioTAG = "postMethod_" + shippingItem.getId();
                                            // Each radio is found by its tag inside the panel,
                                            // which relies on every drawn option having a distinct
                                            // id.
                                            RadioButton radioChild = (RadioButton) llSendingPanel.findViewWithTag(radioTAG);
                                            if (!radioTAG.equalsIgnoreCase(view.getTag().toString())) {
                                                radioChild.setChecked(false);
                                            } else {
                                                try {
                                                    postPrice = Long.parseLong(shippingItem.getPrice());
                                                } catch (Exception e) {
                                                    postPrice = 0l;
                                                }
                                                if (priceText != null)
                                                    priceText.setText(getString(R.string.sum_price)+" "+GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice + postPrice))+" "+getString(R.string.toman));
                                            }

                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // errorCode 5 from the server clears the session and returns to
                        // MainActivity with FLAG_ACTIVITY_CLEAR_TOP; the fail layout is still
                        // shown below.
                        if(errorCode==5)
                        {
                            GC.clearSession(Shipping.this);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        else{
                            if(errorCode!=-1)
                            {
                                GC.makeToast(getApplicationContext(),errorString);
                            }
                            else{
                                GC.makeToast( getApplicationContext() , getString(R.string.internet_fail));
                            }
                        }

                        new ShowFailLayout(Shipping.this,failLayout,failLayoutStatus,failLayoutR).show();
                        // whichError 4 makes a retry reload shipping with the current stateId and
                        // cityId.
                        whichError=4;

                    }
                    // The sending spinner is hidden on both outcomes, after the rows or error are
                    // in place.
                    sendingProgressView.setVisibility(View.GONE);
                    sendingProgressView.stopAnimation();
                }
            });
        }
    }

    /**
     * Fetches the logged-in user's saved addresses into customerAddressesList, then shows one of
     * them or falls back to the manual form when none exist.
     */
    class LoadAddresses extends AsyncTask<String,String,Boolean> {
        private int errorCode=-1;
        private String errorString="";
        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {

            String customerAddressUrl=args[0];
            customerAddressUrl=GC.addUidToAddress(Shipping.this,customerAddressUrl,"?");
            customerAddressUrl=GC.makeFullAddress(customerAddressUrl,((AppStarter) getApplication()).basketSession,getApplicationContext());
            GC.monitorLog(customerAddressUrl);
            JSONObject jsonObject = new WebRequest().makeWebServiceCall(getApplicationContext(),customerAddressUrl, "GET");
            if (jsonObject != null)
                try {
                    // A response without "error_code" holds the address items
                    try{
                        errorCode=jsonObject.getInt("error_code");
                        errorString = jsonObject.getString("error");
                    }
                    catch(Exception e){
                        JSONArray addresses = jsonObject.getJSONArray("items");
                        // The list is cleared before refilling so a reload replaces addresses
                        // instead of appending; a parse failure partway through leaves it partly
                        // filled and the task returns false.
                        customerAddressesList.clear();
                        for (int i = 0; i < addresses.length(); i++) {
                            JSONObject addressJson = addresses.getJSONObject(i);
                            CustomerAddressesItem addressesItem = new CustomerAddressesItem();
                            addressesItem.setAddress(addressJson.getString("address"));
                            addressesItem.setCity_id(addressJson.getString("city_id"));
                            addressesItem.setCity(addressJson.getString("city"));
                            addressesItem.setDescription(addressJson.getString("description"));
                            addressesItem.setFamily(addressJson.getString("family"));
                            addressesItem.setMobile(addressJson.getString("mobile"));
                            addressesItem.setEmail(addressJson.getString("email"));
                            addressesItem.setName(addressJson.getString("name"));
                            addressesItem.setPostalcode(addressJson.getString("postalcode"));
                            addressesItem.setState_id(addressJson.getString("state_id"));
                            addressesItem.setState(addressJson.getString("state"));
                            addressesItem.setTel(addressJson.getString("tel"));
                            addressesItem.setAddress_id(addressJson.getString("id"));
                            // The first address is marked checked and becomes the default
                            // addressId and payment address; setAddressInFormFields(-1) may then
                            // switch to the stored active address.
                            if (i == 0) {
                                addressesItem.setChecked(true);
                                addressId = addressesItem.getAddress_id();
                                paymentAddressItem = addressesItem;

                                // The first address's state and city ids are saved in preferences
                                // only when no userState is stored yet, so an earlier value is
                                // never overwritten.
                                SharedPreferences pref = getSharedPreferences(getString(R.string.preference_key), MODE_PRIVATE);
                                String stateCode = pref.getString("userState", null);

                                if (stateCode == null) {
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("userState", addressesItem.getState_id());
                                    editor.putString("userCity", addressesItem.getCity_id());
                                    editor.commit();
                                }
                            } else
                                addressesItem.setChecked(false);
                            customerAddressesList.add(addressesItem);
                        }
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            return false;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressView.setVisibility(View.GONE);
            progressView.stopAnimation();
            Shipping.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        // At least one address: show the saved-address panel and let -1 pick the
                        // stored active address or the first one; an empty list switches to the
                        // manual form.
                        if(customerAddressesList.size()>0) {
                            LinearLayout loginLayout = (LinearLayout)findViewById(R.id.login_panel);
                            loginLayout.setVisibility(View.VISIBLE);

                            setAddressInFormFields(-1);
                        }
                        else{
                            addressIdExist=false;
                            prepareNoAddressFound();
                        }
                    } else {
                        if(errorCode!=-1)
                        {
                            GC.makeToast(getApplicationContext(),errorString);
                        }
                        else{
                            GC.makeToast( getApplicationContext() , getString(R.string.internet_fail));
                        }

                        new ShowFailLayout(Shipping.this,failLayout,failLayoutStatus,failLayoutR).show();
                        // whichError 1 makes a retry reload the saved addresses.
                        whichError=1;
                    }
                }
            });
        }
    }

}
