package com.brareza.doorehami;

import android.support.v7.app.AppCompatActivity;

/**
 * Registered so that the tree compiles; written whole by its own issue.
 */
public class SearchActivity extends AppCompatActivity {
}
