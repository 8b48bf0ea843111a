/*
 * Tests MainActivity's contacts tab end to end under Robolectric, on a host that Phone.setUp
 * resets before each test. firstRun launches the app, confirms the phone-book read in
 * ReadContactsActivity and keeps the MainActivity it returns to in main, which the helpers then
 * read. State passes between screens through the ApplicationData shared instance and the
 * "ContactMergerPreferences" shared preferences. restart() clears the shared instance, so the next
 * launch rebuilds it from the app's store. rows() builds each adapter row with getView, so tests
 * compare the headers and names as shown rather than the data model; addPhoneBookContact, hint and
 * rows(MainActivity) are package-visible statics.
 */
package com.norrozo.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lps.norrozo.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.services.ReadContactsService;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.ReadContactsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.host.Phone;

/** Contacts tab (MainActivity tab 0): first-run read, the list, its menu and the update panel. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

	/**
	 * Set by firstRun or restart; rows(), list(), search() and the panel helpers all act on it, so
	 * a test must call one of those two first.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		// A prepared service is used up by one read, which is why restart() prepares it again
		// before relaunching.
		Phone.prepareService(ReadContactsService.class);
	}

	/**
	 * On a fresh host MainActivity hands over to ReadContactsActivity; pressing its OK (no view is
	 * passed) and settling returns to MainActivity, which becomes main.
	 */
	private void firstRun() {
		Phone.launch(MainActivity.class, null);
		assertTrue(Phone.top() instanceof ReadContactsActivity);
		((ReadContactsActivity) Phone.top()).okClicked(null);
		Phone.settle();
		main = (MainActivity) Phone.top();
	}

	@After
	public void resetLocale() {
		// The language test leaves the default locale German; putting English back keeps the
		// English hint strings asserted by later tests valid.
		Locale.setDefault(Locale.ENGLISH);
	}

	// ---- the jobs ----

	@Test
	public void firstRunReadsPhoneBookShowsProgressAndGuidanceFindOpensManage() throws Exception {
		// By the time launch returns, the read has already run to the end: the finish panel is
		// shown, the read panel is hidden and the progress text reads 7 of 7.
		ReadContactsActivity read = (ReadContactsActivity) Phone.launch(MainActivity.class, null);
		assertEquals(View.VISIBLE, read.findViewById(R.id.finishContainer).getVisibility());
		assertEquals(View.GONE, read.findViewById(R.id.readContainer).getVisibility());
		assertTrue(((TextView) read.findViewById(R.id.txtProgressMsg)).getText().toString().contains("(7/7)"));
		// finishedNotification also fails the test unless exactly one notification with a content
		// intent has been posted.
		Notification done = finishedNotification();
		assertEquals(read.getString(R.string.lbl_you_can_use_app), done.extras.getString(Notification.EXTRA_TITLE));

		read.okClicked(null);
		Phone.settle();
		MainActivity shown = (MainActivity) Phone.top();
		// The hint counts contacts, not list rows: seven contacts give "Search 7 contacts"
		// although the list shows 11 rows.
		assertEquals(7, ApplicationData.getSharedInstance().getContacts().size());
		assertEquals("Search 7 contacts", hint(shown));
		AlertDialog guidance = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(guidance.isShowing());
		assertEquals(shown.getString(R.string.btn_find), guidance.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The guidance alert's positive button, labelled with btn_find, moves the ViewPager to
		// page 1.
		guidance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals(1, ((ViewPager) shown.findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void listHasLetterSectionsAlphabetBarSearchAndCancel() {
		firstRun();
		// Letter headers are rows too: four headers A to D plus seven names make 11 rows, and the
		// two identical names each keep a row.
		assertEquals(Arrays.asList("A", "Anna Berg", "Anna Berg", "B", "B. Okafor", "Ben Okafor", "C", "Carla M",
				"Carla Mendes", "D", "Dev Patel"), rows());
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.alphabets);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar has four children, one for each header letter in the list above.
		assertEquals(4, bar.getChildCount());
		bar.getChildAt(2).performClick(); // "C"
		Phone.settle();
		ListView list = list();
		// Index 6 is the "C" header: A at 0, two names, B at 3, two names, then C at 6.
		assertEquals(6, list.getSelectedItemPosition()); // the row of the "C" header

		search("anna");
		// A filtered list has no headers, only matching names, and the hint count follows the
		// matches (2).
		assertEquals(Arrays.asList("Anna Berg", "Anna Berg"), rows());
		assertEquals("Search 2 contacts", hint(main));
		// A query containing a space is matched as typed: only the number written with spaces
		// contains it, while the number written with dashes does not; the digits-only search
		// further down matches both.
		search("555 0147");
		assertEquals(Arrays.asList("Ben Okafor"), rows());

		main.findViewById(R.id.btnCancel).performClick();
		Phone.settle();
		// Cancel clears the query: the full 11 rows and the 7-contact hint return, and the button
		// hides itself.
		assertEquals(11, rows().size());
		assertEquals("Search 7 contacts", hint(main));
		assertEquals(View.GONE, main.findViewById(R.id.btnCancel).getVisibility());
	}

	@Test
	public void menuRateOpensStorePageAndReloadReadsPhoneBookAgain() {
		firstRun();
		shadowOf(main).clickMenuItem(R.id.action_rate_app);
		// The rate item starts an ACTION_VIEW intent for the app's store page;
		// getNextStartedActivity takes it off the started-activity queue.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.lps.norrozo", store.getDataString());
		Phone.settle();

		// a contact dropped from the app's store comes back from the phone book
		ApplicationData appData = ApplicationData.getSharedInstance();
		// deleteContact acts on ApplicationData only, so the count returns to 7 only because
		// reload reads the phone book again.
		appData.deleteContact(appData.getContacts().get(0));
		shadowOf(main).clickMenuItem(R.id.action_reload_contacts);
		// Reload first asks for confirmation with msg_load_contacts; its positive button leads to
		// ReadContactsActivity.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_load_contacts), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertTrue(Phone.top() instanceof ReadContactsActivity);
		((ReadContactsActivity) Phone.top()).okClicked(null);
		Phone.settle();
		// After the reload, OK returns to the same MainActivity instance, unlike the language
		// change, which replaces it.
		assertEquals(main, Phone.top());
		assertEquals(7, ApplicationData.getSharedInstance().getContacts().size());
		assertEquals(11, rows().size());
		assertEquals("Search 7 contacts", hint(main));
	}

	@Test
	public void menuChangeLanguageRestartsAppInChosenLanguage() {
		firstRun();
		shadowOf(main).clickMenuItem(R.id.action_change_lang);
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		// The language dialog lists two entries with German at index 1; picking one opens a second
		// confirmation dialog.
		assertEquals(2, languages.getListView().getAdapter().getCount());
		assertEquals("Deutsch", languages.getListView().getAdapter().getItem(1));
		shadowOf(languages).clickOnItem(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();

		// Confirming finishes the current activity and starts a new MainActivity, so the old
		// instance is destroyed and is no longer on top.
		assertTrue(main.isDestroyed());
		assertTrue(Phone.top() instanceof MainActivity);
		assertFalse(Phone.top() == main);
		Context app = RuntimeEnvironment.getApplication();
		// The choice is kept in four places: the appLanguage preference, ApplicationData, the
		// application's configuration and the JVM default locale.
		assertEquals("de", app.getSharedPreferences("ContactMergerPreferences", Context.MODE_PRIVATE)
				.getString("appLanguage", ""));
		assertEquals("de", ApplicationData.getSharedInstance().getAppLanguage());
		assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals("de", Locale.getDefault().getLanguage());
		assertEquals(11, rows((MainActivity) Phone.top()).size());
		// The new instance shows the same 11 rows with the German form of the hint.
		assertEquals("7 Kontakte durchsuchen", hint((MainActivity) Phone.top()));
	}

	@Test
	public void notificationOfFinishedReadOpensFinishPanelThenMain() {
		firstRun();
		Phone.back(); // leave the app
		// The notification's PendingIntent carries isReadFinish=true; getSavedIntent recovers the
		// intent so it can be launched directly.
		Intent fromNotification = shadowOf(finishedNotification().contentIntent).getSavedIntent();
		assertTrue(fromNotification.getBooleanExtra("isReadFinish", false));

		ReadContactsActivity read = (ReadContactsActivity) Phone.launch(ReadContactsActivity.class, fromNotification);
		// With that extra, ReadContactsActivity opens straight on the finish panel instead of
		// reading again.
		assertEquals(View.VISIBLE, read.findViewById(R.id.finishContainer).getVisibility());
		assertEquals(View.GONE, read.findViewById(R.id.readContainer).getVisibility());
		read.okClicked(null);
		Phone.settle();
		assertTrue(Phone.top() instanceof MainActivity);
		assertEquals(11, rows((MainActivity) Phone.top()).size());
		// OK from this path shows the guidance alert again, as on a first run.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the guidance alert
	}

	@Test
	public void updatePanelUpdatesOrReplacesAnOldStore() {
		firstRun();
		oldStoreRestart();
		// A stored layout version of 1 makes MainActivity show the bgrUpdateDB panel after the
		// restart.
		assertEquals(View.VISIBLE, main.findViewById(R.id.bgrUpdateDB).getVisibility());
		clickPanelButton(0); // Update
		assertEquals(View.GONE, main.findViewById(R.id.bgrUpdateDB).getVisibility());
		assertEquals(11, rows().size());
		// Update hides the panel and keeps all 11 rows, and afterwards checkForDBUpdate reports
		// that no update is needed.
		assertFalse(ApplicationData.getSharedInstance().checkForDBUpdate());

		oldStoreRestart();
		clickPanelButton(1); // Replace: the store is emptied and the phone book read again
		// Replace goes through ReadContactsActivity; after its OK the panel is gone and the list
		// is rebuilt from the fresh read.
		assertTrue(Phone.top() instanceof ReadContactsActivity);
		((ReadContactsActivity) Phone.top()).okClicked(null);
		Phone.settle();
		assertEquals(View.GONE, main.findViewById(R.id.bgrUpdateDB).getVisibility());
		assertEquals(11, rows().size());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void searchByDigitsOfNumberCountsInHintAndClearingRestoresList() {
		firstRun();
		search("5550147808"); // Ben's "+1 555 0147 808" and B.'s "555-0147-808"
		// Digits alone match numbers regardless of separators, so both the spaced and the dashed
		// number match.
		assertEquals(Arrays.asList("B. Okafor", "Ben Okafor"), rows());
		assertEquals("Search 2 contacts", hint(main));
		search("x1");
		// A query that matches nothing leaves no rows, not even headers, and the hint reads 0.
		assertEquals(0, rows().size());
		assertEquals("Search 0 contacts", hint(main));
		search(""); // erased by hand
		// Clearing the text by hand restores the full list with its headers, just as Cancel does.
		assertEquals(11, rows().size());
		assertEquals("Search 7 contacts", hint(main));
	}

	@Test
	public void laterStartReadsStoreShowsMergedAsMergedAndAddsNewPhoneBookContacts() throws Exception {
		firstRun();
		ApplicationData appData = ApplicationData.getSharedInstance();
		// merge the two "Anna Berg" as the merge screen saves them
		ArrayList<Contact> annas = new ArrayList<Contact>(appData.getContacts().subList(0, 2));
		// Index 6 is taken before the merge, because removing the two sources below shifts the
		// list's indices.
		Contact dev = appData.getContacts().get(6);
		// getMergedContact builds one combined contact; each source is then flagged as merged,
		// saved, dropped from the in-memory list and attached to the combined contact as a
		// duplicate.
		Contact merged = appData.getMergedContact(annas);
		for (Contact source : annas) {
			source.setMerged(true);
			appData.updateContact(source);
			appData.getContacts().remove(source);
			merged.getDuplicateContacts().add(source);
		}
		// The combined contact is inserted after the loop, with both sources attached; the restart
		// below finds them as its two duplicates.
		appData.insertContact(merged);
		// the phone book changes: one contact goes, one comes
		assertEquals(1, appData.deleteMultipleContacts(new ArrayList<Contact>(Arrays.asList(dev))));
		addPhoneBookContact("Aaron Zed");

		// restart drops the shared instance, so the asserts below read what the store kept on
		// disk.
		restart();
		appData = ApplicationData.getSharedInstance();
		assertEquals(1, appData.getMergedContacts().size());
		assertEquals(2, appData.getMergedContacts().get(0).getDuplicateContacts().size());
		assertEquals("Dev Patel", dev.getName());
		assertTrue(rows().contains("Dev Patel")); // from the store, though gone from the phone book
		selectTab(2); // away and back: the tab refreshes
		selectTab(0);
		// 7 contacts before, minus 1 from merging two into one, plus 1 new phone-book contact,
		// with the removed contact still in the store, gives 7 contacts again, 11 rows and the
		// same hint.
		assertEquals(Arrays.asList("A", "Aaron Zed", "Anna Berg", "B", "B. Okafor", "Ben Okafor", "C", "Carla M",
				"Carla Mendes", "D", "Dev Patel"), rows());
		assertEquals("Search 7 contacts", hint(main));
	}

	// ---- helpers ----

	static void addPhoneBookContact(String name) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The name row refers back to the result of operation 0 for its RAW_CONTACT_ID, so the
		// raw-contact insert must come first in the batch.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private void restart() {
		// main is finished and settled before the shared instance is dropped, so nothing left
		// running in the old activity uses the fresh instance.
		main.finish();
		Phone.settle();
		ApplicationData.setSharedInstance(null);
		Phone.prepareService(ReadContactsService.class); // the first read's service has stopped
		// With the store already filled, the launch stays on MainActivity instead of going to
		// ReadContactsActivity, so the cast holds.
		main = (MainActivity) Phone.launch(MainActivity.class, null);
	}

	private void oldStoreRestart() {
		// the store's contacts were saved by a version with an older layout
		RuntimeEnvironment.getApplication().getSharedPreferences("ContactMergerPreferences", Context.MODE_PRIVATE)
				.edit().putInt("sqliteDBVersion", 1).commit();
		restart();
	}

	/**
	 * index is the child position inside bgrUpdateDB: 0 is Update and 1 is Replace.
	 */
	private void clickPanelButton(int index) {
		((ViewGroup) main.findViewById(R.id.bgrUpdateDB)).getChildAt(index).performClick();
		Phone.settle();
	}

	private void selectTab(int index) {
		((android.support.design.widget.TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(index).select();
		Phone.settle();
	}

	/**
	 * Settling after setText lets the list and the hint catch up with the query before the test
	 * asserts on them.
	 */
	private void search(String text) {
		((EditText) main.findViewById(R.id.searchText)).setText(text);
		Phone.settle();
	}

	private Notification finishedNotification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		assertNotNull(all.get(0).contentIntent);
		return all.get(0);
	}

	/**
	 * The contact count appears in the TextInputLayout's hint, not in the EditText.
	 */
	static String hint(MainActivity activity) {
		return ((TextInputLayout) activity.findViewById(R.id.searchContainer)).getHint().toString();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.phoneBookContacts);
	}

	private List<String> rows() {
		return rows(main);
	}

	/** The list's rows as shown: letter headers and contact names. */
	static List<String> rows(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.phoneBookContacts);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a new row each time, so no row is
			// reused between positions.
			View row = list.getAdapter().getView(i, null, list);
			// Header rows hold txtTitle and contact rows hold name; whichever one the row has
			// supplies the text.
			TextView text = (TextView) (row.findViewById(R.id.name) != null ? row.findViewById(R.id.name)
					: row.findViewById(R.id.txtTitle));
			rows.add(text.getText().toString());
		}
		return rows;
	}
}
