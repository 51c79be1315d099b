/*
 * Collects a comment's text along with a name and email, then hands the text back to the activity
 * that started it. On creation the toolbar shows the activity title in a custom view, and the name
 * and email fields are prefilled from what GC.getStringPreference returns for "signInUser" and
 * "signInEmail". manageClicks either closes the screen or, once all three fields are non-empty,
 * stores a name or email only where none was stored before, and finishes with RESULT_OK and the
 * message under the "commentMessage" extra.
 */
package com.brareza.doorehami;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedEditText;

public class SaveComment extends AppCompatActivity {

    TypefacedEditText userName_edt, email_edt, edtCommentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_comment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The inflated view has no parent here; setCustomView below attaches it, and the built-in
        // title is hidden so only this custom view shows.
        View v = LayoutInflater.from(this).inflate(R.layout.appbar_title, null);
        ((TextView) v.findViewById(R.id.title)).setText(getTitle());
        actionBar.setCustomView(v);

        edtCommentMessage = (TypefacedEditText) findViewById(R.id.edtCommentMessage);
        edtCommentMessage.setTypeface(((AppStarter) getApplicationContext()).getLightFont());

        userName_edt = (TypefacedEditText) findViewById(R.id.user_name);
        String userName = GC.getStringPreference(this, "signInUser");
        userName_edt.setText(userName);

        email_edt = (TypefacedEditText) findViewById(R.id.email);
        String userEmail = GC.getStringPreference(this, "signInEmail");
        email_edt.setText(userEmail);
    }

    public void manageClicks(View clicked) {
        switch (clicked.getId()) {
            case R.id.back_button:
                finish();
                break;

            case R.id.btnSaveComment:

                // All three fields must be non-empty; whitespace counts as content, so a single
                // space passes this test.
                if (!userName_edt.getText().toString().isEmpty() && !email_edt.getText().toString().isEmpty()
                        && !edtCommentMessage.getText().toString().isEmpty()) {

                    String userEmail = GC.getStringPreference(SaveComment.this, "signInEmail");
                    String userName = GC.getStringPreference(SaveComment.this, "signInUser");

                    // A stored value is never overwritten, so editing the prefilled fields changes
                    // only this form and not the stored sign-in name or email.
                    if (userName == null || (userName != null && userName.isEmpty()))
                        GC.setStringPreference(SaveComment.this, "signInUser", userName_edt.getText().toString());
                    if (userEmail == null || (userEmail != null && userEmail.isEmpty()))
                        GC.setStringPreference(SaveComment.this, "signInEmail", email_edt.getText().toString());

                    // Only the message travels back in the result; the name and email are not put
                    // into the intent.
                    Intent intent = new Intent();
                    intent.putExtra("commentMessage", edtCommentMessage.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    GC.makeToast(this, getString(R.string.please_fill_empty_filed));
                    break;
                }
                break;


        }
    }
}
