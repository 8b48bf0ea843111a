package com.norrozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;

import com.lps.norrozo.R;
import com.norrozo.FirstRun;
import com.norrozo.customviews.DownloadableView;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Phone;
import stubs.host.WebServerStub;

/** The start-up dialogs of the Contacts tab, reached at later starts by the open counts in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDialogsTest {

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

	private SharedPreferences prefs() {
		return main.getApplicationContext().getSharedPreferences("ContactMergerPreferences", Context.MODE_PRIVATE);
	}

	/** Ends the app and starts it again with the given open count and latest-app count. */
	private AlertDialog restart(int opened, int openedForLatestApp) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.finish();
		Phone.settle();
		ApplicationData.setSharedInstance(null);
		prefs().edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, opened)
				.putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, openedForLatestApp).commit();
		main = (MainActivity) Phone.launch(MainActivity.class, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != before && dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Runs the app until the latest-app overlay shows (its icon comes on the image loader's own thread) or 20 s pass. */
	private View overlayShown() throws InterruptedException {
		View overlay = main.findViewById(R.id.bgrLatestAppDialog);
		long end = System.currentTimeMillis() + 20000;
		while (overlay.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			Phone.settle();
		}
		return overlay;
	}

	private int opened() {
		return prefs().getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, 0);
	}

	private Intent click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(main).getNextStartedActivity();
		Phone.settle();
		return started;
	}

	/** At the 6th open the rating prompt shows; Rate opens the store page and stops the prompt. */
	@Test
	public void ratingPromptRateOpensStorePage() {
		AlertDialog dialog = restart(5, 0);
		assertNotNull(dialog);
		assertEquals("Do you like " + main.getString(R.string.app_name) + "? Please rate it.", shadowOf(dialog).getMessage().toString());
		Intent store = click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
		assertEquals(-1, opened());
	}

	/** Later restarts the count, Never stops it; a stopped count shows no rating prompt but the pro prompt. */
	@Test
	public void ratingPromptLaterAndNever() {
		click(restart(5, 0).getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(0, opened());
		click(restart(11, 0).getButton(DialogInterface.BUTTON_NEUTRAL));
		assertEquals(-1, opened());

		AlertDialog dialog = restart(-1, 0);
		assertEquals(main.getString(R.string.alert_body_buy_pro_version), shadowOf(dialog).getMessage().toString());
		assertEquals(-1, opened());
	}

	/** At an open count that is not a multiple of 4 or 6 the pro prompt shows; Check opens the Pro tab. */
	@Test
	public void proPromptCheckOpensProTab() {
		AlertDialog dialog = restart(0, 0);
		assertEquals(main.getString(R.string.alert_body_buy_pro_version), shadowOf(dialog).getMessage().toString());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(5, ((TabLayout) main.findViewById(R.id.tabLayout)).getSelectedTabPosition());
		assertEquals(1, opened());

		// Every 4th open and the pro version skip it.
		assertEquals(null, restart(3, 0));
		ApplicationData.getSharedInstance().setProVersion(true);
		assertEquals(null, restart(0, 0));
	}

	/** At the 4th latest-app count the server's app is fetched, its icon downloaded and shown; Download opens its store page. */
	@Test
	public void latestAppOverlayShowsDownloadedIcon() throws Exception {
		assertEquals(null, restart(3, 4));
		View overlay = overlayShown();
		assertEquals("com.example.notes", ApplicationData.getSharedInstance().getLatestApplication().getAppPakageName());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		ImageView icon = ((DownloadableView) main.findViewById(R.id.imgLatestApplication)).getImgView();
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

		Intent store = click(overlay.findViewWithTag("2"));
		assertEquals("market://details?id=com.example.notes", store.getDataString());
		assertEquals(View.GONE, overlay.getVisibility());

		// The same app is not offered again, even at the next 4th count.
		restart(3, 8);
		assertEquals(View.GONE, main.findViewById(R.id.bgrLatestAppDialog).getVisibility());
	}

	/** An icon kept from an earlier download shows at once; Close hides the overlay and restarts its count. */
	@Test
	public void latestAppOverlayFromCachedIconCloses() throws Exception {
		restart(3, 4);
		overlayShown();
		prefs().edit().putString(AppConstant.KEY_LATEST_APP_CONTENT, "").commit();
		restart(3, 8);
		View overlay = main.findViewById(R.id.bgrLatestAppDialog);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(9, prefs().getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, 0));

		click(overlay.findViewWithTag("1"));
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(0, prefs().getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, 0));
	}
}
