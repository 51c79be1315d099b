/*
 * Collects a customer address (name, family name, street address, postal code, phone numbers,
 * email, description, state and city) and either adds it or edits an existing one on the server.
 * onCreate reads the "whichOperation" extra, prefills the fields when editing and starts
 * GetStatesList. The getStatesList callback fills the state spinner and, on a selection or when
 * editing, runs GetCitiesList, whose getCitiesList callback fills the city spinner. The spinner
 * listeners keep stateId/stateName and cityId/cityName in step with the selection. attemptRegister
 * validates the input and then runs RegisterProperty, which POSTs the fields and on success hands
 * the updated address list back to the caller through setResult.
 */
package com.brareza.doorehami;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brareza.doorehami.adapters.TypefacedArrayAdapter;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetCitiesList;
import com.brareza.doorehami.customclasses.GetStatesList;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.CustomerAddressesItem;
import com.brareza.doorehami.items.LocationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyForm extends AppCompatActivity implements GetStatesList.GetStatesListI, GetCitiesList.GetCitiesListI {
    private EditText userNameView;
    private EditText familyView;
    private EditText addressView;
    private EditText postalCodeView;
    private EditText telView;
    private EditText mobileView;
    private EditText descriptionView;
    private EditText emailView;

    /**
     * An empty string means nothing is selected; attemptRegister refuses to submit while stateId
     * or cityId is empty.
     */
    String stateId = "";
    String cityId = "";
    String stateName = "";
    String cityName = "";
    Spinner spinnerState;
    Spinner spinnerCity;

    /**
     * Base URL that returns the state list; city lists come from the same URL with "?state=<id>"
     * appended.
     */
    String locationUrl;
    /**
     * Set only when editing; attemptRegister writes the edited values into it, and onPostExecute
     * puts it back into customerAddressesList.
     */
    CustomerAddressesItem addressItem;
    /**
     * Caller's address list, received as the "addressList" extra and returned under the same key
     * after a successful add or edit.
     */
    ArrayList<CustomerAddressesItem> customerAddressesList;
    /**
     * The launching intent must supply this extra, since nearly every branch calls
     * equalsIgnoreCase on it; "addAddress" and "editAddress" are the values the code checks.
     */
    String whichOperation;

    /**
     * Snapshot of the fields taken in attemptRegister, so the background task reads fixed strings
     * rather than the views.
     */
    String userNameValue;
    String familyValue;
    String addressValue;
    String postalCodeValue;
    String telValue;
    String mobileValue;
    String descriptionValue;
    String emailValue;

    /**
     * Non-null while a request is in flight, which makes attemptRegister return early on repeated
     * taps; onPostExecute sets it back to null.
     */
    private RegisterProperty registerTask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_form2);

        Intent inputIntent = getIntent();
        whichOperation = inputIntent.getStringExtra("whichOperation");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        // When editing, the custom title shows the edit_property string; otherwise it shows the
        // activity title.
        if(whichOperation.equalsIgnoreCase("editAddress")){
            ((TextView)v.findViewById(R.id.title)).setText(getString(R.string.edit_property));
        }else {
            ((TextView)v.findViewById(R.id.title)).setText(getTitle());
        }
        actionBar.setCustomView(v);

        locationUrl = getString(R.string.location_url);
        spinnerState = (Spinner) findViewById(R.id.spinner_state);
        spinnerCity = (Spinner) findViewById(R.id.spinner_city);

        userNameView = (EditText) findViewById(R.id.userName);
        familyView = (EditText) findViewById(R.id.family);
        addressView = (EditText) findViewById(R.id.address);
        postalCodeView = (EditText) findViewById(R.id.postalcode);
        telView = (EditText) findViewById(R.id.tel);
        mobileView = (EditText) findViewById(R.id.mobile);
        descriptionView = (EditText) findViewById(R.id.description);
        emailView = (EditText) findViewById(R.id.email);

        // The list is read only for the two known operations; with any other value it stays null.
        if(whichOperation.equalsIgnoreCase("addAddress") || whichOperation.equalsIgnoreCase("editAddress"))
             customerAddressesList= (ArrayList<CustomerAddressesItem>) inputIntent.getExtras().getSerializable("addressList");
        // When editing, the button is relabelled and every text field is prefilled from the
        // "addressItem" extra.
        if(whichOperation.equalsIgnoreCase("editAddress")){
            TypefacedTextView btnRegistryProperty=(TypefacedTextView)findViewById(R.id.register_property_button);
            btnRegistryProperty.setText(getString(R.string.edit_property));
            addressItem= (CustomerAddressesItem) inputIntent.getExtras().getSerializable("addressItem");
            userNameView.setText(addressItem.getName());
            familyView.setText(addressItem.getFamily());
            addressView.setText(addressItem.getAddress());
            postalCodeView.setText(addressItem.getPostalcode());
            telView.setText(addressItem.getTel());
            mobileView.setText(addressItem.getMobile());
            descriptionView.setText(addressItem.getDescription());
            emailView.setText(addressItem.getEmail());
        }

        // Placeholder-only adapters let the spinners show their prompt before the network lists
        // arrive; position 0 is always this placeholder.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.state));
        TypefacedArrayAdapter<String> adapter = new TypefacedArrayAdapter<String>(getApplicationContext(), R.layout.spinner_place, list);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerState.setAdapter(adapter);

        List<String> listCity = new ArrayList<String>();
        listCity.add(getString(R.string.city));
        TypefacedArrayAdapter<String> adapterCity = new TypefacedArrayAdapter<String>(getApplicationContext(), R.layout.spinner_place, listCity);
        adapterCity.setDropDownViewResource(R.layout.spinner_item);
        spinnerCity.setAdapter(adapterCity);

        // The result arrives asynchronously in getStatesList.
        new GetStatesList(this, this).execute(locationUrl, "", "");
    }

    @Override
    public void getStatesList(Boolean success, final ArrayList<LocationItem> _stateList, String _stateId, String _cityId) {
        if (success && _stateList.size() > 0) {
            int selectedIndex=0;
            List<String> list = new ArrayList<String>();
            list.add(getString(R.string.state));
            for (int i = 0; i < _stateList.size(); i++) {
                LocationItem _locationItem = _stateList.get(i);

                list.add(_locationItem.getName());
                if(whichOperation.equalsIgnoreCase("editAddress")) {
                    if(addressItem.getState_id().equalsIgnoreCase(_locationItem.getId()))
                        selectedIndex=i+1;
                }

            }

            TypefacedArrayAdapter<String> adapter = new TypefacedArrayAdapter<String>(this, R.layout.spinner_place, list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spinnerState.setAdapter(adapter);

            // When editing, the stored state is selected, stateId/stateName are seeded from the
            // item, and the cities for that state are requested at once.
            if(whichOperation.equalsIgnoreCase("editAddress")){
                spinnerState.setSelection(selectedIndex);
                stateId=addressItem.getState_id();
                stateName=addressItem.getState();
                new GetCitiesList(this, this).execute(locationUrl+"?state="+ addressItem.getState_id(), "");
            }

            // Clears stateId and stateName before each selection, so picking the placeholder
            // leaves them empty. A real state clears the city spinner and fetches that state's
            // cities; the placeholder puts a placeholder-only adapter on the city spinner.
            spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    stateId = "";
                    stateName = "";
                    if (position > 0) {

                        LocationItem _locationItem = _stateList.get(position - 1);
                        stateId = _locationItem.getId();
                        stateName= _locationItem.getName();
                        clearSpinnerCity();
                        spinnerCity.setSelection(0);
                        getCities(locationUrl+ "?state=" + _locationItem.getId(), "");
                    }else{
                        List<String> list = new ArrayList<String>();
                        list.add(getString(R.string.city));
                        TypefacedArrayAdapter<String> adapter = new TypefacedArrayAdapter<String>(PropertyForm.this, R.layout.spinner_place, list);
                        adapter.setDropDownViewResource(R.layout.spinner_item);
                        spinnerCity.setAdapter(adapter);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }


    /**
     * Each call starts a new GetCitiesList; the result arrives in getCitiesList.
     */
    private void getCities(String url, final String _cityId) {
        new GetCitiesList(this, this).execute(url, _cityId);
    }


    @Override
    public void getCitiesList(Boolean success, final ArrayList<LocationItem> _cityList, String _cityId) {
        if (success) {
            if (_cityList.size() > 0) {
                int selectedIndex=0;
                List<String> list = new ArrayList<String>();
                list.add(getString(R.string.city));
                for (int c = 0; c < _cityList.size(); c++) {
                    LocationItem _locationItem = _cityList.get(c);
                    list.add(_locationItem.getName());

                    if(whichOperation.equalsIgnoreCase("editAddress")) {
                        if(addressItem.getCity_id().equalsIgnoreCase(_locationItem.getId()))
                            selectedIndex=c+1;
                    }
                }

                TypefacedArrayAdapter<String> adapter = new TypefacedArrayAdapter<String>(this, R.layout.spinner_place, list);
                adapter.setDropDownViewResource(R.layout.spinner_item);

                spinnerCity.setAdapter(adapter);
                // Resets to the placeholder first; when editing, the next step moves the selection
                // to the stored city and seeds cityId/cityName from the item.
                spinnerCity.setSelection(0);

                if(whichOperation.equalsIgnoreCase("editAddress")){
                    spinnerCity.setSelection(selectedIndex);
                    cityId=addressItem.getCity_id();
                    cityName= addressItem.getCity();
                }

            }
            // Position p > 0 maps to _cityList.get(p - 1); the placeholder leaves cityId and
            // cityName empty, so attemptRegister then shows the city_error toast.
            spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    cityId = "";
                    cityName="";
                    if (position > 0) {
                        LocationItem _locationItem = _cityList.get(position - 1);
                        cityId = _locationItem.getId();
                        cityName= _locationItem.getName();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Click handler for the layout's buttons: back closes the screen without setting a result, and
     * register starts validation.
     */
    public void manageClicks(View btnClicked) {

        switch (btnClicked.getId()) {
            case R.id.back_button:
                finish();

                break;
            case R.id.register_property:
                attemptRegister();
                break;
            default:
                break;
        }
    }

    private void attemptRegister() {

        // A request is already running, so this tap is ignored.
        if (registerTask != null) {
            return;
        }

        // Reset errors.
        userNameView.setError(null);
        familyView.setError(null);
        addressView.setError(null);
        postalCodeView.setError(null);
        telView.setError(null);
        mobileView.setError(null);

        // Store values at the time of the register attempt.
        userNameValue = userNameView.getText().toString();
        familyValue = familyView.getText().toString();
        addressValue = addressView.getText().toString();
        postalCodeValue = postalCodeView.getText().toString();
        telValue = telView.getText().toString();
        mobileValue = mobileView.getText().toString();
        descriptionValue= descriptionView.getText().toString();
        emailValue = emailView.getText().toString();

        // When editing, the entered values and the current state and city selection are copied
        // into addressItem before validation; onPostExecute stores this object in the list once
        // the server accepts it.
        if(whichOperation.equalsIgnoreCase("editAddress")){
            addressItem.setName(userNameValue);
            addressItem.setFamily(familyValue);
            addressItem.setAddress(addressValue);
            addressItem.setPostalcode(postalCodeValue);
            addressItem.setTel(telValue);
            addressItem.setMobile(mobileValue);
            addressItem.setDescription(descriptionValue);
            addressItem.setEmail(emailValue);
            addressItem.setState(stateName);
            addressItem.setCity(cityName);
            addressItem.setState_id(stateId);
            addressItem.setCity_id(cityId);

        }

        boolean cancel = false;
        View focusView = null;

        // Checks run in a fixed order and stop at the first failure: name, family name, tel
        // (exactly 8 or 11 characters), mobile (10 or 11), email (only if non-empty), address,
        // then postal code (exactly 10). For example, a tel of "1234567" (7 characters) gets
        // tel_number_isnt_correct, and no later field is checked.
        if (TextUtils.isEmpty(userNameValue)) {
            userNameView.setError(getString(R.string.name) + " " + getString(R.string.fill_error));
            focusView = userNameView;
            cancel = true;
        } else if (TextUtils.isEmpty(familyValue)) {
            familyView.setError(getString(R.string.family) + " " + getString(R.string.fill_error));
            focusView = familyView;
            cancel = true;
        }
        //check telephone not empty and its length is 11 or 8
        else if (TextUtils.isEmpty(telValue)
                || !(telValue.length() == 11 || telValue.length() == 8)) {
            if (TextUtils.isEmpty(telValue)) {
                telView.setError(getString(R.string.tel) + " " + getString(R.string.fill_error));
            } else {
                telView.setError(getString(R.string.tel_number_isnt_correct));
            }
            focusView = telView;
            cancel = true;
        }//check mobile not empty  and between 11 and 10
        else if (TextUtils.isEmpty(mobileValue)
                || !(mobileValue.length() <= 11 && mobileValue.length() >= 10)) {
            if (TextUtils.isEmpty(mobileValue)) {
                mobileView.setError(getString(R.string.mobile) + " " + getString(R.string.fill_error));
            } else {
                mobileView.setError(getString(R.string.mobile_number_isnt_correct));
            }
            focusView = mobileView;
            cancel = true;
        } else if (!emailValue.isEmpty() &&
                !GC.isEmailValid(emailValue)) {
            emailView.setError(getString(R.string.email_isnt_correct));
            focusView = emailView;
            cancel = true;

        } else if (TextUtils.isEmpty(addressValue)) {
            addressView.setError(getString(R.string.address) + " " + getString(R.string.fill_error));
            focusView = addressView;
            cancel = true;
        } else if (TextUtils.isEmpty(postalCodeValue)
                || !(postalCodeValue.length() == 10)) {
            if (TextUtils.isEmpty(postalCodeValue)) {
                postalCodeView.setError(getString(R.string.postalcode) + " " + getString(R.string.fill_error));
            } else {
                postalCodeView.setError(getString(R.string.postal_code_is_10));
            }
            focusView = postalCodeView;
            cancel = true;
        }

        // State and city errors are shown as toasts with no field to focus, so focusStatus stops
        // requestFocus on the null focusView; these checks run only if every field check passed.
        boolean focusStatus = true;

        if (!cancel && stateId.isEmpty()) {
            GC.makeToast(getApplicationContext(), getString(R.string.state_error));
            cancel = true;
            focusStatus = false;
        }
        if (!cancel && cityId.isEmpty()) {
            GC.makeToast(getApplicationContext(), getString(R.string.city_error));
            cancel = true;
            focusStatus = false;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            if (focusStatus) {
                focusView.requestFocus();
            }
        } else {
            // Kick off a background task to perform the user register attempt.
            registerTask = new RegisterProperty();
            // The task reads the snapshot fields and the selection ids directly from the activity.
            registerTask.execute(getString(R.string.customer_address_url));

        }
    }

    /**
     * Replaces the city adapter with a placeholder-only list, so stale cities from the previous
     * state are not shown while the new list loads.
     */
    private void clearSpinnerCity() {
        List<String> listCity = new ArrayList<String>();
        listCity.add(getString(R.string.city));
        TypefacedArrayAdapter<String> adapterCity = new TypefacedArrayAdapter<String>(getApplicationContext(), R.layout.spinner_place, listCity);
        adapterCity.setDropDownViewResource(R.layout.spinner_item);
        spinnerCity.setAdapter(adapterCity);
    }

    /**
     * Sends the form and reports success as a Boolean; errorCode stays -1 unless the server
     * response carries an "error_code".
     */
    class RegisterProperty extends AsyncTask<String, String, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        public String resultID;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            WebRequest webRequest = new WebRequest();
            String addressUrl = args[0];

            JSONObject jsonObj;
            HashMap<String, String> params = new HashMap<String, String>();
            // An edit sends the address id under "update"; an add sends "add" = "true". The other
            // fields are sent the same way in both cases.
            if(whichOperation.equalsIgnoreCase("editAddress"))
                params.put("update", addressItem.getAddress_id());
            else
                params.put("add", "true");
            params.put("name", userNameValue);
            params.put("family", familyValue);
            params.put("address", addressValue);
            params.put("postalcode", postalCodeValue);
            params.put("tel", telValue);
            params.put("mobile", mobileValue);
            params.put("state_id", stateId);
            params.put("city_id", cityId);
            params.put("description", descriptionValue);
            params.put("email", emailValue);
            // The URL is completed by GC.makeFullAddress using the application's basketSession.
            addressUrl = GC.makeFullAddress(addressUrl, ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(addressUrl);
            jsonObj = webRequest.makeWebServiceCall(getApplicationContext(), addressUrl, "POST", params);

            // A null response counts as failure with errorCode still -1. If "error_code" and
            // "error" both parse, their values are kept and the result is failure. If reading them
            // throws, the inner catch reads "id" as the new address id. If "id" is missing too,
            // the JSONException reaches the outer catch and the result is failure.
            try {
                if (jsonObj == null) {

                    return false;
                } else {
                    try {

                        errorCode = jsonObj.getInt("error_code");
                        errorString = jsonObj.getString("error");
                        return false;
                    } catch (Exception ex) {
                        resultID = jsonObj.getString("id");

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            PropertyForm.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {

                        // For an add, a new unchecked item is built from the snapshot values and
                        // the server's id, appended to the list, and the whole list is returned
                        // with RESULT_OK.
                        if(whichOperation.equalsIgnoreCase("addAddress")){
                            CustomerAddressesItem tmpAddressItem=new CustomerAddressesItem();
                            tmpAddressItem.setName(userNameValue);
                            tmpAddressItem.setFamily(familyValue);
                            tmpAddressItem.setChecked(false);
                            tmpAddressItem.setAddress_id(resultID);
                            tmpAddressItem.setAddress(addressValue);
                            tmpAddressItem.setDescription(descriptionValue);
                            tmpAddressItem.setEmail(emailValue);
                            tmpAddressItem.setCity(cityName);
                            tmpAddressItem.setCity_id(cityId);
                            tmpAddressItem.setState(stateName);
                            tmpAddressItem.setState_id(stateId);
                            tmpAddressItem.setPostalcode(postalCodeValue);
                            tmpAddressItem.setTel(telValue);
                            tmpAddressItem.setMobile(mobileValue);

                            customerAddressesList.add(tmpAddressItem);

                            Intent intent = new Intent();
                            Bundle addressBundles = new Bundle();
                            addressBundles.putSerializable("addressList", customerAddressesList);
                            intent.putExtras(addressBundles);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }else if(whichOperation.equalsIgnoreCase("editAddress")) {
                            // For an edit, the first entry whose address id matches (ignoring
                            // case) is replaced; if none matches, the list is returned unchanged.
                            for (int c = 0; c < customerAddressesList.size(); c++) {
                                if (addressItem.getAddress_id().equalsIgnoreCase(customerAddressesList.get(c).getAddress_id())) {
                                    customerAddressesList.set(c, addressItem);
                                    break;
                                }
                            }
                            Intent intent = new Intent();
                            Bundle addressBundles = new Bundle();
                            addressBundles.putSerializable("addressList", customerAddressesList);
                            intent.putExtras(addressBundles);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }


                    } else {
                        // An errorCode other than -1 means the server sent its own message;
                        // otherwise the generic internet_fail text is shown.
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                        } else {
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        }
                    }
                    // Cleared on every outcome, so the user can retry after a failure.
                    registerTask = null;
                }
            });
        }

    }


}
