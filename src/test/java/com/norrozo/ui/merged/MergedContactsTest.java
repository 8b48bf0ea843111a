/*
 * Builds one merged contact before each test by putting the two same-name contacts into the shared
 * list and running MergeContactActivity's merge action directly. It then checks the Merged tab and
 * MergedContactDetailActivity: saving after a restart, saving from the detail screen, and
 * restoring the sources. The merged field holds the contact from setup. Saves go through the same
 * pair of dialogs: pressPositive confirms, then chooseAccount taps the target account's row. The
 * phone book is checked through ContactsContract queries, so each check reads what the content
 * provider actually holds.
 */
package com.norrozo.ui.merged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lps.norrozo.R;
import com.norrozo.FirstRun;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.contacts.ContactDetailsActivity;
import com.norrozo.ui.manage.MergeContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import stubs.host.Phone;

/** The Merged tab and MergedContactDetailActivity, on the two "Anna Berg" merged as the Manage tab does. */
@RunWith(RobolectricTestRunner.class)
public class MergedContactsTest {

	/**
	 * The account the save dialogs pick by name; getTargetAccounts must list it, or chooseAccount
	 * taps row -1.
	 */
	private static final String GOOGLE = "someone@gmail.com";
	private Contact merged;

	@Before
	public void firstRunAndMerge() throws Exception {
		Phone.setUp();
		FirstRun.toContactsList();
		ApplicationData appData = ApplicationData.getSharedInstance();
		// The shared list is the input MergeContactActivity merges, so it is cleared and then
		// filled with just the contacts of that name.
		appData.getSharedArrayList().clear();
		for (Contact c : appData.getContacts())
			if (c.getName().equals("Anna Berg"))
				appData.getSharedArrayList().add(c);
		// Precondition: the base phone book holds exactly two contacts with that name.
		assertEquals(2, appData.getSharedArrayList().size());
		// Started with no intent; the merge is taken from the shared list filled above.
		Phone.launch(MergeContactActivity.class, null);
		shadowOf(Phone.top()).clickMenuItem(R.id.action_merge);
		Phone.settle();
		assertTrue(Phone.top() instanceof MainActivity);
		assertEquals(1, appData.getMergedContacts().size());
		merged = appData.getMergedContacts().get(0);
		// Merging alone writes nothing to the phone book, and both sources are still there.
		assertEquals(2, countInPhoneBook("Anna Berg"));
	}

	@Test
	public void tabSavesUnsavedMergedContactsAfterRestartIntoChosenAccount() {
		// Restart: the merged contact is read back from the store and still listed.
		while (Phone.top() != null) {
			Phone.top().finish();
			Phone.settle();
		}
		ApplicationData.setSharedInstance(null);
		MainActivity main = (MainActivity) Phone.launch(MainActivity.class, null);
		// Index 2 is the Merged tab.
		selectTab(main, 2);
		ListView list = (ListView) main.getMergedContactsFragment().getView().findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Anna Berg", ((Contact) list.getAdapter().getItem(0)).getName());

		// Checks every merged row and saves them, then confirms and picks the account in the two
		// dialogs that follow.
		shadowOf(main).clickMenuItem(R.id.action_checkbox);
		shadowOf(main).clickMenuItem(R.id.action_save);
		Phone.settle();
		pressPositive();
		chooseAccount(GOOGLE);

		// The same list object empties once the merged contacts are saved.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, ApplicationData.getSharedInstance().getMergedContacts().size());
		assertMergedInPhoneBook(GOOGLE);
		int annas = 0;
		for (Contact c : ApplicationData.getSharedInstance().getContacts())
			if (c.getName().equals("Anna Berg")) {
				annas++;
				assertFalse(c.isShouldAddToPhoneBook()); // in the phone book now: not to be added again
			}
		// Exactly one contact with that name is left in the app's contacts: the saved merge.
		assertEquals(1, annas);

		// The Pro menu item leads to the Pro tab.
		shadowOf(main).clickMenuItem(R.id.action_pro_version);
		Phone.settle();
		pressPositive();
		assertEquals(5, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void detailShowsSourcesAndSavesInDialogAccount() {
		MergedContactDetailActivity detail = openDetail();
		ListView sources = (ListView) detail.findViewById(R.id.duplicateContactList);
		assertEquals(1, ((ListView) detail.findViewById(R.id.mergeContactList)).getAdapter().getCount());
		assertEquals(2, sources.getAdapter().getCount());
		// Opens source row 1, with id 1, into the contact details screen.
		sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1);
		Phone.settle();
		assertTrue(Phone.top() instanceof ContactDetailsActivity);
		assertTrue(Phone.screenText().contains("Anna Berg"));
		Phone.back();

		// The save handler is called directly, with no view.
		detail.saveClicked(null);
		Phone.settle();
		pressPositive();
		chooseAccount(GOOGLE);
		assertTrue(Phone.top() instanceof MainActivity);
		assertMergedInPhoneBook(GOOGLE);
		ApplicationData appData = ApplicationData.getSharedInstance();
		assertEquals(0, appData.getMergedContacts().size());
		assertTrue(appData.getContacts().contains(merged));
		// The saved contact's row id must parse as an int and map to a phone-book contact id.
		assertTrue(appData.getContactIdFromId(Integer.parseInt(merged.getContactRowId())) != null);
		assertFalse(merged.isShouldAddToPhoneBook());
	}

	@Test
	public void detailRestorePutsSourcesBackAndDropsMerged() {
		// Kept so its destruction can be checked after the restore.
		Activity main = Phone.top();
		MergedContactDetailActivity detail = openDetail();
		detail.restoreClicked(null);
		Phone.settle();
		pressPositive();
		// CLEAR_TOP: the detail and the old home screen are gone, a new home screen is shown
		assertTrue(detail.isDestroyed() && main.isDestroyed() && Phone.top() instanceof MainActivity);
		ApplicationData appData = ApplicationData.getSharedInstance();
		assertEquals(0, appData.getMergedContacts().size());
		assertFalse(appData.getContacts().contains(merged));
		// The store holds the two sources again, unmerged, and no merged contact.
		ApplicationData.setSharedInstance(null);
		ApplicationData stored = ApplicationData.getSharedInstance();
		// Reads the stored contact list into the new instance, with a null argument.
		stored.readContactList(null);
		// A set of row ids, so two distinct ids prove two separate sources and not one source seen
		// twice.
		Set<String> rowIds = new HashSet<String>();
		for (Contact c : stored.getContacts())
			if (c.getName().equals("Anna Berg")) {
				assertFalse(c.isMerged());
				assertEquals(0, c.getDuplicateContacts().size());
				rowIds.add(c.getContactRowId());
			}
		assertEquals(2, rowIds.size());
		// Restoring keeps both sources in the phone book.
		assertEquals(2, countInPhoneBook("Anna Berg"));
	}

	private MergedContactDetailActivity openDetail() {
		MainActivity main = (MainActivity) Phone.top();
		selectTab(main, 2);
		ListView list = (ListView) main.getMergedContactsFragment().getView().findViewById(R.id.listview);
		// Opens row 0, with id 0, of the Merged tab into the detail screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Phone.settle();
		return (MergedContactDetailActivity) Phone.top();
	}

	private static void selectTab(MainActivity main, int index) {
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(index).select();
		Phone.settle();
	}

	private static void pressPositive() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Presses the positive button of the newest alert dialog; if no alert has been shown, this
		// fails with an exception.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	/** Taps the account's row in the save dialog's account list. */
	private static void chooseAccount(String accountName) {
		// The target row is found by account name in getTargetAccounts; the dialog list is taken
		// to follow that order, and the last match wins.
		ArrayList<ContactAccount> targets = ApplicationData.getSharedInstance().getTargetAccounts();
		int row = -1;
		for (int i = 0; i < targets.size(); i++)
			if (accountName.equals(targets.get(i).getAccountName()))
				row = i;
		// The account list is the custom view of the newest alert dialog.
		ListView accounts = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// No row view is given, so the click is chosen by position alone.
		accounts.performItemClick(null, row, row);
		Phone.settle();
	}

	private static int countInPhoneBook(String name) {
		// Counts the phone-book contacts whose display name equals the given name.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
		// The cursor is closed right after it is counted, and the count is returned.
		int n = c.getCount();
		c.close();
		return n;
	}

	/** One "Anna Berg" in the phone book, in that account, holding the fields of both sources. */
	private static void assertMergedInPhoneBook(String accountName) {
		assertEquals(1, countInPhoneBook("Anna Berg"));
		// Reads every data row of that name together with its raw contact's account; each row must
		// be in the chosen account.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA1, ContactsContract.RawContacts.ACCOUNT_NAME },
				ContactsContract.Data.DISPLAY_NAME + "=?", new String[] { "Anna Berg" }, null);
		Set<String> values = new HashSet<String>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
			assertEquals(accountName, c.getString(1));
		}
		c.close();
		// The single phone-book contact must hold fields of both sources: number, address,
		// nickname and company.
		assertTrue(values.toString(), values.contains("+1 555 0102 233"));
		assertTrue(values.toString(), values.contains("anna.berg@example.com"));
		assertTrue(values.toString(), values.contains("Annie"));
		assertTrue(values.toString(), values.contains("Nordlicht Design"));
	}
}
