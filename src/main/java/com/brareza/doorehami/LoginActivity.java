/*
 * Hosts the sign-up and sign-in screens as two tabs and returns the signed-in user to whoever
 * started it. setupViewPager builds the pager before the tabs are linked to it, and the sign-up
 * fragment becomes the listener told when its tab is selected. Fragments call runUserLogin and
 * runForgetPassword, which start LoginByPassTask and ForgetPasswordTask; their results come back
 * through getUserInfo and getForgetPassResult. Each path that finishes with RESULT_OK returns an
 * intent, and the sign-up and login paths carry the caller's "extra" value in it.
 */
package com.brareza.doorehami;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.ForgetPasswordTask;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.LoginByPassTask;
import com.brareza.doorehami.customclasses.SignUpInterface;
import com.brareza.doorehami.items.SiteUserItem;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity implements LoginByPassTask.GetInfo,ForgetPasswordTask.GetForgetPassI {
    /**
     * Holds this LoginActivity and is passed to ForgetPasswordTask.
     */
    Context context;
    private DBHelper localDB = null;
    /**
     * Tab count; numTabs - 1 picks the last tab, sign-in, at start.
     */
    int numTabs = 2 ;
    String extraIntent;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Index of the tab last selected, updated by the tab listener; starts at 1, matching the
     * sign-in tab selected in onCreate.
     */
    public  int whichTabShowed = 1;
    /**
     * Non-null while a login request is running; runUserLogin refuses to start another until
     * getUserInfo clears it.
     */
    LoginByPassTask mloginByPassAsync = null;
    private ProgressDialog userDialog;
    private SignUpInterface signUpInterface;
    /**
     * Static, filled from resources in onCreate before the login task uses it.
     */
    private static String loginUrl = "";
    /**
     * Same guard role as mloginByPassAsync, cleared in getForgetPassResult.
     */
    ForgetPasswordTask mForgetPasswordTask = null;

    public void setListener(SignUpInterface signUpI) {
        signUpInterface = signUpI;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(getTitle());
        actionBar.setCustomView(v);
        // Shared database held by the application object.
        localDB = ((AppStarter) getApplication()).appDB;
        // Passed back unchanged in the sign-up and login result intents.
        extraIntent = getIntent().getStringExtra("extra");
        context = this;
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount();  i++) {
            // Null pointer is impossible here
            TextView tabTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_title, null);
            tabLayout.getTabAt(i).setCustomView(tabTitle);
        }
        // With numTabs = 2 this is tab 1, the sign-in page, so the screen opens on sign-in.
        TabLayout.Tab signInTab = tabLayout.getTabAt(numTabs - 1);
        signInTab.select();
        loginUrl = getString(R.string.loginUrl);
        // The listener is added after the initial select, so opening on sign-in does not reach it
        // and does not call signUpCall.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                whichTabShowed = tab.getPosition();
                // Tab 0 is sign-up; its fragment is told each time the user switches to it.
                if(tab.getPosition()==0){
                    signUpInterface.signUpCall();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Pages are added in order: 0 sign-up, 1 sign-in. The tab indexes used in onCreate depend
        // on this order.
        // A recreated activity gets back the sign-up fragment the pager holds under its own tag,
        // and that one is the listener.
        Fragment signUpFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        if (signUpFragment == null) signUpFragment = new SignUpFragment();
        adapter.addFragment(signUpFragment, getString(R.string.register_site));
        setListener((SignUpInterface) signUpFragment);
        adapter.addFragment(new SignInFragment(), getString(R.string.sign_in));
        viewPager.setAdapter(adapter);
    }
    // ViewPagerAdapter
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Two parallel lists kept in step by addFragment, so getItem and getPageTitle for the same
         * position match.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }
        @Override
        public int getCount() {
            return mFragmentList.size();
        }
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // On a result for request code 1 with RESULT_OK, the key and nickname already held by the
        // application object are forwarded and this screen closes; other codes or results are
        // ignored here.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("privateKey", ((AppStarter) getApplication()).privateKey);
                intent.putExtra("userNickName", ((AppStarter) getApplication()).userNickName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog and starts the login task with the login URL, email
     * and password; a second call while a task is pending is ignored.
     */
    public void runUserLogin(String emailValue,String passValue) {
        if (mloginByPassAsync == null) {
            userDialog = new ProgressDialog(this);
            userDialog.setMessage(getResources().getString(R.string.check_user_pass));
            userDialog.setIndeterminate(true);
            userDialog.setCancelable(false);
            userDialog.show();
            mloginByPassAsync = new LoginByPassTask(this);
            mloginByPassAsync.execute(loginUrl, emailValue, passValue);
        }
    }

    /**
     * Used after registration; returns only the caller's extra, without key or nickname.
     */
    public void afterSignUp(){
        Intent intent = new Intent();
        intent.putExtra("extra", extraIntent);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    public void returnToMainIntent(String iPrivateKey, String iUserNickName){
        Intent intent = new Intent();
        intent.putExtra( "privateKey", iPrivateKey);
        intent.putExtra( "userNickName", iUserNickName);
        intent.putExtra( "extra", extraIntent);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Starts a password-recovery request for the given user name unless one is already pending.
     */
    public void runForgetPassword(String userName){
        if(mForgetPasswordTask == null ){
            mForgetPasswordTask = new ForgetPasswordTask(context);
            mForgetPasswordTask.execute(getString(R.string.lost_password_url),userName);
        }
    }

    public void manageClicks(View btnClicked){
        switch (btnClicked.getId()){
            case R.id.back_button:
                finish();
                break;
        }
    }
    @Override
    public void getUserInfo(boolean success, int errorCode, String errorString, String privateKey,SiteUserItem siteUser) {
        // The dialog is dismissed first so it does not outlive the request, on success or failure.
        if(userDialog != null){
            userDialog.dismiss();
        }
        String iUserNickName ;
        if (success) {
            // GC.signInDone receives the key and user before the result intent is built.
            GC.signInDone(LoginActivity.this, privateKey, siteUser);
            // Falls back to the username when the nickname is null or empty; e.g. nickname "" and
            // username "user1" gives "user1".
            iUserNickName = siteUser.getNickname() != null && !siteUser.getNickname().isEmpty() ? siteUser.getNickname() : siteUser.getUsername();
            Intent intent = new Intent();
            intent.putExtra("privateKey", privateKey);
            intent.putExtra("userNickName", iUserNickName);
            intent.putExtra("extra", extraIntent);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // An empty error string is treated as a connection failure; any other text means the
            // credentials were rejected, and the server's text itself is not shown.
            if (errorString.isEmpty()) {
                GC.makeToast(getApplicationContext(), getResources().getString(R.string.internet_fail));
            } else {
                GC.makeToast(getApplicationContext(), getResources().getString(R.string.error_invalid_userpass));
            }
        }
        // Cleared on both outcomes so the user can try again.
        mloginByPassAsync = null;
    }
    @Override
    public void getForgetPassResult(boolean success, String errorString, int errorCode) {
        if (success) {
            GC.makeToast(getApplicationContext(),getString(R.string.recovery_email_send));
        } else {
            // Unlike login, a non-empty server error text is shown to the user as is.
            if (!errorString.isEmpty()) {
                GC.makeToast(getApplicationContext(),errorString);
            } else {
                GC.makeToast(getApplicationContext(),getString(R.string.internet_fail));
            }
        }
        mForgetPasswordTask  = null;
    }
}
