package com.brareza.doorehami;

import android.support.v7.app.AppCompatActivity;

import com.brareza.doorehami.customclasses.DBHelper;

/**
 * Base of screens that show the sign-in and basket state in their toolbar.
 */
public class AppBaseActivity extends AppCompatActivity {

    /**
     * Reads the sign-in and basket state back from the info rows SplashActivity loads it from (9
     * signin, 11 private key, 12 nickname, 14 basket session, 15 basket count). Every change writes
     * both copies, so this only matters when the screen comes back in a new process that skipped
     * SplashActivity. Callers rebuild the menu afterwards for the basket badge.
     */
    protected void signOperation() {
        AppStarter app = (AppStarter) getApplication();
        DBHelper localDB = app.appDB;
        // No row 9 means SplashActivity has not stored anything yet.
        if (localDB == null || localDB.getInfoData(9).isEmpty()) {
            return;
        }
        app.signIn = localDB.getInfoData(9).equals("1");
        app.privateKey = app.signIn ? localDB.getInfoData(11) : "";
        app.userNickName = app.signIn ? localDB.getInfoData(12) : "";
        app.basketSession = localDB.getInfoData(14);
        String basketCount = localDB.getInfoData(15);
        app.basketCount = basketCount.matches("\\d+") ? Integer.parseInt(basketCount) : 0;
    }
}
