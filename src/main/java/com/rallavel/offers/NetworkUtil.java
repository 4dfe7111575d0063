/*
 * Reports whether the device has an active, connected network. It answers false for a null
 * context, a missing connectivity service or no active network.
 */
package com.rallavel.offers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		if (!networkInfo.isConnected()) {
			return false;
		}
		return true;
	}
}
