package com.norrozo.ui.proversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.lps.norrozo.R;
import com.norrozo.FirstRun;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.manage.DuplicatePhonesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Phone;
import stubs.host.WebServerStub;

/** Ads through the ad stand-in, which never fills: banners stay hidden and waiting jobs go on. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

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

	private void selectTab(int index) {
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(index).select();
		Phone.settle();
	}

	/** The main screen's banner is requested but not filled, so it stays hidden on every tab; once the app is pro it stays hidden, a rotation included. */
	@Test
	public void bannerStaysHiddenWithoutFillAndWhenPro() {
		View adView = main.findViewById(R.id.adView);
		selectTab(1);
		assertEquals(View.GONE, adView.getVisibility());
		selectTab(3);
		assertEquals(View.GONE, adView.getVisibility());

		Phone.billing().setPurchased("proversion");
		selectTab(5);
		main.getProVersionFragment().getView().findViewById(R.id.btnRestore).performClick();
		Phone.settle();
		selectTab(2);
		assertEquals(View.GONE, adView.getVisibility());
		main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
		Phone.settle();
		assertEquals(View.GONE, adView.getVisibility());
	}

	/** A merge of duplicate phones waits for its interstitial; with no ad shown adClosed still comes and the finished screen closes. */
	@Test
	public void mergeGoesOnWhenNoInterstitialIsShown() {
		selectTab(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Phone.settle();
		}
		ListView options = (ListView) main.findViewById(R.id.manageOptionsList);
		main.getManageContactsFragment().onItemClick(options, null, 2, 2);
		Phone.settle();
		assertTrue(Phone.screenText(), Phone.top() instanceof DuplicatePhonesActivity);

		shadowOf(Phone.top()).clickMenuItem(R.id.action_checkbox);
		shadowOf(Phone.top()).clickMenuItem(R.id.action_merge);
		Phone.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertTrue(Phone.screenText(), Phone.top() instanceof MainActivity);
	}
}
