/*
 * Shows a connection or server error screen and, when the user retries while online, reopens the
 * screen that sent them here. The calling screen names itself in the "whichActivity" extra and
 * passes the extras needed to rebuild itself; onCreate reads them, and backToCurrentActivity uses
 * the name to start that activity with the same values and finish this one. An error code of 401
 * also signs the user out in both the application object and the local database.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;

public class NoInternet extends AppCompatActivity {

    private DBHelper localDB = null;
    Intent inputIntent;
    /**
     * whichActivity starts as "" in the constructor and is then replaced in onCreate by the
     * launching intent's value.
     */
    String notificationUrl,whichActivity;
    int errorCode;
    TypefacedTextView errorText;
    public NoInternet() {
        whichActivity  = "";
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        localDB = ((AppStarter) getApplication()).appDB;
        inputIntent = getIntent();
        notificationUrl = inputIntent.getStringExtra("notificationUrl");
        whichActivity = inputIntent.getStringExtra("whichActivity");
        // -1 means no error code was sent; the screen then keeps its default look with the wifi
        // image.
        errorCode = inputIntent.getIntExtra("errorCode",-1);
        if(errorCode != -1){
            ((ImageView)findViewById(R.id.wifi)).setVisibility(View.GONE);
            errorText = (TypefacedTextView) findViewById(R.id.error_text);
            errorText.setText(inputIntent.getStringExtra("errorMessage"));
            // 401 clears the session: sign-in flag, private key, nickname, basket session and
            // count, active address and payment method, first in memory and then in the stored
            // info rows.
            if(errorCode == 401) {
                ((AppStarter) getApplication()).signIn = false;
                ((AppStarter) getApplication()).privateKey = "";
                ((AppStarter) getApplication()).userNickName = "";
                ((AppStarter) getApplication()).basketSession = "";
                ((AppStarter) getApplication()).basketCount = 0;
                ((AppStarter) getApplication()).activeAddressId = "";
                ((AppStarter) getApplication()).paymentMethodId = "";

                // Each stored row is cleared by its numeric id and name; the basket count is
                // stored as the text "0", and the in-memory payment method id is cleared under the
                // name "bankPostMethodId".
                localDB.updateInfo(11, "privatekey", "");
                localDB.updateInfo(15, "basketCount", "0");
                localDB.updateInfo(14, "basketSession", "");
                localDB.updateInfo(12, "userNickName", "");
                localDB.updateInfo(9, "signin", "0");
                localDB.updateInfo(18,"activeAddressId","");
                localDB.updateInfo(19,"bankPostMethodId","");
            }
        }
        // When sent here from the splash screen, the application's status is set to false.
        if(whichActivity.equalsIgnoreCase("SplashActivity")) {
            ((AppStarter) getApplication()).setAppStatus(false);
        }
    }
    public void manageClicks(View btnClicked){
        switch (btnClicked.getId()){
            case R.id.btnAgainTry:
                backToCurrentActivity();
                break;
        }
    }
    private void backToCurrentActivity() {
        // When the device is still offline the tap does nothing and this screen stays.
        if(GC.deviceIsOnline(this)) {
            // A name not listed in these cases starts nothing and leaves this screen open.
            switch (whichActivity) {
                case "SplashActivity":
                    Intent returnIntent = new Intent(this, SplashActivity.class);
                    // The splash screen is restarted in a fresh task, clearing the back stack.
                    returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    returnIntent.putExtra("notificationUrl", notificationUrl);
                    // Copies all incoming extras onto the intent, so the splash screen gets
                    // everything this screen received, notification URL included.
                    returnIntent.putExtras(inputIntent);
                    startActivity(returnIntent);
                    finish();
                    break;
                case "ProductPage":
                    Intent productIntent = new Intent(this, ProductPage.class);
                    productIntent.putExtra("productStatus", inputIntent.getStringExtra("productStatus"));
                    productIntent.putExtra("uniqueId", inputIntent.getStringExtra("uniqueId"));
                    productIntent.putExtra("productTitle", inputIntent.getStringExtra("productTitle"));
                    startActivity(productIntent);
                    finish();
                    break;

                case "Comment":
                    Intent commentIntent = new Intent(this, Comment.class);
                    commentIntent.putExtra("uniqueId", inputIntent.getStringExtra("uniqueId"));
                    commentIntent.putExtra("itemTitle", inputIntent.getStringExtra("itemTitle"));
                    startActivity(commentIntent);
                    finish();
                    break;
                case "ShowCategory":
                    Intent categoryIntent = new Intent(this, ShowCategory.class);
                    categoryIntent.putExtra("uniqueId", inputIntent.getStringExtra("uniqueId"));
                    categoryIntent.putExtra("categoryTitle", inputIntent.getStringExtra("categoryTitle"));
                    startActivity(categoryIntent);
                    finish();
                    break;
                case "Cart":
                    Intent cartIntent = new Intent(this, Cart.class);
                    startActivity(cartIntent);
                    finish();
                    break;
                case "CategoryProducts":
                    Intent CPIntent = new Intent(this, CategoryProducts.class);
                    CPIntent.putExtra("categoryUrlExtra", inputIntent.getStringExtra("categoryUrlExtra"));
                    CPIntent.putExtra("order", inputIntent.getStringExtra("order"));
                    // Defaults are switchExistStatus true and backToHome false when the caller
                    // sent none.
                    CPIntent.putExtra("switchExistStatus", inputIntent.getBooleanExtra("switchExistStatus", true));
                    CPIntent.putExtra("pageTitle", inputIntent.getStringExtra("pageTitle"));
                    CPIntent.putExtra("LevelId", inputIntent.getStringExtra("LevelId"));
                    CPIntent.putExtra("backToHome", inputIntent.getBooleanExtra("backToHome", false));
                    startActivity(CPIntent);
                    finish();
                    break;
                case "FollowOrders":
                    Intent orderIntent = new Intent(this, FollowOrders.class);
                    startActivity(orderIntent);
                    finish();
                    break;
                case "HtmlPage":
                    Intent htmlPageIntent = new Intent(this, HtmlPagesShow.class);
                    // Here whichActivity is "HtmlPage", the value matched by this case.
                    htmlPageIntent.putExtra("whichHtmlPage", whichActivity);
                    htmlPageIntent.putExtra("pageTitle", inputIntent.getStringExtra("pageTitle"));
                    htmlPageIntent.putExtra("pageUrl", inputIntent.getStringExtra("pageUrl"));
                    htmlPageIntent.putExtra("pageId", inputIntent.getStringExtra("pageId"));
                    startActivity(htmlPageIntent);
                    finish();
                    break;
                case "Brands":
                    Intent brandIntent = new Intent(this, Brands.class);
                    startActivity(brandIntent);
                    finish();
                    break;
                case "Articles":
                    Intent articleIntent = new Intent(this, Articles.class);
                    startActivity(articleIntent);
                    finish();
                    break;
                case "WishProductList":
                    Intent wishIntent = new Intent(this, WishProductList.class);
                    startActivity(wishIntent);
                    finish();
                    break;

            }
        }
    }
}
