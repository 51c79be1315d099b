/*
 * Builds a sign-up form from a field list fetched from the server, then posts the user's entries
 * to create an account. LoadSignUpFields reads the enabled fields into fieldsList and sets
 * requiredFields to their count. prepareSignUpForm then adds one EditText per field, tagged by
 * field name and position. The register button gathers the values into fieldsValue and, when every
 * field passes, starts SignUp. On success SignUp stores the key and profile in AppStarter, the
 * local database and shared preferences, then hands control back to LoginActivity. Fields are
 * fetched while fieldsList is empty, either when the view is made or later through signUpCall.
 */
package com.brareza.doorehami;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.SignUpInterface;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedButton;
import com.brareza.doorehami.items.SignUpFieldsItem;
import com.brareza.doorehami.items.SiteUserItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Fragment implements SignUpInterface {

    /**
     * Container for the generated inputs. It is replaced on each onCreateView, so
     * prepareSignUpForm fills the newly inflated container rather than adding to an old one.
     */
    LinearLayout dynamicFields;
    /**
     * Enabled fields in server order. The list is created in onCreate and outlives the view, so a
     * recreated view is filled again without another request.
     */
    ArrayList<SignUpFieldsItem> fieldsList;
    /**
     * Maps each field name to its entered text. The register button fills it on the main thread,
     * and SignUp reads it in the background.
     */
    HashMap<String, String> fieldsValue;
    View view;
    public CircularProgressView progressView;
    /**
     * Starts at 1 so that a tap before any fields have loaded fails the size check: the map stays
     * empty and 0 differs from 1, so the fill-required toast appears. LoadSignUpFields later
     * replaces the value with the number of enabled fields.
     */
    int requiredFields = 1;
    private DBHelper localDB = null;
    /**
     * Set once onCreateView has run. signUpCall checks it so that it never touches progressView
     * before the view exists.
     */
    boolean signUpTabStatus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fieldsList = new ArrayList<>();
        fieldsValue = new HashMap<>();
        signUpfieldsUrl = getString(R.string.signup_fields_url);
        signUpUrl = getString(R.string.signup_url);
    }

    String signUpUrl;
    String signUpfieldsUrl;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_fragment, container, false);
        dynamicFields = (LinearLayout) view.findViewById(R.id.dynamic_fields);
        progressView = (CircularProgressView) view.findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        TypefacedButton registerBtn = (TypefacedButton) view.findViewById(R.id.register_button);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldsValue.clear();
                for (int c = 0; c < fieldsList.size(); c++) {
                    SignUpFieldsItem fieldItem = fieldsList.get(c);
                    // The tag is built exactly as in prepareSignUpForm. For example, field
                    // "user_mobile" at position 0 gives "user_mobile_0", and that is how the
                    // matching box is found.
                    String edtTextTag = fieldItem.getName() + "_" + c;

                    EditText edtText = (EditText) dynamicFields.findViewWithTag(edtTextTag);
                    // The first empty required field stops the loop, so the map ends up smaller
                    // than requiredFields. An empty optional field is still stored, as an empty
                    // string. Example: with three fields where the second is required and empty,
                    // only the first is stored, 1 differs from 3, and the toast is shown.
                    if (edtText.getText().toString().isEmpty() && fieldItem.getRequire()) {
                        break;
                    } else {
                        fieldsValue.put(fieldItem.getName(), edtText.getText().toString());
                    }
                }
                // The request is sent only when the map holds as many entries as requiredFields.
                // The map is emptied on each tap, so only the values on the form now count.
                if (fieldsValue.size() == requiredFields) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.startAnimation();

                    new SignUp().execute(signUpUrl);
                } else {
                    GC.makeToast(getActivity().getApplicationContext(), getString(R.string.fill_require_fields));
                }
            }
        });
        // When fieldsList survived a view rebuild, the form is drawn at once. Otherwise fields are
        // fetched here only when LoginActivity's whichTabShowed is 0; signUpCall covers the other
        // case.
        if (fieldsList.size() > 0) {
            prepareSignUpForm();
        } else {

            if (((LoginActivity) getActivity()).whichTabShowed == 0) {
                progressView.startAnimation();
                new LoadSignUpFields().execute(signUpfieldsUrl);
            }
        }
        signUpTabStatus = true;
        return view;
    }

    @Override
    public void signUpCall() {
        // Called through SignUpInterface. It fetches fields only after the view exists and while
        // none have loaded, so calling it again after a failed load retries the request.
        if (signUpTabStatus) {
            if (fieldsList.size() == 0) {
                progressView.startAnimation();
                new LoadSignUpFields().execute(signUpfieldsUrl);
            }
        }
    }

    /**
     * Fetches the field definitions with a GET request in the background, then draws the form or
     * shows an error on the main thread.
     */
    class LoadSignUpFields extends AsyncTask<String, Void, Boolean> {
        /**
         * -1 means no server error was read; onPostExecute turns that into the generic internet
         * failure message.
         */
        private int errorCode = -1;
        private String errorString = "";
        // fields read in the background, added to fieldsList on the main thread
        private ArrayList<SignUpFieldsItem> loadedItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... args) {

            String signUpFieldsUrl = args[0];

            String httpGetParams = "";

            String fullAddress = GC.makeFullAddress(signUpFieldsUrl, httpGetParams, getActivity().getApplicationContext());

            GC.monitorLog(fullAddress);

            WebRequest webreq = new WebRequest();
            JSONObject result = webreq.makeWebServiceCall(getActivity().getApplicationContext(), fullAddress, "GET");
            try {
                if (result != null) {
                    // The server marks success with an "error" value equal to "null", compared
                    // without regard to case. Any other value is treated as a server error, and
                    // its code and text are kept for the toast.
                    if (result.getString("error").equalsIgnoreCase("null")) {
                        JSONArray fields = result.getJSONArray("items");

                        // Reset before counting, so it ends as the number of enabled fields,
                        // whether required or optional. The register button compares its map size
                        // against this number.
                        requiredFields = 0;
                        for (int c = 0; c < fields.length(); c++) {
                            JSONObject fieldsObject = fields.getJSONObject(c);

                            // Disabled fields are skipped entirely: they get no input box and are
                            // not counted.
                            if (fieldsObject.getBoolean("enable")) {
                                requiredFields++;
                                SignUpFieldsItem fieldItem = new SignUpFieldsItem();
                                fieldItem.setName(fieldsObject.getString("name"));
                                fieldItem.setRequire(fieldsObject.getBoolean("require"));
                                fieldItem.setTitle(fieldsObject.getString("title"));
                                fieldItem.setType(fieldsObject.getString("type"));

                                loadedItems.add(fieldItem);
                            }
                        }
                        return true;
                    } else {
                        errorCode = result.getInt("error_code");
                        errorString = result.getString("error");

                        return false;
                    }
                } else {
                    // A null response leaves errorCode at -1, as does a missing or mistyped key
                    // caught below, so both cases lead to the internet failure toast.
                    return false;
                }

            } catch (JSONException e) {

                e.printStackTrace();

                return false;

            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
            if (result) {
                //fields loading successfully
                fieldsList.addAll(loadedItems);
                prepareSignUpForm();
            } else {

                if (errorCode != -1) {
                    GC.makeToast(getActivity().getApplicationContext(), errorString);
                } else {
                    GC.makeToast(getActivity().getApplicationContext(), getString(R.string.internet_fail));
                }
            }
        }
    }

    /**
     * Adds one single-line EditText and a 1dp divider for each field to dynamicFields, in
     * fieldsList order. The position c is part of each tag.
     */
    private void prepareSignUpForm() {
        for (int c = 0; c < fieldsList.size(); c++) {
            SignUpFieldsItem fieldItem = fieldsList.get(c);

            EditText edtField = new EditText(getActivity().getApplicationContext());
            LinearLayout.LayoutParams edtFieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            edtField.setLayoutParams(edtFieldParams);

            edtField.setHint(fieldItem.getTitle());
            edtField.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.dynamic_field_color));
            edtField.setHintTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.app_text_color));
            edtField.setSingleLine(true);
            edtField.setBackgroundDrawable(null);

            // If the private cursor field cannot be found or set, the exception is ignored and the
            // platform's default cursor stays.
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(edtField, R.drawable.cursor); // use the app's cursor drawable via reflection
            } catch (Exception ignored) {
            }

            // Input type and icon are chosen by type first, then by name. The password and
            // nickname branches are reached only when the type is neither "email" nor "number". A
            // field that matches no branch keeps the default input type and gets no icon.
            if (fieldItem.getType().equalsIgnoreCase("email")) {
                edtField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                edtField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mail_outline_black_24dp, 0);
            } else if (fieldItem.getType().equalsIgnoreCase("number")) {
                edtField.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (fieldItem.getName().equalsIgnoreCase("user_mobile")) {
                    edtField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_smartphone_black_24dp, 0);
                }
            } else if (fieldItem.getName().equalsIgnoreCase("user_password")) {
                edtField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                edtField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_lock, 0);
                edtField.setGravity(Gravity.RIGHT);
            } else if (fieldItem.getName().equalsIgnoreCase("user_nickname")) {
                edtField.setInputType(InputType.TYPE_CLASS_TEXT);
                edtField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_black_24dp, 0);
            }

            edtField.setCompoundDrawablePadding(5);
            edtField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

            edtField.setTypeface(((AppStarter) getActivity().getApplicationContext()).getLightFont());

            // This tag is the only link between a box and its value: the register button looks the
            // box up by the same name plus position.
            edtField.setTag(fieldItem.getName() + "_" + c);
            int padding = GC.dpToPx(15);

            edtField.setPadding(padding, padding, padding, padding);

            dynamicFields.addView(edtField);

            // Only the first field takes focus and asks for the soft keyboard.
            if (c == 0) {
                edtField.requestFocus();
                ((InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edtField, InputMethodManager.SHOW_IMPLICIT);
            }

            LinearLayout.LayoutParams horizLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GC.dpToPx(1));
            View horizLine = new View(getActivity().getApplicationContext());
            horizLine.setLayoutParams(horizLineParams);
            horizLine.setBackgroundResource(R.color.divider_color);

            dynamicFields.addView(horizLine);

        }


    }

    /**
     * Posts the collected values and, on success, records the signed-in state in AppStarter,
     * DBHelper and shared preferences.
     */
    class SignUp extends AsyncTask<String, Void, Boolean> {

        String private_key = "";
        private int errorCode = -1;
        private String errorString = "";
        SiteUserItem siteUser;
        // taken when the task is made, so the result is kept if the fragment leaves its activity
        Context appContext = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {

            // params is a copy of fieldsValue made on the background thread, and it is what the
            // POST sends. httpGetParams is built only for the log.
            HashMap<String, String> params = new HashMap<>();
            Iterator<String> keySetIterator = fieldsValue.keySet().iterator();


            String httpGetParams = "?";

            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                params.put(key, fieldsValue.get(key));
                // keep the password out of the log
                String logValue = key.equalsIgnoreCase("user_password") ? "***" : fieldsValue.get(key);

                // The first pair is appended with a trailing "&" and later pairs with a leading
                // one. The string is only logged and never sent.
                if (httpGetParams.equalsIgnoreCase("?")) {
                    httpGetParams = httpGetParams + key + "=" + logValue + "&";
                } else {
                    httpGetParams = httpGetParams + "&" + key + "=" + logValue;
                }

            }
            GC.monitorLog("httpGetParams: " + httpGetParams);

            String signUpUrl = args[0];


            String fullAddress = GC.makeFullAddress(signUpUrl, "", appContext);

            GC.monitorLog(fullAddress);

            WebRequest webreq = new WebRequest();
            JSONObject result = webreq.makeWebServiceCall(appContext, fullAddress, "POST", params);
            try {
                if (result != null) {
                    // Success is recognised by the absence of "error_code": getInt throws when the
                    // key is missing, and the catch branch then reads "private_key" and the "user"
                    // object. When error_code is present, the task returns false with the server's
                    // message.
                    try {
                        errorCode = result.getInt("error_code");
                        errorString = result.getString("error");
                        return false;

                    } catch (Exception e) {
                        // A missing key in this branch throws JSONException, which reaches the
                        // outer catch. The task then ends with false and errorCode still -1.
                        private_key = result.getString("private_key");
                        JSONObject userObject = result.getJSONObject("user");
                        siteUser = new SiteUserItem();
                        siteUser.setId(userObject.getString("id"));
                        siteUser.setUsername(userObject.getString("username"));
                        siteUser.setUrl(userObject.getString("url"));
                        siteUser.setRegdate(userObject.getString("regdate"));
                        siteUser.setNickname(userObject.getString("nickname"));
                        siteUser.setMobile(userObject.getString("mobile"));
                        siteUser.setGender(userObject.getString("gender"));
                        siteUser.setEmail(userObject.getString("email"));
                        siteUser.setAvatar(userObject.getString("avatar"));
                        siteUser.setAbout(userObject.getString("about"));


                        return true;
                    }
                } else {
                    return false;
                }

            } catch (JSONException e) {

                e.printStackTrace();

                return false;

            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);

            if (result) {

                // The key and nickname go to AppStarter and to DBHelper rows 11 and 12, and row 9
                // is set to "1". The basket count, active address and payment method are then
                // reset in both places, to 0 and empty strings.
                GC.makeToast(appContext, appContext.getString(R.string.register_done));
                ((AppStarter) appContext).privateKey = private_key;
                ((AppStarter) appContext).userNickName = siteUser.getNickname() ;

                ((AppStarter) appContext).signIn = true;
                localDB = new DBHelper(appContext);
                localDB.updateInfo(11, "privatekey", ((AppStarter) appContext).privateKey);
                localDB.updateInfo(12, "userNickName", ((AppStarter) appContext).userNickName);
                localDB.updateInfo(9, "signin", "1");

                ((AppStarter) appContext).basketCount = 0;
                localDB.updateInfo(15, "basketCount", "0");

                ((AppStarter) appContext).activeAddressId = "";
                localDB.updateInfo(18, "activeAddressId", "");

                ((AppStarter) appContext).paymentMethodId = "";
                localDB.updateInfo(19, "bankPostMethodId", "");

                // Email, mobile and username go to the app's preference file. commit writes
                // synchronously on the main thread.
                SharedPreferences signPref = appContext.getSharedPreferences(
                        appContext.getString(R.string.preference_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = signPref.edit();
                editor.putString("signInEmail", siteUser.getEmail());
                editor.putString("signInMobile", siteUser.getMobile());
                editor.putString("signInUser", siteUser.getUsername());
                editor.commit();

                //firebase registration
                SharedPreferences pref = appContext.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);

                // A Firebase registration id stored under "regId" is sent on a separate thread.
                // Without one, sign-up still completes and only a log line differs.
                String regId = pref.getString("regId", null);

                if (regId != null) {
                    GC.monitorLog("SignUp With FireBase Reg Id");
                    Thread RegisterIDThread = new GC.RegisterFirebaseRegId(appContext, regId);
                    RegisterIDThread.start();
                } else {
                    GC.monitorLog("SignUp Without FireBase Reg Id");
                }

                // The fragment may have been detached while the request ran. In that case
                // afterSignUp is skipped, but the sign-in state stored above remains.
                if (getActivity() != null) ((LoginActivity) getActivity()).afterSignUp();
            } else {

                // An errorCode other than -1 means the server returned its own message; otherwise
                // a connection failure is assumed.
                if (errorCode != -1) {
                    GC.makeToast(appContext, errorString);
                } else {
                    GC.makeToast(appContext, appContext.getString(R.string.internet_fail));
                }
            }
        }
    }
}
