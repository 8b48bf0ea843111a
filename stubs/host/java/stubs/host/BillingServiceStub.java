// Stand-in for the Play store's billing service, for the tests and the launcher (Robolectric is the
// host): a Binder behind IInAppBillingService.Stub, bound for the intent
// com.android.vending.billing.InAppBillingService.BIND (package com.android.vending). It answers as a
// store where nothing was bought: an item's details with a price, a purchase request that does not
// go through (BILLING_RESPONSE_RESULT_USER_CANCELED), empty owned-items lists. Only tests call
// setPurchased.
package stubs.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillingServiceStub extends IInAppBillingService.Stub
{
	public static final String PRICE = "$1.99";

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private final Set<String> purchasedSkus = new LinkedHashSet<String>();

	/**
	 * For tests only: the user has paid for sku. From then on a purchase request for it goes
	 * through, answering BUY_INTENT, a PendingIntent whose intent holds the extras the store's
	 * purchase screen returns with RESULT_OK (RESPONSE_CODE, INAPP_PURCHASE_DATA,
	 * INAPP_DATA_SIGNATURE); and getPurchases lists it.
	 */
	public synchronized void setPurchased(String sku)
	{
		purchasedSkus.add(sku);
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null)
		{
			for (String sku : skus)
			{
				try
				{
					JSONObject item = new JSONObject();
					item.put("productId", sku);
					item.put("type", "inapp");
					item.put("price", PRICE);
					item.put("title", "Pro version");
					item.put("description", "All features without ads");
					details.add(item.toString());
				} catch (JSONException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload)
	{
		Bundle bundle = new Bundle();
		if (!purchasedSkus.contains(sku))
		{
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
			return bundle;
		}
		Intent result = new Intent("com.android.vending.billing.PURCHASE");
		result.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putExtra("INAPP_PURCHASE_DATA", purchaseData(packageName, sku, developerPayload));
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		PendingIntent buyIntent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, result,
				PendingIntent.FLAG_IMMUTABLE);
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable("BUY_INTENT", buyIntent);
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken)
	{
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : purchasedSkus)
		{
			items.add(sku);
			data.add(purchaseData(packageName, sku, ""));
			signatures.add("");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	private static String purchaseData(String packageName, String sku, String developerPayload)
	{
		try
		{
			JSONObject purchase = new JSONObject();
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload);
			purchase.put("purchaseToken", "token." + packageName + "." + sku);
			return purchase.toString();
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
