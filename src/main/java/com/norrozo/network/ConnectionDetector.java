/*
 * Reports whether the device has an active network that is also connected, by asking the system
 * connectivity service through the context given at construction.
 */
package com.norrozo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrozo.custom.AppDebugLog;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionDetector {

	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in isConnectingToInternet of ConnectionDetector : " + e.getLocalizedMessage());
		}
		// Reached when the service is missing, no network is active, the active one is not
		// connected, or the lookup threw, so every failure counts as offline.
		return false;
	}
}
