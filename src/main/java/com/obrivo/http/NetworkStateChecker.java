/*
 * Reports whether the device has an active network that is connected or connecting, using the
 * connectivity service of the activity stored in MainActivity._activity.
 */
package com.obrivo.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.obrivo.MainActivity;

public final class NetworkStateChecker {
	public static boolean isOnline(){ 
		Log.d("AndroidLog", "Activity getted: " + MainActivity._activity);
	    // MainActivity._activity must already be set, since it is dereferenced here.
	    ConnectivityManager cm = 
	        (ConnectivityManager)MainActivity._activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // No active network yields false.
	    return cm.getActiveNetworkInfo() != null && 
	       cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
