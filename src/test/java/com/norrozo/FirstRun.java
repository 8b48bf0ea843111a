package com.norrozo;

import android.content.DialogInterface;

import com.norrozo.services.ReadContactsService;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.ReadContactsActivity;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Phone;

/** The app's first start on the stand-in phone: the phone book is read and OK on the read's finish panel leads to the list. */
public final class FirstRun {

	private FirstRun() {
	}

	/** MainActivity with the contacts list and the guidance alert. */
	public static MainActivity toContactsList() {
		Phone.prepareService(ReadContactsService.class);
		Phone.launch(MainActivity.class, null);
		((ReadContactsActivity) Phone.top()).okClicked(null);
		Phone.settle();
		return (MainActivity) Phone.top();
	}

	/** The contacts list with the guidance alert answered Later. */
	public static MainActivity toContactsListWithoutGuidance() {
		toContactsList();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.settle();
		return (MainActivity) Phone.top();
	}
}
