/*
 * Declares an activity that adds nothing to android.app.Activity.
 */
package com.brareza.doorehami;

import android.app.Activity;

public class ScanBarcode extends Activity {}
