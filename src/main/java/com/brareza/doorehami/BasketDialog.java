/*
 * Shows a dialog-styled screen where the user picks a product variant and a count, sees the total
 * price, and adds the product to the remote basket. onCreate reads the product data from the
 * launching Intent, fills the views, and sets the unit price in buyPrice from either the selected
 * variant or the plain product price. The up and down buttons in manageClicks multiply that unit
 * price by the count. Adding runs AddProductToBasket, which stores the returned basket count and
 * session on the application object and in the local database; on success it returns RESULT_OK and
 * closes, and an error code of 4 clears the session and retries.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.TypefacedArrayAdapter;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedButton;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.VariantItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BasketDialog extends AppCompatActivity {

    List<String> list;
    ArrayList<VariantItem> variantsList;
    TypefacedArrayAdapter<String> adapter;
    TextView countItem;
    CircularProgressView progressView;
    ImageView productImage;
    String productTitle;
    private String productUniqueId;
    /**
     * Base basket address ending in "?add=", to which the product id, variant fragment and
     * quantity are appended.
     */
    private String basketUrl = "";
    /**
     * Holds "&variant_id=<id>" for the chosen variant; stays empty for a product without variants,
     * so the request then carries no variant id.
     */
    String variantIdQuery = "";
    /**
     * Count sent with the request; the up and down handlers keep it in step with countBuy.
     */
    int quantity = 1;
    /**
     * Unit price of the current variant or product; the shown total is this times countBuy.
     */
    long buyPrice = 0;
    int countBuy = 1;

    private DBHelper localDB = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.basket_dialog);
        // Shared application database; the background task writes the basket count and session
        // into it.
        localDB = ((AppStarter) getApplication()).appDB;

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = this.getWindow();
        // Starts from the current window attributes so that only the width, height and dim amount
        // change.
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.4f;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Get required product info
        basketUrl = getString(R.string.basket_url) + "?add=";
        //uniqueId
        Intent inputIntent = getIntent();
        productUniqueId = inputIntent.getStringExtra("uniqueId");
        String productUnit = inputIntent.getStringExtra("product_unit");
        // The caller must supply this extra, even as an empty string, since isEmpty is called on
        // it directly; a non-empty unit replaces the generic count label.
        if (!productUnit.isEmpty()){
            ((TypefacedTextView) findViewById(R.id.count_label)).setVisibility(View.GONE);
            TypefacedTextView txtProductUnit = (TypefacedTextView) findViewById(R.id.product_unit);
            txtProductUnit.setText(productUnit);
            txtProductUnit.setVisibility(View.VISIBLE);
        }
        Bundle bundleObject = inputIntent.getExtras();
        // The caller must pass this list; its size decides below between the variant path and the
        // plain-price path.
        variantsList = (ArrayList<VariantItem>) bundleObject.getSerializable("variantsList");
        //Show product image
        String thumbUrl = inputIntent.getStringExtra("product_thumb_theme1");
        productImage = (ImageView) findViewById(R.id.product_image);;
        if (!thumbUrl.isEmpty()){
            Picasso.with(this)
                    .load(thumbUrl)
                    .placeholder(R.drawable.placeholder)
                    .into(productImage);
        }
        //Product Title
        productTitle = inputIntent.getStringExtra("product_title");
        TextView txtTitle = (TextView) findViewById(R.id.product_title);
        txtTitle.setText(productTitle);
        //Spinner
        Spinner spinner =(Spinner) findViewById(R.id.spinner_model);
        countItem = (TextView) findViewById(R.id.count);
        // Starts at 1 to match the initial quantity and countBuy.
        countItem.setText(GC.toPersianNumber("1"));
        //Status
        final TextView txtStatus = (TextView) findViewById(R.id.txt_status);
        //Price
        final TextView txtPrice = (TextView) findViewById(R.id.txt_price);
        if (variantsList.size() > 0){
            list = new ArrayList<>();
            for (int i = 0; i < variantsList.size(); i++) {
                VariantItem variantItem = variantsList.get(i);
                // Seeds the variant fragment from the first entry, so a request made before any
                // selection callback still names a variant.
                if (i == 0)
                    variantIdQuery = "&variant_id=" + variantItem.getUniqueId();
                list.add(variantItem.getTitle());
            }
            adapter = new TypefacedArrayAdapter<>(
                    getApplicationContext(), R.layout.spinner_place, list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes variantsList directly because list was built from it in the
                    // same order.
                    VariantItem variantItem = variantsList.get(position);
                    variantIdQuery = "&variant_id=" + variantItem.getUniqueId();
                    //set status
                    txtStatus.setText((variantItem.getStatus())? getString(R.string.exist) : getString(R.string.no_exist));
                    //calculate price
                    Long variantPrice = countBuy * Long.parseLong(variantItem.getPrice());
                    txtPrice.setText(GC.toPersianMoney(String.valueOf(variantPrice)) + " " + getString(R.string.toman));
                    // Stored after the display so the count buttons price later changes with this
                    // variant.
                    buyPrice = Long.parseLong(variantItem.getPrice());
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }else{
            //Hide status and model
            View modelLabel = (View) findViewById(R.id.model_label);
            View spinnerModel = (View) findViewById(R.id.spinner_model);
            spinnerModel.setVisibility(View.GONE);
            modelLabel.setVisibility(View.GONE);
            View statusLabel = (View) findViewById(R.id.status_label);
            statusLabel.setVisibility(View.GONE);
            txtStatus.setVisibility(View.GONE);
            // Without variants the price comes from the "product_price" extra, which must hold
            // only digits for parseLong below.
            String productPrice = inputIntent.getStringExtra("product_price");
            txtPrice.setText(GC.toPersianMoney(productPrice) + " " + getString(R.string.toman));
            buyPrice = Long.parseLong(productPrice);
        }

    }

    /**
     * Single click handler, dispatched on the clicked view's id, for the count buttons and the add
     * button.
     */
    public void manageClicks(View btnClicked){
        switch (btnClicked.getId()){
            case R.id.numeric_down:
                int downNumber = Integer.parseInt(countItem.getText().toString());
                // The count never goes below 1; pressing down at 1 changes nothing. From 2 it
                // becomes 1 and the total becomes 1 × buyPrice.
                if (downNumber > 1) {
                    quantity -=1;
                    downNumber -= 1;
                    countBuy = downNumber;
                    TextView txtPrice = (TextView) findViewById(R.id.txt_price);
                    txtPrice.setText(GC.toPersianMoney(String.valueOf(downNumber * buyPrice)) + " " + getString(R.string.toman));
                    countItem.setText(GC.toPersianNumber("" + downNumber));
                }
                break;
            case R.id.numeric_up:
                // No upper bound is applied when increasing the count.
                int upNumber = Integer.parseInt(countItem.getText().toString());
                quantity +=1;
                upNumber += 1;
                countBuy = upNumber;
                TextView txtPrice = (TextView) findViewById(R.id.txt_price);
                txtPrice.setText(GC.toPersianMoney(String.valueOf(upNumber * buyPrice)) + " " + getString(R.string.toman));
                countItem.setText(GC.toPersianNumber("" + upNumber));
                break;
            case R.id.add_to_basket:
                ((TypefacedButton) findViewById(R.id.add_to_basket)).setEnabled(false);
                // Arguments in order: base address, product id, variant fragment; doInBackground
                // joins them in this order.
                new AddProductToBasket().execute(basketUrl, productUniqueId, variantIdQuery);
                break;
        }
    }

    /**
     * Sends the add request off the main thread and reports success as a Boolean, leaving any
     * server error code and message in its fields.
     */
    class AddProductToBasket extends AsyncTask<String, String, Boolean>{
        /**
         * Stays -1 when no response arrived or its JSON could not be read; onPostExecute treats
         * that as a connection problem.
         */
        private int errorCode = -1;
        private String errorString = "";
        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... linkUrl) {
            // E.g. base + "12" + "&variant_id=7" + "&quantity=2"; quantity is read from the
            // activity when the task runs.
            String url = linkUrl[0] + linkUrl[1] + linkUrl[2] + "&quantity=" + quantity;
            // Uses the current basket session, which is empty until a first successful add stores
            // one.
            url = GC.makeFullAddress(url, ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(url);
            WebRequest webreq = new WebRequest();
            JSONObject jsonObject = webreq.makeWebServiceCall(getApplicationContext(), url, "GET");
            if (jsonObject != null) {
                try {
                    // Success is signalled by an "error" field whose text is "null" in any letter
                    // case, which is also what org.json returns for a JSON null.
                    if (jsonObject.getString("error").equalsIgnoreCase("null")){
                        ((AppStarter) getApplication()).basketCount = jsonObject.getInt("count");
                        // Count is kept both on the application object and in the database under
                        // entry 15.
                        localDB.updateInfo(15, "basketCount", String.valueOf(((AppStarter) getApplication()).basketCount));
                        // Only a missing session is replaced, so an existing session is kept
                        // across adds.
                        if (((AppStarter) getApplication()).basketSession.isEmpty()) {
                            ((AppStarter) getApplication()).basketSession = jsonObject.getString("session_id");
                            localDB.updateInfo(14, "basketSession", ((AppStarter) getApplication()).basketSession);
                            return true;
                        }
                        return true;
                    }
                    // A missing "error_code" throws here, so errorCode stays -1 and the failure
                    // shows the no-connection message.
                    errorCode = jsonObject.getInt("error_code");
                    errorString = jsonObject.getString("error");
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }else
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressView.stopAnimation();
            progressView.setVisibility(View.INVISIBLE);
            // onPostExecute already runs on the main thread, so runOnUiThread executes this block
            // at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success){
                        ((AppStarter) getApplication()).changeBasket = true;
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();

                    }else if (errorCode == 4){
                        ((AppStarter) getApplication()).basketSession = "";
                        ((AppStarter) getApplication()).basketCount = 0;
                        localDB.updateInfo(15, "basketCount", "0");
                        localDB.updateInfo(14, "basketSession", "");
                        new AddProductToBasket().execute(basketUrl, productUniqueId, variantIdQuery);
                        return;
                    }else if (errorCode != -1){
                        GC.makeToast(getApplicationContext(), errorString);
                    }else
                        GC.makeToast(getApplicationContext(), getString(R.string.no_internet_connection));
                    ((TypefacedButton) findViewById(R.id.add_to_basket)).setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Default handling finishes the screen without calling setResult, so the caller receives
        // RESULT_CANCELED.
        super.onBackPressed();
    }
}
