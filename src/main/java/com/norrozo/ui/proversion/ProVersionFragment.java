/*
 * Sells and restores one in-app product that unlocks pro features, using the Google Play in-app
 * billing service (API version 3) over a bound AIDL connection. The layout is inflated once in
 * onCreateView, and initialize either shows the pro state or binds the billing service; on
 * connection, the product price is fetched and written into the message and the purchase button.
 * Button clicks reach onClick, which either launches the buy intent through the host activity or
 * reads the user's owned purchases. A finished purchase returns through onActivityResult with
 * RC_REQUEST. Every success path ends in makeFullVersion, which saves the flag in the shared
 * ApplicationData, hides the buttons and removes ads.
 */
package com.norrozo.ui.proversion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.inapp.Purchase;
import com.norrozo.ui.MainActivity;
import com.lps.norrozo.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProVersionFragment extends Fragment implements View.OnClickListener {

    /**
     * Cached root view, so the layout is inflated and initialized only once per fragment instance;
     * it stays null until the first onCreateView, which tabChanged checks before touching any
     * widget.
     */
    private View view = null;

    /**
     * Set only when setUpInAppPurchase passes its attachment guard; onDestroy unbinds with it.
     */
    private ServiceConnection mServiceConn;

    /**
     * Non-null from onServiceConnected until onServiceDisconnected; the query, purchase and
     * restore methods call it inside try blocks, so a call made before binding finishes ends in
     * their catch.
     */
    private IInAppBillingService mService;

    /**
     * Product id used in three places: the price query, the buy intent, and the match against
     * owned items during restore.
     */
    private static final String ITEM_SKU = "proversion";

    private TextView txtInApp;

    private Button btnPurchase, btnRestore;

    private Context context;

    private MainActivity mainActivity;

    private ApplicationData appData;

    private boolean isProVersion = false;

    /**
     * Request code given to startIntentSenderForResult; onActivityResult only handles results
     * carrying this code.
     */
    static final int RC_REQUEST = 10001;

    /**
     * purchaseToken comes from the purchase JSON in onActivityResult; priceStr stays empty until
     * the price query succeeds, so any message formatted before then shows no price.
     */
    private String purchaseToken = "", priceStr;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, otherwise this cast throws ClassCastException.
        mainActivity = (MainActivity) getActivity();
        AppDebugLog.println("view in onAttach of ProVersionFragment : " + view + " : " + mainActivity + " : "
                + getActivity());
    }

    /**
     * Called from outside when the tab is shown; it refills cached references first and does
     * nothing if the view has not been created yet.
     */
    public void tabChanged() {
        AppDebugLog.println("In tabChanged of ProVersionFragment : " + view);
        checkForNull();
        if (view == null) {
            return;
        }
        boolean isInternet = appData.getConnectionDetector().isConnectingToInternet();
        if (!isInternet) {
            txtInApp.setText(context.getString(R.string.alert_body_nonetwork));
            view.findViewById(R.id.btnContainer).setVisibility(View.GONE);
        } else {
            // The price is empty here if the billing query has not completed.
            txtInApp.setText(String.format(context.getString(R.string.msg_in_app_purchase), priceStr));
            view.findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
        }
    }

    public void tabUnSelected() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppDebugLog.println("In onCreateView of ProVersionFragment : " + view);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pro_version, container, false);

            txtInApp = (TextView) view.findViewById(R.id.txtInAppOPurchase);
            btnPurchase = (Button) view.findViewById(R.id.btnPurchase);
            btnRestore = (Button) view.findViewById(R.id.btnRestore);

            initialize();
        }
        return view;
    }

    /**
     * appData and context must be set before the pro flag is read and the texts are filled;
     * listeners are attached last, after both branches.
     */
    private void initialize() {

        appData = ApplicationData.getSharedInstance();
        mainActivity = (MainActivity) getActivity();
        context = appData.getContext();

        priceStr = "";
        isProVersion = appData.isProVersion();

        if (isProVersion) {
            AppDebugLog.println("Already have ProVersion : " + isProVersion);
            // false, so users who already own the upgrade get no success alert each time the
            // screen is built.
            makeFullVersion(false);
        } else {
            AppDebugLog.println("Do Not have ProVersion : " + isProVersion);
            view.findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
            // Shown unformatted until queryInAppPurchase replaces it with the priced text.
            txtInApp.setText(context.getString(R.string.msg_in_app_purchase));
            setUpInAppPurchase();
        }

        setListeners();

    }

    /**
     * Fills each reference only when it is null; appData is resolved before context because
     * context is read from it.
     */
    private void checkForNull() {
        if (appData == null)
            appData = ApplicationData.getSharedInstance();

        if (mainActivity == null)
            mainActivity = (MainActivity) getActivity();

        if (context == null)
            context = appData.getContext();
    }

    private void createView() {
    }

    private void setListeners() {
        btnPurchase.setOnClickListener(this);
        btnRestore.setOnClickListener(this);

    }

    private void setUpInAppPurchase() {
        // Binding needs a live host activity; if the host is missing or finishing, no connection
        // is made and mService stays null.
        if (!isAdded() || mainActivity == null || mainActivity.isFinishing()) {
            // ProVersionFragment parent activity is not attached
            return;
        }
        AppDebugLog.println("in setUpInAppPurchase : " + isAdded() + " : " + mainActivity + " : "
                + mainActivity.isFinishing());
        // Connecting triggers the price query at once, so the price appears without further user
        // action.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                AppDebugLog.println("mService in onServiceDisconnected : " + name);
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                AppDebugLog.println("mService in onServiceConnected : " + mService);
                queryInAppPurchase();
            }
        };

        // Android 5.0 and later reject implicit service intents in bindService, so the package is
        // set explicitly.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            mainActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            getContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    private void queryInAppPurchase() {
        try {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(ITEM_SKU);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            // Asks for details of the single "inapp" SKU; a RESPONSE_CODE of 0 is the billing OK
            // result.
            Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
            AppDebugLog.println("skuDetails in queryInAppPurchase : " + skuDetails);
            int responseCode = skuDetails.getInt("RESPONSE_CODE");
            AppDebugLog.println("responseCode in queryInAppPurchase : " + responseCode);
            if (responseCode == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                AppDebugLog.println("responseList in queryInAppPurchase : " + responseList.size());
                // Each entry is a JSON string with productId and price; priceStr is overwritten
                // for every entry, and the texts are updated only for ITEM_SKU.
                for (String thisResponse : responseList) {
                    AppDebugLog.println("response in queryInAppPurchase : " + thisResponse);
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    priceStr = object.getString("price");
                    AppDebugLog.println("sku in queryInAppPurchase : " + sku);
                    AppDebugLog.println("price in queryInAppPurchase : " + priceStr);
                    if (sku.equals(ITEM_SKU)) {
                        txtInApp.setText(String.format(context.getString(R.string.msg_in_app_purchase), priceStr));
                        btnPurchase.setText(String.format(context.getString(R.string.btn_purchase), priceStr));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in queryInAppPurchase : " + e.getLocalizedMessage());
        }

    }

    private void restoreClicked() {
        startRestore();
    }

    /**
     * If the user already has pro, the unlock is applied again with an alert instead of calling
     * billing.
     */
    private void purchaseClicked() {
        if (isProVersion)
            makeFullVersion(true);
        else
            purchaseItem();
    }

    /**
     * Launch the purchase flow for full version for pro features.
     */
    private void purchaseItem() {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), ITEM_SKU, "inapp", "");
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            AppDebugLog.println("responseCode In purchaseItem : " + responseCode);
            // 0 launches the Play purchase screen and 7 means the item is already owned; every
            // other code is only logged.
            switch (responseCode) {
                case 0: {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Started on the activity with RC_REQUEST; the three zero arguments are the
                    // fill-in intent's flag mask, flag values and extra flags.
                    mainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    break;
                }
                case 7: {
                    if (isAdded() && mainActivity != null)
                        appData.showUserAlert(mainActivity, context.getString(R.string.alert_title_msg),
                                context.getString(R.string.alert_body_already_purchased), null);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in purchaseItem : " + e.getLocalizedMessage());
        }
    }

    /**
     * Starts a restore.
     */
    private void startRestore() {
        try {
            // A null continuation token asks for the first page of owned "inapp" items.
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            AppDebugLog.println("responseCode In startRestore : " + responseCode);
            if (responseCode == 0) {
                AppDebugLog.println("ownedItems In startRestore : " + ownedItems.size());
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                AppDebugLog.println("ownedSkus In startRestore : " + ownedSkus.size());
                AppDebugLog.println("purchaseDataList In startRestore : " + purchaseDataList.size());
                AppDebugLog.println("signatureList In startRestore : " + signatureList.size());
                AppDebugLog.println("continuationToken In startRestore : " + continuationToken);
                // The three lists are parallel, so index i in each describes the same purchase;
                // the first SKU that matches ITEM_SKU, ignoring case, unlocks and returns.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    AppDebugLog.println("Purchased Item in startRestore : " + sku + " : " + purchaseData + " : "
                            + signature);
                    if (sku.equalsIgnoreCase(ITEM_SKU)) {
                        makeFullVersion(true);
                        return;
                    }
                }
                // Reached when no owned SKU matches, including an empty list.
                if (isAdded() && mainActivity != null)
                    appData.showUserAlert(mainActivity, context.getString(R.string.alert_title_error),
                            context.getString(R.string.alert_body_unable_to_restore), null);
            }
        } catch (Exception e) {
            // Any exception, including a null service, shows the restore-failed alert.
            e.printStackTrace();
            if (isAdded() && mainActivity != null)
                appData.showUserAlert(mainActivity, context.getString(R.string.alert_title_error),
                        context.getString(R.string.alert_body_restore_failed), null);
            AppDebugLog.println("Exception In startRestore : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppDebugLog.println("onActivityResult of ProVersionFragment: " + requestCode + "," + resultCode + "," + data);

        if (data != null && requestCode == RC_REQUEST) {
            String purchaseData, dataSignature;

            // Defaults to 0 when the extra is absent.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            AppDebugLog.println("responseCode in onActivityResult : " + responseCode);
            AppDebugLog.println("dataSignature in onActivityResult : " + dataSignature);
            AppDebugLog.println("purchaseData in onActivityResult : " + purchaseData);

            // Only RESULT_OK unlocks; if the JSON is missing productId or purchaseToken, getString
            // throws and makeFullVersion is skipped.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    purchaseToken = jo.getString("purchaseToken");
                    AppDebugLog.println("sku In onActivityResult : " + sku);
                    AppDebugLog.println("purchaseToken In onActivityResult : " + purchaseToken);
                    makeFullVersion(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppDebugLog.println("Exception In onActivityResult : " + e.getLocalizedMessage());
                }

            }
        }
        // Always passed on to super, whether or not the result was handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * showAlert is true after a purchase or restore and false at startup; the method needs view,
     * context and mainActivity to be set.
     */
    private void makeFullVersion(boolean showAlert) {
        if (isAdded() && mainActivity != null && showAlert) {
            appData.showUserAlert(mainActivity, context.getString(R.string.alert_title_msg),
                    context.getString(R.string.alert_body_purchase_success), null);
        }

        view.findViewById(R.id.btnContainer).setVisibility(View.GONE);
        txtInApp.setText(context.getString(R.string.msg_already_pro));

        // Stores the flag in the shared data so later initialize calls take the pro branch.
        appData.setProVersion(true);
        isProVersion = true;

        mainActivity.hideAllAdViews();
    }

    /** Reads the developer payload of a purchase; every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id; only the two buttons registered in setListeners are handled.
        switch (v.getId()) {
            case R.id.btnPurchase:
                purchaseClicked();
                break;
            case R.id.btnRestore:
                restoreClicked();
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        // Unbinds only while a connected service reference is held.
        if (mService != null) {
            // Release the connection after done with it
            mainActivity.unbindService(mServiceConn);
        }
        super.onDestroy();
    }

}
