/*
 * Lists messages stored in the local database and acts on the one the user taps. The list is
 * reloaded from the database in onStart each time the screen becomes visible, and an empty list
 * shows a placeholder text instead. A tapped link on the app's own site is resolved through
 * GetPageInfo, whose answer comes back through getPageInfoFinished and opens the matching screen;
 * other links open as web addresses. Each tap on a message with an id also reports that message's
 * status in the background.
 */
package com.brareza.doorehami;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brareza.doorehami.adapters.MessageListAdapter;
import com.brareza.doorehami.customclasses.DBHelper;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.customclasses.SendNotificationStatus;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.MessageItem;

import java.util.ArrayList;
import java.util.List;

public class MessageCenter extends AppCompatActivity implements GetPageInfo.GetInfo {
    RecyclerView messageListRV;
    List<MessageItem> messageListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(getString(R.string.message_center));
        actionBar.setCustomView(v);
    }
    @Override
    public void onStart() {
        super.onStart();
        DBHelper localDB = ((AppStarter) getApplication()).appDB;
        // Read on every onStart, so messages added while the screen was hidden show when it
        // returns.
        messageListItems = localDB.getMessages();
        GC.monitorLog("messageListItems: " + messageListItems.size());
        // The recycler view is set up only when there are messages; otherwise only the "nothing"
        // text is made visible.
        if(messageListItems.size()>0) {
            messageListRV = (RecyclerView) findViewById(R.id.message_rv);
            messageListRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            MessageListAdapter messageListAdapter = new MessageListAdapter(messageListItems, this, new MessageListAdapter.onClickMessage() {
                @Override
                public void onClickMessage(String notificationUrl, String messageId, String title) {
                    // Links under the site address are resolved in-app, except those under the
                    // static folder, which open like external links; e.g. a link into the static
                    // folder goes to GC.gotoWebAddress even though it also starts with the site
                    // address.
                    if (notificationUrl.startsWith(getString(R.string.site_address)) && !notificationUrl.startsWith(getString(R.string.site_static_folder))) {
                        // The URL is passed through GC.repairQKey before lookup, together with the
                        // message title.
                        new GetPageInfo(MessageCenter.this).execute(GC.repairQKey(notificationUrl), title);
                    } else {
                        GC.gotoWebAddress(notificationUrl, MessageCenter.this);
                    }
                    // Messages without an id are opened without any status report.
                    if (!messageId.isEmpty()) {
                        SendNotificationStatus sns = new SendNotificationStatus(MessageCenter.this, getResources().getString(R.string.notification_url), messageId);
                        // Run on the thread pool executor so it does not wait behind other
                        // AsyncTasks on the default serial executor.
                        sns.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
            messageListRV.setAdapter(messageListAdapter);
        }else{
            ((TypefacedTextView)findViewById(R.id.nothing_text)).setVisibility(View.VISIBLE);
        }

    }
    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId, String postId, String moduleCode, String title,String brandId,String task,String entry) {
        // Links resolving to the "home" type, in any letter case, are ignored, leaving the user on
        // this screen.
        if(!linkType.equalsIgnoreCase("home")){
            GC.gotoPageByInfo(MessageCenter.this,linkUrl,linkType,pageId,postId,moduleCode,title,brandId,task,entry);
        }
    }
    public void manageClicks(View clickedItem){
        switch (clickedItem.getId()){
            case R.id.back_button:
                finish();
                break;
        }
    }

}
