/*
 * Reads the developer payload out of a purchase's JSON text once, when constructed, and returns it
 * afterwards; text that cannot be parsed is logged and leaves the payload empty.
 */
package com.norrozo.inapp;

import com.norrozo.custom.AppDebugLog;

import org.json.JSONObject;

/**
 * An in-app purchase as the billing service returns it (INAPP_PURCHASE_DATA JSON).
 */
public class Purchase {
	private String developerPayload;

	public Purchase(String jsonPurchaseInfo) {
		// Set before parsing so that a failed parse still leaves an empty string, not null.
		developerPayload = "";
		try {
			JSONObject jsonObject = new JSONObject(jsonPurchaseInfo);
			developerPayload = jsonObject.optString("developerPayload");
		} catch (Exception e) {
			AppDebugLog.println("Exception in Purchase : " + e.getLocalizedMessage());
		}
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
