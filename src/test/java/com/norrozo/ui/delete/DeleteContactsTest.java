/*
 * Tests the Delete tab (tab index 4) and the two lists it opens, starting each test from
 * FirstRun.toContactsList on a freshly reset host. Opening the tab shows an account dialog:
 * chooseAccounts ticks one row and presses OK, after which background work fills the tab's count
 * rows. assertCounts settles until the counts read back as a single string, rows 1 to 4 then rows
 * 6 to 8. Deleting from UnUsedContactsActivity or MissingFieldActivity goes through the delete
 * menu item and a confirmation dialog. The result is checked both in the phone book, through
 * ContentResolver queries, and in the ApplicationData store.
 */
package com.norrozo.ui.delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lps.norrozo.R;
import com.norrozo.FirstRun;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import stubs.host.Phone;

/** The Delete tab, UnUsedContactsActivity and MissingFieldActivity on the phone book of stubs/data/contacts.json. */
@RunWith(RobolectricTestRunner.class)
public class DeleteContactsTest {

	/**
	 * chooseAccounts treats null as row 0, the all-accounts row, without looking at any account
	 * name.
	 */
	private static final String ALL = null;
	private MainActivity main;

	@Before
	public void firstRun() throws Exception {
		Phone.setUp();
		main = FirstRun.toContactsList();
	}

	@Test
	public void tabHasItsOwnAccountDialogAndCountsPerRow() {
		// an account id holding a 0 digit is not the "all accounts" id 0
		ApplicationData.getSharedInstance().getContactAccountByAccountNameType("someone@gmail.com", "com.google").setId(10);
		// The id of 10 is set before the tab opens, so the account dialog's choice is stored under
		// it.
		openDeleteTab("someone@gmail.com");
		// rows: 3, 6, 12 months, never | missing name, phone, email
		assertCounts("1 1 1 1 | 0 0 0");
		// the stored choice "10" is read again when the tab comes back after a change
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).select();
		Phone.settle();
		// Setting the flag by hand makes the return to tab 4 count as coming back after a change.
		ApplicationData.getSharedInstance().isAnyContactModified = true;
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
		Phone.settle();
		assertCounts("1 1 1 1 | 0 0 0");
		// The account filter is stored as the account id's text.
		assertEquals("10", ApplicationData.getSharedInstance().getRemoveScreenAccountFilter());
		String removeFilter = ApplicationData.getSharedInstance().getRemoveScreenAccountFilter();

		shadowOf(main).clickMenuItem(R.id.action_filter);
		Phone.settle();
		chooseAccounts(ALL);
		// With all accounts the counts reach their totals, for example 4 in each month row against
		// 1 for the single account.
		assertCounts("4 4 4 2 | 0 1 3");

		// Cancel keeps the Delete tab's own choice and leaves the Manage tab's filter alone.
		shadowOf(main).clickMenuItem(R.id.action_filter);
		Phone.settle();
		String allFilter = ApplicationData.getSharedInstance().getRemoveScreenAccountFilter();
		// The all-accounts choice stored a filter that differs from the single account's.
		assertTrue(!allFilter.equals(removeFilter));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.settle();
		assertEquals(allFilter, ApplicationData.getSharedInstance().getRemoveScreenAccountFilter());
		assertEquals("", ApplicationData.getSharedInstance().getManageScreenAccountFilter());
	}

	@Test
	public void contactsWithoutAccountCountUnderThePhoneRow() {
		// B. Okafor (never used) and Dev Patel are saved with no account
		openDeleteTab("");
		assertCounts("1 1 1 1 | 0 0 2");
	}

	@Test
	public void unusedRowListsByLastUseAndDeletesSelected() {
		openDeleteTab(ALL);
		// Row 3 is the third month row, whose count of 4 matches the four contacts this list
		// shows.
		tapRow(3);
		UnUsedContactsActivity unused = (UnUsedContactsActivity) Phone.top();
		ListView list = (ListView) unused.findViewById(R.id.listview);
		assertEquals("B. Okafor, Carla Mendes, Carla M, Anna Berg", names(list.getAdapter()));
		// Rows 2 and 3 are ticked, the last two contacts in the last-use order above.
		checkBox(list, 2);
		checkBox(list, 3);
		shadowOf(unused).clickMenuItem(R.id.action_delete);
		Phone.settle();
		pressPositive();

		assertEquals("B. Okafor, Carla Mendes", names(list.getAdapter()));
		assertEquals(0, countInPhoneBook("Carla M"));
		// Only one of the two contacts sharing this name was ticked, so one phone-book entry
		// remains.
		assertEquals(1, countInPhoneBook("Anna Berg"));
		assertNull(findContact("Carla M"));
		Phone.back();
		assertTrue(Phone.top() == main);
		// The two deletions lower each month row from 4 to 2, the phone row from 1 to 0 and the
		// email row from 3 to 2.
		assertCounts("2 2 2 2 | 0 0 2");
	}

	@Test
	public void missingFieldRowOpensContactInContactsAppAndDeletesSelected() {
		openDeleteTab(ALL);
		// Row 8 is the missing-email row; its count of 3 matches the three contacts listed.
		tapRow(8);
		MissingFieldActivity missing = (MissingFieldActivity) Phone.top();
		ListView list = (ListView) missing.findViewById(R.id.missingFieldContactsList);
		assertEquals("Anna Berg, B. Okafor, Dev Patel", names(list.getAdapter()));

		final Contact dev = findContact("Dev Patel");
		// Clicking a row starts ACTION_VIEW on the contact's URI in ContactsContract.Contacts,
		// built from its contact row id.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + dev.getContactRowId(), view.getData().toString());
		// In the contacts app the user gives Dev an email; back in the app the contact is read again.
		Phone.visitOtherApp(new Runnable() {
			@Override
			public void run() {
				addEmail(dev.getContactRowId(), "dev.patel@example.com");
			}
		});
		// The store already holds the email added in the other app, read again when the app came
		// back.
		assertTrue(ApplicationData.getSharedInstance().getGroupByName(dev, "Email").getFields().get(0).getFieldValue()
				.equals("dev.patel@example.com"));
		// back on the tab the edit is counted
		Phone.back();
		// Only the email row changes, from 3 to 2.
		assertCounts("4 4 4 2 | 0 1 2");
		tapRow(8);
		missing = (MissingFieldActivity) Phone.top();
		list = (ListView) missing.findViewById(R.id.missingFieldContactsList);
		assertEquals("Anna Berg, B. Okafor", names(list.getAdapter()));

		checkBox(list, 1);
		shadowOf(missing).clickMenuItem(R.id.action_delete);
		Phone.settle();
		pressPositive();
		assertEquals(0, countInPhoneBook("B. Okafor"));
		assertNull(findContact("B. Okafor"));
		Phone.back();
		// The one deletion lowers each month row from 4 to 3, the never row from 2 to 1 and the
		// email row from 2 to 1, while the phone row stays at 1.
		assertCounts("3 3 3 1 | 0 1 1");

		// The store keeps the re-read contact and no longer holds the deleted one.
		ApplicationData.setSharedInstance(null);
		ApplicationData.getSharedInstance().readContactList(null);
		assertNull(findContact("B. Okafor"));
		assertEquals("dev.patel@example.com", ApplicationData.getSharedInstance()
				.getGroupByName(findContact("Dev Patel"), "Email").getFields().get(0).getFieldValue());
	}

	@Test
	public void phoneOrEmailGroupWithOnlyEmptyValuesCountsAsMissing() {
		ApplicationData appData = ApplicationData.getSharedInstance();
		Contact dev = findContact("Dev Patel");
		// Blanking a contact's only phone value and saving it with updateContact puts that contact
		// under the missing-phone row.
		appData.getGroupByName(dev, "Phone").getFields().get(0).setFieldValue("");
		appData.updateContact(dev);
		// The name is shared by two contacts; the loop blanks the email of each one that has an
		// Email group.
		for (Contact c : appData.getContacts())
			if (c.getName().equals("Anna Berg") && appData.getGroupByName(c, "Email") != null) {
				appData.getGroupByName(c, "Email").getFields().get(0).setFieldValue("");
				appData.updateContact(c);
			}
		openDeleteTab(ALL);
		// Against the totals "4 4 4 2 | 0 1 3", the blanked values raise the phone row from 1 to 2
		// and the email row from 3 to 4.
		assertCounts("4 4 4 2 | 0 2 4");
	}

	private void openDeleteTab(String accountName) {
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
		Phone.settle();
		chooseAccounts(accountName);
		// The adapter is attached by background work, so the loop settles at most ten more times
		// while it is still null.
		for (int i = 0; i < 10 && rows().getAdapter() == null; i++)
			Phone.settle();
	}

	/** Ticks the account's row (null: the "all accounts" row) in the shown account dialog and presses OK. */
	private static void chooseAccounts(String accountName) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView accounts = (ListView) shadowOf(dialog).getView();
		ArrayList<ContactAccount> all = ApplicationData.getSharedInstance().getContactAccounts();
		int row = 0;
		// The search starts at index 1, past the all-accounts entry; null skips it, the last name
		// that matches wins, and no match leaves row 0. Rows are taken to follow the order of
		// getContactAccounts().
		for (int i = 1; accountName != null && i < all.size(); i++)
			if (accountName.equals(all.get(i).getAccountName()))
				row = i;
		accounts.performItemClick(accounts.getAdapter().getView(row, null, accounts), row, row);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	/** The counts come from background tasks of the tab: settles a few more times while they differ. */
	private void assertCounts(String expected) {
		// At most ten more settles; if the counts still differ, the assertEquals after the loop
		// reports them.
		for (int i = 0; i < 10 && (rows().getAdapter() == null || !counts().equals(expected)); i++)
			Phone.settle();
		assertEquals(expected, counts());
	}

	private ListView rows() {
		return (ListView) main.getDeleteContactsFragment().getView().findViewById(R.id.listView);
	}

	private String counts() {
		ListView list = rows();
		StringBuilder s = new StringBuilder();
		// Row 0 is never read and row 5 writes "| " in place of a count; no space follows row 8,
		// so the result looks like "1 1 1 1 | 0 0 0".
		for (int i = 1; i < 9; i++)
			s.append(i == 5 ? "| " : ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.manage_contact_count))
					.getText() + (i == 8 ? "" : " "));
		return s.toString();
	}

	private void tapRow(int row) {
		ListView list = rows();
		// The row view is built fresh with getView, and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Phone.settle();
	}

	private static void checkBox(ListView list, int row) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.checkBox).performClick();
	}

	private static void pressPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	private static String names(ListAdapter adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			s.append(i > 0 ? ", " : "").append(((Contact) adapter.getItem(i)).getName());
		return s.toString();
	}

	private static Contact findContact(String name) {
		// Searches the in-memory list and returns the first contact with this exact name, or null
		// if there is none.
		for (Contact c : ApplicationData.getSharedInstance().getContacts())
			if (c.getName().equals(name))
				return c;
		return null;
	}

	private static int countInPhoneBook(String name) {
		// Counts aggregated phone-book contacts whose DISPLAY_NAME equals the name exactly.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void addEmail(String contactId, String address) {
		// The email is attached to the first raw contact of the aggregated contact; its id is read
		// before the cursor is closed.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { contactId }, null);
		c.moveToFirst();
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, c.getLong(0));
		v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
		v.put(ContactsContract.CommonDataKinds.Email.TYPE, 1);
		c.close();
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
	}
}
