package com.norrozo.ui.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lps.norrozo.R;
import com.norrozo.FirstRun;
import com.norrozo.ui.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.host.Phone;

/** Shared steps of the Manage tab tests: a phone with extra contacts, the first run, dialogs, lists, menus. */
final class ManageFlow {
	private ManageFlow() {
	}

	/** Adds a contact to the phone book (after Phone.setUp, before the first read). */
	static void addContact(String name, String nick, String org, String title, String email, String... phones) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
		ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		if (nick != null)
			ops.add(data(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Nickname.NAME, nick).build());
		if (org != null)
			ops.add(data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Organization.COMPANY, org)
					.withValue(CommonDataKinds.Organization.TITLE, title).build());
		for (String phone : phones)
			ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, phone)
					.withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
		if (email != null)
			ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Email.ADDRESS, email)
					.withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME).build());
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private static ContentProviderOperation.Builder data(String mime) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mime);
	}

	/** First run, "Find" on the guidance alert, "All" kept in the account dialog: the Manage tab with its counts. */
	static MainActivity toManageTab() {
		MainActivity main = FirstRun.toContactsList();
		press("Find");
		press("OK");
		return main;
	}

	/** Presses the button with this text on the newest shown dialog that has it. */
	static void press(String text) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (!(dialogs.get(i) instanceof AlertDialog) || !dialogs.get(i).isShowing())
				continue;
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
				Button button = ((AlertDialog) dialogs.get(i)).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
					button.performClick();
					Phone.settle();
					return;
				}
			}
		}
		throw new AssertionError("no dialog button " + text + " on " + Phone.screenText());
	}

	/** The list inside the newest shown dialog (e.g. the account dialog). */
	static ListView dialogList() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			ListView list = dialogs.get(i).isShowing() ? findList(dialogs.get(i).getWindow().getDecorView()) : null;
			if (list != null)
				return list;
		}
		throw new AssertionError("no list in a dialog");
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	/** The texts of every row of a list, one string per row (rows rendered through its adapter). */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder text = new StringBuilder();
			collect(list.getAdapter().getView(i, null, list), text);
			rows.add(text.toString().trim());
		}
		return rows;
	}

	static List<String> rows(int listId) {
		return rows((ListView) Phone.top().findViewById(listId));
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	/** Taps a list row as a user does. */
	static void tapRow(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		Phone.settle();
	}

	static void tapRow(int listId, int position) {
		tapRow((ListView) Phone.top().findViewById(listId), position);
	}

	/** Picks a toolbar menu item of the top activity (its own items or its fragments'). */
	static void menu(int itemId) {
		Toolbar toolbar = (Toolbar) Phone.top().findViewById(R.id.toolbar);
		if (toolbar.getMenu().findItem(itemId) == null)
			throw new AssertionError("no menu item on " + Phone.top());
		toolbar.getMenu().performIdentifierAction(itemId, 0);
		Phone.settle();
	}

	static void selectTab(int index) {
		((TabLayout) Phone.top().findViewById(R.id.tabLayout)).getTabAt(index).select();
		Phone.settle();
	}

	/** The Manage tab's option rows: "Name count". */
	static List<String> options(Activity main) {
		return rows((ListView) main.findViewById(R.id.manageOptionsList));
	}
}
