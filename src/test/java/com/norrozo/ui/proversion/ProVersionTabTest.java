package com.norrozo.ui.proversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.lps.norrozo.R;
import com.norrozo.FirstRun;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.BillingServiceStub;
import stubs.host.Phone;
import stubs.host.WebServerStub;

/** The Pro tab against the billing stand-in: price, purchase, restore, and what a paid purchase changes. */
@RunWith(RobolectricTestRunner.class)
public class ProVersionTabTest {

	/**
	 * Replaced in the relaunch test, so the helpers below read whichever activity is current.
	 */
	private MainActivity main;

	@Before
	public void firstRun() throws Exception {
		Phone.setUp();
		main = FirstRun.toContactsListWithoutGuidance();
	}

	@After
	public void tearDown() {
		WebServerStub.stop();
	}

	private TabLayout tabs() {
		return (TabLayout) main.findViewById(R.id.tabLayout);
	}

	private View proTab() {
		// Index 5 exists only while the app is unpaid; the paid test's relaunched activity has
		// five tabs, where getTabAt(5) would give null.
		tabs().getTabAt(5).select();
		Phone.settle();
		return main.getProVersionFragment().getView();
	}

	private String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no dialog was shown or the latest one was dismissed, so an assertEquals
		// against an expected message fails in both cases.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	/** The tab shows the store's price; Purchase is answered "not bought" and Restore finds nothing, so the app stays unpaid. */
	@Test
	public void proTabShowsPriceAndNothingIsBoughtOrRestored() {
		View tab = proTab();
		// The screen text is the failure message, so a wrong price shows what was actually
		// displayed.
		assertTrue(Phone.screenText(), Phone.screenText().contains("Remove ads with the Pro version for " + BillingServiceStub.PRICE));
		assertTrue(Phone.screenText().contains("Buy for " + BillingServiceStub.PRICE));

		tab.findViewById(R.id.btnPurchase).performClick();
		Phone.settle();
		// With nothing paid, getBuyIntent answers USER_CANCELED with no BUY_INTENT, so the test
		// expects no purchase screen to be started and no request to be recorded.
		assertNull(shadowOf(main).getLastIntentSenderRequest());
		assertFalse(ApplicationData.getSharedInstance().isProVersion());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btnContainer).getVisibility());

		tab.findViewById(R.id.btnRestore).performClick();
		Phone.settle();
		assertEquals(main.getString(R.string.alert_body_unable_to_restore), latestAlertMessage());
		assertFalse(ApplicationData.getSharedInstance().isProVersion());
		// Checks the stored flag as well as the in-memory one, so a failed restore must not
		// persist pro either.
		assertFalse(main.getSharedPreferences("ContactMergerPreferences", 0).getBoolean(AppConstant.KEY_PRO_VERSION, false));
	}

	/** Once the store has it paid, the purchase screen's answer makes the app pro: buttons and ads go, and the tab is gone at the next start. */
	@Test
	public void paidPurchaseMakesAppProAndDropsTabAtNextStart() {
		// Must match the sku the app asks for; getBuyIntent and getPurchases go through only for
		// skus passed here.
		Phone.billing().setPurchased("proversion");
		View tab = proTab();
		tab.findViewById(R.id.btnPurchase).performClick();
		// Non-null only because the stub returned a BUY_INTENT for the paid sku.
		ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
		assertNotNull(request);
		// The stub's PendingIntent carries the purchase extras; passing its intent back with
		// RESULT_OK and the recorded request code plays the part of the store's purchase screen
		// returning.
		Intent storeAnswer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(storeAnswer.getStringExtra("INAPP_PURCHASE_DATA"));
		shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_OK, storeAnswer);
		Phone.settle();

		assertTrue(ApplicationData.getSharedInstance().isProVersion());
		assertEquals(View.GONE, tab.findViewById(R.id.btnContainer).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
		assertEquals(main.getString(R.string.alert_body_purchase_success), latestAlertMessage());

		main.finish();
		Phone.settle();
		// Clearing the shared instance means the relaunched activity cannot take the pro state
		// from the object the purchase updated.
		ApplicationData.setSharedInstance(null);
		main = (MainActivity) Phone.launch(MainActivity.class, null);
		// Five tabs, where the unpaid app had a sixth at index 5, so the Pro tab is left out.
		assertEquals(5, tabs().getTabCount());
		assertNull(main.getProVersionFragment());
	}

	/** Restore finds the paid item in the store's list and makes the app pro. */
	@Test
	public void restoreOfPaidItemMakesAppPro() {
		// Restore reads getPurchases, which lists this sku, so unlike Purchase no activity result
		// has to be fed back.
		Phone.billing().setPurchased("proversion");
		View tab = proTab();
		tab.findViewById(R.id.btnRestore).performClick();
		Phone.settle();
		assertTrue(ApplicationData.getSharedInstance().isProVersion());
		assertEquals(View.GONE, tab.findViewById(R.id.btnContainer).getVisibility());
		assertEquals(main.getString(R.string.alert_body_purchase_success), latestAlertMessage());
	}
}
