/*
 * Empty Activity subclass whose constructor ignores the adapter passed in.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;

class AdActivity extends Activity {
    AdActivity(AdColonyAdapter manager) {
    }
}
