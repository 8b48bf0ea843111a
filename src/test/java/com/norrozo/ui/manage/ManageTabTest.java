/*
 * Drives the Manage tab end to end with the shared ManageFlow steps: the first-run account choice
 * and filter menu, the option rows and their counts, each duplicate screen, merge-all, and the
 * backup and save prompts. Each test starts from a fresh Phone.setUp and adds any extra contacts
 * before the first read of the phone book. It then presses dialog buttons by their text and taps
 * list rows by position. Results are checked on the top activity, the rendered list rows and the
 * shared ApplicationData instance, so expected counts are those of the base phone book plus the
 * contacts the test added.
 */
package com.norrozo.ui.manage;

import static com.norrozo.ui.manage.ManageFlow.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lps.norrozo.R;
import com.norrozo.FirstRun;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.backup.ExportContactsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.host.Phone;

/** The Manage tab (tab 1): account choice, counts, the five screens, the prompts. */
@RunWith(RobolectricTestRunner.class)
public class ManageTabTest {

	@Before
	public void setUp() throws Exception {
		// A fresh phone for every test, so contacts added through addContact land before the
		// first-run read, as ManageFlow requires.
		Phone.setUp();
	}

	@Test
	public void firstVisitAsksForAccountsAndFilterMenuChangesThem() {
		MainActivity main = FirstRun.toContactsList();
		press("Find");
		// The account dialog must already be up after "Find", before its OK is pressed.
		assertTrue(Phone.screenText().contains("Select accounts"));
		press("OK");
		ApplicationData appData = ApplicationData.getSharedInstance();
		// With every account kept, the filter holds one "~"-separated piece per account, so three
		// accounts split into three pieces.
		assertEquals(appData.getContactAccounts().size(), appData.getManageScreenAccountFilter().split("~").length);
		// Rows read as "Name count" through rows(); the first row is a heading with no count, so
		// the counts sit at indexes 1 to 5.
		assertEquals(Arrays.asList("Find duplicates", "Duplicate contacts 0", "Duplicate phone numbers 1", "Duplicate emails 1",
				"Similar names 1", "Duplicates inside a contact 0"), options(main));
		// Declines the backup prompt that follows the counts so that the filter menu can be
		// reached.
		press("No thanks");

		// Filter: only the phone's own account (Anna Berg's and Carla M's copies).
		menu(R.id.action_filter);
		// The dialog rows are addressed below by index in getContactAccounts, so the list is taken
		// to follow that order.
		ListView accounts = dialogList();
		tapRow(accounts, 0);
		// Stays -1 if no account is named PHONE, and tapRow then fails; with several matches the
		// last one wins.
		int phone = -1;
		for (ContactAccount account : appData.getContactAccounts())
			if ("PHONE".equals(account.getAccountName()))
				phone = appData.getContactAccounts().indexOf(account);
		tapRow(accounts, phone);
		press("OK");
		// With one account chosen, the filter is just that account's id and has no separator.
		assertEquals(Integer.toString(appData.getContactAccounts().get(phone).getId()), appData.getManageScreenAccountFilter());
		// Every duplicate count drops to 0 because only that account's copies are counted.
		assertEquals(Arrays.asList("Find duplicates", "Duplicate contacts 0", "Duplicate phone numbers 0", "Duplicate emails 0",
				"Similar names 0", "Duplicates inside a contact 0"), options(main));

		// The choice is kept: coming back to the tab asks nothing.
		selectTab(0);
		// Leaving the tab and coming back must reuse the stored filter and not reopen the account
		// dialog.
		selectTab(1);
		assertFalse(Phone.screenText().contains("Select accounts"));

		menu(R.id.action_pro_version);
		// The Pro item asks first; "Check" confirms, and the pager then shows page 5.
		press("Check");
		assertEquals(5, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void eachRowOpensItsScreenListingItsGroups() throws Exception {
		// Two identical contacts, plus one contact whose two numbers differ only by the leading
		// country code; together they feed rows 1, 2, 3, 4 and 5.
		addContact("Eva Lind", "Evi", "Kite Air", "Pilot", "eva@example.com", "+1 555 0111 222", "+1 555 0111 333");
		addContact("Eva Lind", "Evi", "Kite Air", "Pilot", "eva@example.com", "+1 555 0111 222", "+1 555 0111 333");
		addContact("Gus Hale", null, null, null, null, "+1 555 0177 001", "555 0177 001");
		MainActivity main = toManageTab();
		press("No thanks");
		// The three arrays are parallel and indexed by row - 1: the screen class, its list id, and
		// its expected rows.
		Class<?>[] screens = { DuplicateContactsActivity.class, DuplicatePhonesActivity.class, DuplicateEmailsActivity.class,
				SimilarNamesActivity.class, InsideDuplicacy.class };
		int[] lists = { R.id.duplicateContactList, R.id.duplicatePhonesList, R.id.duplicateEmailList, R.id.similarNamesList,
				R.id.insideDuplicatePhonesList };
		// Each expected string is the visible texts of one rendered row joined by spaces, as
		// collect() builds it.
		String[][] groups = { { "E Eva Lind Eva Lind All fields match." },
				{ "Anna Berg Anna Berg +1 555 0102 233", "E Eva Lind Eva Lind +1 555 0111 222" },
				{ "C Carla M Carla Mendes carla.mendes@example.com", "E Eva Lind Eva Lind eva@example.com" },
				{ "Anna Berg Anna Berg Anna Berg", "E Eva Lind Eva Lind Eva Lind" },
				{ "G Gus Hale +1 555 0177 001" } };
		// Rows 1 to 5 only: row 0 is the heading.
		for (int row = 1; row <= 5; row++) {
			tapRow((ListView) main.findViewById(R.id.manageOptionsList), row);
			assertEquals(screens[row - 1], Phone.top().getClass());
			assertEquals(Arrays.asList(groups[row - 1]), rows(lists[row - 1]));
			// Back to MainActivity, so the next tap finds manageOptionsList again.
			Phone.back();
		}
	}

	/** Identical contacts with several groups (Phone, Email) and several phones pair up. */
	@Test
	public void identicalContactsWithSeveralGroupsAndFieldsPairUp() throws Exception {
		addContact("Eva Lind", "Evi", "Kite Air", "Pilot", "eva@example.com", "+1 555 0111 222", "+1 555 0111 333");
		// The same numbers in swapped order still count as identical, so the duplicate-contacts
		// count below is 1.
		addContact("Eva Lind", "Evi", "Kite Air", "Pilot", "eva@example.com", "+1 555 0111 333", "+1 555 0111 222");
		MainActivity main = toManageTab();
		assertEquals("Duplicate contacts 1", options(main).get(1));

		// The screen's merge-all keeps one Eva, with the other as its duplicate, once the interstitial had its turn.
		press("No thanks");
		tapRow((ListView) main.findViewById(R.id.manageOptionsList), 1);
		// Merge-all asks for confirmation; after OK the flow must end back on the main activity.
		menu(R.id.action_merge);
		press("OK");
		assertSame(main, Phone.top());
		ApplicationData appData = ApplicationData.getSharedInstance();
		assertEquals(1, appData.getMergedContacts().size());
		Contact kept = appData.getMergedContacts().get(0);
		assertEquals("Eva Lind", kept.getName());
		assertEquals(1, kept.getDuplicateContacts().size());
		// The duplicate leaves the contacts list and is kept only inside the merged contact.
		assertFalse(appData.getContacts().contains(kept.getDuplicateContacts().get(0)));
		assertEquals("Duplicate contacts 0", options(main).get(1));
	}

	@Test
	public void backupPromptOpensExportWithEveryContactSelected() {
		toManageTab();
		press("Backup");
		Phone.top().onWindowFocusChanged(true); // the system gives the new screen's window focus
		Phone.settle();
		assertTrue(Phone.top() instanceof ExportContactsActivity);
		for (Contact contact : ApplicationData.getSharedInstance().getContacts())
			assertTrue(contact.getName(), contact.isChecked);
	}

	@Test
	public void savePromptWithFiveUnsavedMergesOpensMergedTab() throws Exception {
		for (String name : new String[] { "Hal", "Ida", "Jon", "Kim", "Lou" }) {
			// Five same-name pairs with no other fields, each of them a similar-names group.
			addContact(name + " Ray", null, null, null, null);
			addContact(name + " Ray", null, null, null, null);
		}
		MainActivity main = toManageTab();
		press("No thanks");
		// Row 4 is the similar-names screen.
		tapRow((ListView) main.findViewById(R.id.manageOptionsList), 4);
		menu(R.id.action_checkbox);
		menu(R.id.action_merge);
		press("OK");
		assertTrue(Phone.top() instanceof MainActivity);
		// Six merged contacts: the five added pairs plus the one similar-names group of the base
		// phone book (count 1 above).
		assertEquals(6, ApplicationData.getSharedInstance().getMergedContacts().size());
		// This second OK answers the save prompt, which leads to the Merged tab at pager index 2.
		press("OK");
		assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		for (Contact merged : ApplicationData.getSharedInstance().getMergedContacts())
			assertTrue(merged.getName(), merged.isChecked);
	}
}
