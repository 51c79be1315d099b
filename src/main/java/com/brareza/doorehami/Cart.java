/*
 * Shows the shopping basket kept on the server for the session held in the application object. On
 * creation it picks one of two layouts by theme and sets up the list. If a session exists, it
 * starts a background fetch that fills basketList and the total price. Removing a row goes through
 * a confirmation dialog and a second background request, which updates the basket count in memory
 * and in the local database, drops the row from the adapter and recalculates the total. The fields
 * basketManageRunNumber, changeBasket, basketCount, fullPrice and basketSession live on the
 * application object and are shared with other screens. Checkout needs sign-in, either directly or
 * through a login screen whose OK result leads to shipping.
 */
package com.brareza.doorehami;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.doorehami.adapters.BasketItemAdapter;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.WebRequest;
import com.brareza.doorehami.customviews.TypefacedButton;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.customviews.WrapContentLinearLayoutManager;
import com.brareza.doorehami.items.BasketProductItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both background tasks are inner classes, so they read and write this activity's fields and views
 * directly rather than receiving them as arguments.
 */
public class Cart extends AppCompatActivity {
    /**
     * Request code for both sign-in screens started from manageClicks; onActivityResult matches it
     * to continue to shipping.
     */
    private static int REQ_CODE_LOGIN=1;
    /**
     * The adapter is built around this same list instance, so appending to it or clearing it
     * changes what the adapter shows once it is notified or reattached.
     */
    ArrayList<BasketProductItem> basketList;
    private RecyclerView basketRecyclerView;
    private BasketItemAdapter basketAdapter;
    WrapContentLinearLayoutManager basketLayoutManager;
    /**
     * Set by the remove task's background half when the response is null or fails to parse, then
     * read and reset to false on the main thread after each removal.
     */
    boolean removeBasketError=false;
    /**
     * Stays false until the first onResume finishes, so the resume that follows onCreate does not
     * start a second load on top of the one onCreate started.
     */
    boolean activityInStack=false;
    TypefacedButton btnRegisterOrder;
    CircularProgressView progressView;
    RelativeLayout registerOrderBox;
    private String basketUrl;

    private DBHelper localDB=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the value "normal" selects the first layout; any other value, including "advanced",
        // uses the second one.
        if(GC.getStringConfig(this, "global_config","global_theme").equalsIgnoreCase("normal")) {
            setContentView(R.layout.activity_cart1);
        }else{
            setContentView(R.layout.activity_cart2);
        }

        //محل ذخیره بانک داخلی برنامه
        localDB=((AppStarter)getApplication()).appDB;

        //bar change
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        TextView titleView=(TextView)v.findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.basket_manage));
        actionBar.setCustomView(v);

        //خطای پرداخت
        String paymentError=getIntent().getStringExtra("payment_error");
        // Shown once on creation when the screen is opened with a non-empty payment_error extra; a
        // missing or empty extra shows nothing.
        if(paymentError!=null && !paymentError.isEmpty()){
            GC.makeToast(this, paymentError);
        }

        //نمایشگر چرخ در حال بارگزاری
        progressView=(CircularProgressView)findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));

        //شمارش تعداد دفعات باز بودن سبد خرید
        ((AppStarter)getApplication()).basketManageRunNumber++;
        // The same base address serves the initial load, reloads from onResume and each removal,
        // which appends its own query parameters to it.
        basketUrl=getString(R.string.basket_url);
        btnRegisterOrder = (TypefacedButton)findViewById(R.id.register_order);
        registerOrderBox =(RelativeLayout)findViewById(R.id.register_order_box);
        // An empty session means no basket exists yet, so nothing is loaded. The recycler view,
        // adapter and basketList are set up either way, for a basket started while this screen
        // waits in the stack.
        basketRecyclerView=(RecyclerView)findViewById(R.id.basket_recycler_view);
        basketLayoutManager = new WrapContentLinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        basketRecyclerView.setLayoutManager(basketLayoutManager);
        basketList= new ArrayList<>();
        basketAdapter =new BasketItemAdapter(basketList,this,GC.getStringConfig(this, "global_config","global_theme"));
        basketRecyclerView.setAdapter(basketAdapter);
        if(!((AppStarter)getApplication()).basketSession.isEmpty()){
            // The load runs off the main thread; its onPreExecute shows the spinner and hides the
            // order box until the result arrives.
            new BasketList().execute(basketUrl);
        }else{
            TypefacedTextView txtEmpty=(TypefacedTextView)findViewById(R.id.empty_text);
            txtEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Checked on every resume because another screen may clear the session while this one
        // waits in the stack.
        if(((AppStarter)getApplication()).basketSession.isEmpty()){
            ((RelativeLayout)findViewById(R.id.register_order_box)).setVisibility(View.GONE);
            // The list is detached while there is no basket. A reload attaches it again.
            basketRecyclerView.setAdapter(null);
            TypefacedTextView txtEmpty=(TypefacedTextView)findViewById(R.id.empty_text);
            txtEmpty.setVisibility(View.VISIBLE);
        }else {
            // Reloading on resume happens only for an instance that was already shown and only
            // when another screen has set changeBasket.
            if(activityInStack) {
                if (((AppStarter) getApplication()).changeBasket) {
                    GC.monitorLog("changeBasket by onResume");
                    // When this is the only open basket screen, meaning the counter is 1, the flag
                    // is consumed here. With more instances open it stays set, so each of them
                    // also reloads when it resumes.
                    if (((AppStarter) getApplication()).basketManageRunNumber == 1) {
                        ((AppStarter) getApplication()).changeBasket = false;
                    }
                    // Cleared first because BasketList appends its rows with addAll; without this
                    // the reload would duplicate every row.
                    basketList.clear();
                    // Reattached because an earlier resume with an empty session may have set the
                    // adapter to null.
                    basketRecyclerView.setAdapter(basketAdapter);
                    findViewById(R.id.empty_text).setVisibility(View.GONE);
                    new BasketList().execute(basketUrl);
                }
            }
        }
        // Set after the checks above, so the very first resume after onCreate skips the reload
        // branch.
        activityInStack=true;
        // Rebuilds the menu so the basket icon counter picks up a basketCount that another screen
        // may have changed.
        invalidateOptionsMenu();
    }

    @Override
    public void onStart(){
        super.onStart();
        GC.trackPageTitleInAnalytic(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.basket_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.basketAction);
        // The counter badge is drawn from basketCount at menu creation, so each code path that
        // changes the count calls invalidateOptionsMenu afterwards.
        menuItem.setIcon(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.basket_icon));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from either sign-in screen continues to shipping; any other result
        // leaves the user on the basket.
        if (requestCode == REQ_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                Intent registerOrderIntent= new Intent(this,Shipping.class);
                startActivity(registerOrderIntent);
            }
        }
    }

    /**
     * Click handler for the back button, the order button and every other view that uses it, such
     * as the per-row delete buttons, which carry their identifiers in the view tag.
     */
    public void manageClicks(View btnClicked){
        switch (btnClicked.getId()){
            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.register_order:
                if(!((AppStarter)getApplication()).signIn){
                    // A login_method of "normal_method" opens the password login; any other value
                    // opens the mobile code screen. Both report back under REQ_CODE_LOGIN.
                    if(GC.getStringConfig(this, "global_config","login_method").equalsIgnoreCase("normal_method")) {
                        Intent signIntent = new Intent(this, LoginActivity.class);
                        startActivityForResult(signIntent, REQ_CODE_LOGIN);
                    }else{
                        Intent signIntent = new Intent(this, RecieveMobileCode.class);
                        startActivityForResult(signIntent, REQ_CODE_LOGIN);
                    }
                }else {
                    Intent registerOrderIntent= new Intent(this,Shipping.class);
                    startActivity(registerOrderIntent);
                }
                break;

            default:
                // The tag holds the list position, product unique id and variant id joined by
                // underscores. For example, "2_345_0" removes row 2, product 345, as a simple
                // product. A tag with fewer than three parts throws when the user confirms.
                final String[] IDs = btnClicked.getTag().toString().split("_");

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The order button stays disabled while the removal runs and is
                                // re-enabled in onPostExecute whatever the outcome.
                                btnRegisterOrder.setEnabled(false);
                                new RemoveFromBasket().execute(basketUrl,IDs[0],IDs[1],IDs[2]);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
                builder.setMessage(getString(R.string.are_you_sure_delete))
                        .setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();

                break;
        }
    }

    /**
     * The position arrives as a string and is parsed as an index into basketList. The result is
     * the row's sum_price value stored through setProductPrice. A non-numeric string or an
     * out-of-range index throws.
     */
    public Long getSumPrice(String position){
        BasketProductItem productItem=  basketList.get(Integer.parseInt(position));
        return productItem.getProductPrice();
    }
    
    @Override
    public void onBackPressed(){
        // when the last open basket screen is left, the basket is no longer marked as changed
        ((AppStarter)getApplication()).basketManageRunNumber--;
        if(((AppStarter)getApplication()).basketManageRunNumber==0){
            ((AppStarter)getApplication()).changeBasket=false;
        }
        super.onBackPressed();
    }


    /**
     * Arguments are the basket address, list position, product unique id and variant id, with "0"
     * meaning a simple product. The result is the position on success and null on failure.
     */
    class RemoveFromBasket extends AsyncTask<String, String, String> {
        private int errorCode=-1;
        private String errorString="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String basketAddress=args[0];
            final String removePosition=args[1];
            String productUniqueId=args[2];
            String variantId;

            // For example, product 345 with variant "0" gives "?remove=345", while variant 12
            // gives "?remove=345&variant_id=12".
            if (args[3].equalsIgnoreCase("0")) {
                //محصول ساده
                variantId="";
            }else{
                //محصول متغیر
                variantId="&variant_id="+args[3];
            }
            String url=basketAddress+"?remove="+productUniqueId+variantId;
            // The uid is joined with "&" because the remove query has already opened the parameter
            // list.
            url=GC.addUidToAddress(Cart.this,url,"&");
            // The session from the application object is combined into the request, so the server
            // removes from that session's basket.
            String fullAddress= GC.makeFullAddress(url, ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(fullAddress);
            JSONObject webServiceJSONData = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress, "GET");

            try {
                if(webServiceJSONData==null){
                    removeBasketError=true;
                    return null;
                }else {
                    // Error fields are optional. When they are missing, the exception is
                    // swallowed, errorCode stays -1 and errorString stays empty.
                    try {
                        errorString = webServiceJSONData.getString("error");
                        errorCode = webServiceJSONData.getInt("error_code");
                    } catch (Exception e) {
                    }

                    ((AppStarter) getApplication()).basketCount = (webServiceJSONData.getInt("count"));
                    // The count comes from the server response, not from the local list. An error
                    // response without "count" throws here and is handled below as a failed
                    // removal, keeping any error code read above.
                    localDB.updateInfo(15,"basketCount",String.valueOf(((AppStarter) getApplication()).basketCount));
                    return removePosition;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                removeBasketError=true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String removePosition) {
            // The runnable runs on the main thread, where views and the adapter may be touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!removeBasketError){
                        GC.monitorLog("Remove From Basket");
                        invalidateOptionsMenu();
                        // The row index is the one taken from the tag when the dialog opened.
                        // Setting changeBasket makes other basket screens reload on resume, and
                        // the total is recomputed from the rows left in the adapter.
                        basketAdapter.removeAt(Integer.parseInt(removePosition));
                        ((AppStarter) getApplication()).changeBasket=true;
                        ((AppStarter)getApplication()).fullPrice=basketAdapter.getSumPrices();
                        // Removing the last row shows the empty text and hides the order box,
                        // keeping its space in the layout.
                        if(basketAdapter.getItemCount()==0){
                            TypefacedTextView txtEmpty=(TypefacedTextView)findViewById(R.id.empty_text);
                            txtEmpty.setVisibility(View.VISIBLE);
                            registerOrderBox.setVisibility(View.INVISIBLE);
                        }else{
                            // The advanced theme puts the label and a green total on two lines
                            // through HTML. Other themes use a single plain line, matching the
                            // rendering in BasketList.
                            if(GC.getStringConfig(Cart.this, "global_config", "global_theme").equalsIgnoreCase("advanced")) {
                                String firstStr = getResources().getString(R.string.sum_price2);
                                String secondStr = "<br /><font color=#289e09>" + GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice)) + " " + getString(R.string.toman) + "</font>";
                                ((TypefacedTextView) findViewById(R.id.price_text)).setText(Html.fromHtml(firstStr + secondStr));
                                btnRegisterOrder.setText(getString(R.string.finished_buying));
                            }else{
                                ((TypefacedTextView) findViewById(R.id.price_text)).setText(getResources().getString(R.string.sum_price) + " " + GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice)) + " " + getString(R.string.toman));
                            }
                        }

                    }else {
                        // An errorCode of -1 means the response was null or had no error_code, so
                        // a connection message is shown. Codes 7 and 4 show the server message,
                        // clear the session and close the screen. Other codes show nothing.
                        if (errorCode!=-1){
                            if(errorCode==7 || errorCode==4){
                                GC.makeToast(getApplicationContext(), errorString);
                                GC.clearSession(Cart.this);
                                finish();
                            }
                        }else{
                            GC.makeToast(getApplicationContext(), getString(R.string.no_internet_connection));
                        }
                    }
                    // The flag is an activity field rather than a task field, so it is reset here
                    // for the next removal.
                    removeBasketError = false;
                    btnRegisterOrder.setEnabled(true);
                }
            });
        }
    }

    /**
     * Loads the whole basket. The result is true when the response parses and false when it is
     * null or a required key is missing.
     */
    class BasketList extends AsyncTask<String, String, Boolean> {
        private int errorCode=-1;
        private String errorString="";
        /**
         * Stays 0 unless the response carries basket_status.
         */
        private int basketStatus=0;
        // rows read in the background, added to basketList on the main thread
        private ArrayList<BasketProductItem> loadedItems=new ArrayList<>();

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            registerOrderBox.setVisibility(View.GONE);
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... args) {
            JSONArray basketProductsonArray;
            String basketAddress=args[0];
            // The uid is joined with "?" because the bare basket address has no query string yet.
            basketAddress=GC.addUidToAddress(Cart.this,basketAddress,"?");
            String fullAddress= GC.makeFullAddress(basketAddress, ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(fullAddress);
            JSONObject webServiceJSONData = new WebRequest().makeWebServiceCall(getApplicationContext(), fullAddress,"GET");

            try {
                if(webServiceJSONData==null){
                    return false;
                }else{
                    try {
                        errorString = webServiceJSONData.getString("error");
                        errorCode = webServiceJSONData.getInt("error_code");
                    } catch (Exception e) {
                    }

                    // basket_status, items and basket_price are required. If any is missing,
                    // parsing stops and false is returned, which is how error responses reach the
                    // errorCode branches on the main thread.
                    basketStatus=webServiceJSONData.getInt("basket_status");
                    basketProductsonArray=webServiceJSONData.getJSONArray("items");
                    ((AppStarter) getApplication()).fullPrice=webServiceJSONData.getLong("basket_price");
                    // Each item must carry every key read below except unit. A missing key stops
                    // the loop, and the rows read before it stay in loadedItems.
                    for (int i=0;i<basketProductsonArray.length();i++) {
                        JSONObject productData = basketProductsonArray.getJSONObject(i);
                        BasketProductItem newData= new BasketProductItem();
                        newData.setCode(productData.getString("code"));
                        newData.setCount(productData.getString("count"));
                        newData.setImageUrl(productData.getString("image"));
                        newData.setPrice(productData.getString("price"));
                        newData.setProductId(productData.getString("product_id"));
                        newData.setProductPrice(productData.getLong("sum_price"));
                        newData.setTitle(productData.getString("title"));
                        newData.setType(productData.getString("type"));
                        newData.setVariantId(productData.getString("variant_id"));
                        newData.setVariantTitle(productData.getString("variant_title"));
                        // Unit is optional per item and becomes an empty string when absent.
                        try{
                            newData.setProductUnit(productData.getString("unit"));
                        }catch (Exception e){
                            newData.setProductUnit("");
                        }

                        loadedItems.add(newData);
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rows are appended on the main thread before any outcome is checked, so the
                    // adapter's list is only changed here.
                    basketList.addAll(loadedItems);
                    progressView.stopAnimation();
                    progressView.setVisibility(View.INVISIBLE);

                    // A status above 2 clears the stored session and closes this screen.
                    if(basketStatus>2){
                        // basket session is already closed on the server
                        GC.monitorLog("Bug: Closed Session is using!!!!");
                        GC.clearSession(Cart.this);
                        finish();
                    }

                    if(success){
                        // A successful load with no rows only hides the order box; the empty text
                        // is left as it was.
                        if(basketList.size()>0){

                            registerOrderBox.setVisibility(View.VISIBLE);

                            if(GC.getStringConfig(Cart.this, "global_config", "global_theme").equalsIgnoreCase("advanced")) {
                                String firstStr=getResources().getString(R.string.sum_price2);
                                String secondStr="<br /><font color=#289e09>"+GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice))+" "+getString(R.string.toman)+"</font>";
                                ((TypefacedTextView) findViewById(R.id.price_text)).setText(Html.fromHtml(firstStr+secondStr));
                                btnRegisterOrder.setText(getString(R.string.finished_buying));
                            }else{
                                ((TypefacedTextView) findViewById(R.id.price_text)).setText(getResources().getString(R.string.sum_price) +" " + GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice)) + " " + getString(R.string.toman));
                            }

                            basketAdapter.notifyDataSetChanged();
                            ((AppStarter) getApplication()).basketCount=basketList.size();
                            localDB.updateInfo(15,"basketCount",String.valueOf(basketList.size()));
                            invalidateOptionsMenu();
                        }else{
                            registerOrderBox.setVisibility(View.GONE);
                        }
                    }else if(!success){
                        // As in the remove task, -1 means no error_code was read. That case opens
                        // the NoInternet screen, passing "Cart" under whichActivity, and closes
                        // this one.
                        if (errorCode!=-1){
                            if(errorCode==11){
                                //empty basket error
                                TypefacedTextView txtEmpty=(TypefacedTextView)findViewById(R.id.empty_text);
                                txtEmpty.setVisibility(View.VISIBLE);
                                registerOrderBox.setVisibility(View.GONE);
                                // Even with the empty-basket code, the count is written from the
                                // list size, so any rows appended above are still counted.
                                basketAdapter.notifyDataSetChanged();
                                ((AppStarter) getApplication()).basketCount=basketList.size();
                                localDB.updateInfo(15,"basketCount",String.valueOf(basketList.size()));
                                invalidateOptionsMenu();
                            }else if(errorCode==10){
                                // For code 10 the server message is shown, the stored session is
                                // cleared and the screen closes. Other codes only show the
                                // message.
                                GC.makeToast(getApplicationContext(), errorString);
                                GC.clearSession(Cart.this);
                                finish();
                            }else{
                                GC.makeToast(getApplicationContext(), errorString);
                            }
                        }else{
                            Intent internetDisconnectIntent= new Intent(Cart.this, NoInternet.class);
                            internetDisconnectIntent.putExtra("whichActivity","Cart");
                            startActivity(internetDisconnectIntent);
                            finish();
                        }
                    }
                }
            });
        }
    }
}
