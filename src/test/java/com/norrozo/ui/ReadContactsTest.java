package com.norrozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.norrozo.data.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Phone;

/** TestActivity reads the phone book into the app's store, as ReadContactsService does. */
@RunWith(RobolectricTestRunner.class)
public class ReadContactsTest {

	@Test
	public void testActivityReadsContactsIntoStoreShowingProgress() throws Exception {
		Phone.setUp();
		Phone.launch(TestActivity.class, null);
		// its reader runs on a plain thread: wait for it, with a limit
		long end = System.currentTimeMillis() + 30000;
		while (progressDialog() == null || progressDialog().isShowing()
				|| ApplicationData.getSharedInstance().getContacts().size() < 7) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no end of the read");
			Phone.settle();
		}
		assertNotNull(progressDialog());
		assertFalse(progressDialog().isShowing());

		ApplicationData.setSharedInstance(null); // the store holds them
		ApplicationData.getSharedInstance().readContactList(null);
		assertEquals(7, ApplicationData.getSharedInstance().getContacts().size());
	}

	/** Denied once, so that the system asks for a rationale: TestActivity asks for the permission again. */
	@Test
	public void testActivityAsksAgainForADeniedPermission() throws Exception {
		Application app = Phone.setUp();
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
		Activity activity = Phone.launch(TestActivity.class, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
	}

	private static ProgressDialog progressDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog)
				return (ProgressDialog) dialog;
		return null;
	}
}
