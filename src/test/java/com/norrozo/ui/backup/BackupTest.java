/*
 * Drives the Backup tab and its screens on a Robolectric stub phone. Each test starts from
 * firstRun, which adds one account-bound contact to the stub provider and loads the store to eight
 * contacts. The helpers then walk dialogs, menus and lists, calling Phone.settle after each
 * action. Results are checked in three places: the shared ApplicationData (recorded vCard files,
 * target accounts), the ContentResolver's rows (phoneBook, rawContactsIn, the SIM provider) and
 * the intents handed to other apps. alert, pressButton and pickInDialog look only at alerts owned
 * by the top activity, so dialogs of screens left behind are ignored.
 */
package com.norrozo.ui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lps.norrozo.R;
import com.norrozo.FirstRun;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.VCFFile;
import com.norrozo.services.ImportContactsService;
import com.norrozo.ui.MainActivity;
import com.norrozo.ui.contacts.ContactDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.host.WebServerStub;

/** The Backup tab's jobs: export, copy to SIM, import (service included) and the copy between accounts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {

	/**
	 * Resolver of the stub phone's contacts provider; every provider query in the tests goes
	 * through it.
	 */
	private ContentResolver cr;
	/**
	 * Shared store, taken once FirstRun has loaded the contact list; tests read its recorded
	 * exports and target accounts.
	 */
	private ApplicationData appData;

	@Before
	public void firstRun() throws Exception {
		// setUp returns the Application, whose resolver reaches the stub contacts provider.
		cr = stubs.host.Phone.setUp().getContentResolver();
		// one more contact, holding the kinds the data file lacks
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// Op 0 is the raw contact; every row() added after it back-references index 0, so this
		// insert must stay first in the batch.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, "com.google")
				.withValue(RawContacts.ACCOUNT_NAME, "someone@gmail.com").build());
		// Name row: key is null, so no type column is written.
		row(ops, StructuredName.CONTENT_ITEM_TYPE, "Eva Lind", null, 0);
		// DATA2 is the phone type column, so 2 here is TYPE_MOBILE; the IM row sets PROTOCOL
		// instead of a type.
		row(ops, Phone.CONTENT_ITEM_TYPE, "+1 555 0120 300", Data.DATA2, 2);
		row(ops, StructuredPostal.CONTENT_ITEM_TYPE, "Storgata 1, Oslo", Data.DATA2, 1);
		row(ops, Im.CONTENT_ITEM_TYPE, "eva lind", Im.PROTOCOL, 5);
		row(ops, Website.CONTENT_ITEM_TYPE, "http://eva.example", Data.DATA2, 1);
		// Event type 3 is a birthday and type 1 an anniversary, which the export test expects as
		// BDAY and ANNIVERSARY lines.
		row(ops, Event.CONTENT_ITEM_TYPE, "1990-05-12", Data.DATA2, 3);
		row(ops, Event.CONTENT_ITEM_TYPE, "2015-06-20", Data.DATA2, 1);
		cr.applyBatch(ContactsContract.AUTHORITY, ops);

		// The guidance alert is left open after this; tests answer it themselves.
		FirstRun.toContactsList();
		appData = ApplicationData.getSharedInstance();
		// Seven stub contacts plus the one added above give the eight the tests count on.
		assertEquals(8, appData.getContacts().size());
	}

	@After
	public void tearDown() {
		// Stops the web server stub after each test, whatever that test started.
		WebServerStub.stop();
	}

	/**
	 * Adds one Data row for op 0's raw contact: data1 goes into DATA1 and, unless key is null,
	 * value into the key column.
	 */
	private static void row(ArrayList<ContentProviderOperation> ops, String mime, String data1, String key, int value) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mime).withValue(Data.DATA1, data1);
		if (key != null)
			b.withValue(key, value);
		ops.add(b.build());
	}

	// ---- driving helpers ----

	private static AlertDialog alert() {
		// Walks newest first, so the latest alert of the top activity wins. ProgressDialog is
		// excluded because it is itself an AlertDialog and would otherwise be returned.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (onTop(shown.get(i)) && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** A shown alert of the top activity (other screens' dialogs stay behind it). */
	private static boolean onTop(Dialog dialog) {
		// A dialog's context can be a ContextWrapper around the activity; unwrapping until an
		// Activity lets it be compared with Phone.top().
		android.content.Context c = dialog.getContext();
		while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
			c = ((android.content.ContextWrapper) c).getBaseContext();
		return dialog.isShowing() && dialog instanceof AlertDialog && c == stubs.host.Phone.top();
	}

	/** Presses the button with this text on the topmost dialog that has it. */
	private static void pressButton(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest dialogs first; only the positive and negative buttons are tried, so a label on a
		// neutral button is never found.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (onTop(shown.get(i)))
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
					android.widget.Button button = ((AlertDialog) shown.get(i)).getButton(which);
					if (button != null && text.contentEquals(button.getText())) {
						button.performClick();
						// Settling lets the click's handlers and any new screen run before the
						// caller checks the result.
						stubs.host.Phone.settle();
						return;
					}
				}
		// The screen text in the message shows which dialogs were up when no button matched.
		throw new AssertionError("no dialog button " + text + " on\n" + stubs.host.Phone.screenText());
	}

	private static View backupTab() {
		// firstRun leaves the guidance alert open, so it is answered before the tab is touched.
		pressButton("Later"); // the guidance alert
		// Tab index 3 is the Backup tab; the fragment's view is returned so callers reach its
		// buttons and file list.
		MainActivity main = (MainActivity) stubs.host.Phone.top();
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
		stubs.host.Phone.settle();
		return main.getBackUpContactsFragment().getView();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		stubs.host.Phone.settle();
	}

	private static void menu(Activity activity, int id) {
		android.view.MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
		// Fails if the item is hidden, then calls onOptionsItemSelected directly, as a tap on the
		// toolbar item would.
		assertTrue(item.isVisible());
		activity.onOptionsItemSelected(item);
		stubs.host.Phone.settle();
	}

	private static void clickRow(Activity activity, int position) {
		((ListView) activity.findViewById(R.id.listView)).performItemClick(null, position, position);
		stubs.host.Phone.settle();
	}

	/** From the Backup tab: Export, select all, Export; back on the tab. Returns the file. */
	private File exportAll(View tab) {
		tab.findViewById(R.id.btnExportContacts).performClick();
		stubs.host.Phone.settle();
		Activity export = stubs.host.Phone.top();
		assertTrue(export instanceof ExportContactsActivity);
		menu(export, R.id.action_checkbox);
		click(export, R.id.btnExport);
		// The first entry of the store's recorded files is taken as this export's file.
		File file = new File(appData.getVcfFiles().get(0).getFilePath());
		// Back returns from the export screen to the Backup tab.
		stubs.host.Phone.back();
		return file;
	}

	/** The provider's contact rows of the kinds an export carries, one line each, sorted. */
	private List<String> phoneBook() {
		List<String> rows = new ArrayList<>();
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { "display_name", Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA4, Data.DATA5 },
				null, null, null);
		while (c.moveToNext()) {
			// Strips the standard item MIME prefix, e.g. vnd.android.cursor.item/phone_v2 becomes
			// phone_v2.
			String mime = c.getString(1).replace("vnd.android.cursor.item/", ""), data1 = c.getString(2);
			// Photos add only a marker line, so a photo's presence is compared but not its bytes.
			if (mime.equals("photo"))
				rows.add(c.getString(0) + "|photo");
			// Rows without DATA1, notes, group memberships and photos are left out of the
			// comparison.
			if (data1 == null || data1.isEmpty() || mime.matches("note|group_membership|photo"))
				continue;
			// Fourth field: DATA5 for IM (the protocol), DATA4 for organization (the title), empty
			// for name, nickname and website, otherwise DATA2, the type; a mobile number row ends
			// in |2.
			String extra = mime.equals("im") ? c.getString(5) : mime.equals("organization") ? c.getString(4)
					: mime.matches("name|nickname|website") ? "" : c.getString(3);
			rows.add(c.getString(0) + "|" + mime + "|" + data1 + "|" + extra);
		}
		c.close();
		// Sorted, so two snapshots match whatever order the provider returns rows in.
		Collections.sort(rows);
		return rows;
	}

	private int rawContactsIn(String accountName) {
		// Counts raw contacts, not aggregated contacts, whose account has this name.
		Cursor c = cr.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_NAME + "=?", new String[] { accountName }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	// ---- tests ----

	@Test
	public void backupTabOpensExportImportAndAccountCopyAndShowsNewExport() {
		View tab = backupTab();
		ListView files = (ListView) tab.findViewById(R.id.listView);
		// No export has been made yet, so the file list starts empty.
		assertEquals(0, files.getAdapter().getCount());

		File file = exportAll(tab);
		assertTrue(stubs.host.Phone.top() instanceof MainActivity);
		// One export adds one row, and its text reports the eight contacts the file holds.
		assertEquals(1, files.getAdapter().getCount());
		assertTrue(stubs.host.Phone.screenText().contains("8 contacts"));

		// Tapping the file row opens the importer with that file's path as its vCardPath extra.
		files.performItemClick(null, 0, 0);
		stubs.host.Phone.settle();
		Activity importer = stubs.host.Phone.top();
		assertTrue(importer instanceof ImportContactsActivity);
		assertEquals(file.getPath(), importer.getIntent().getStringExtra("vCardPath"));
		stubs.host.Phone.back();

		// The account-copy button opens the account selection screen.
		tab.findViewById(R.id.btnCopyAccounts).performClick();
		stubs.host.Phone.settle();
		assertTrue(stubs.host.Phone.top() instanceof AccountSelectionActivity);
	}

	@Test
	public void exportWritesVCard30RecordsItAndOffersShare() throws Exception {
		File file = exportAll(backupTab());

		String vcf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertEquals(appData.getVcfFilesDirectory(), file.getParentFile());
		// split gives one piece more than there are separators when text follows the last one, so
		// eight cards give nine pieces.
		assertEquals(8, vcf.split("BEGIN:VCARD").length - 1);
		// Checked by containment: the comma in the address is escaped as vCard 3.0 requires, and
		// the two events become BDAY and ANNIVERSARY lines.
		for (String line : new String[] { "VERSION:3.0", "FN:Anna Berg", "N:Berg;Anna", "NICKNAME:Annie", "ORG:Nordlicht Design;Engineer",
				"PHOTO;", "TEL;", "+1 555 0102 233", "EMAIL;", "anna.berg@example.com", "ADR;", "Storgata 1\\, Oslo", "IMPP;", "eva~lind",
				"URL;", "http://eva.example", "BDAY:1990-05-12", "ANNIVERSARY:2015-06-20" })
			assertTrue(line + " in\n" + vcf, vcf.contains(line));

		VCFFile recorded = appData.getVcfFiles().get(0);
		assertEquals(8, recorded.getContactCount());
		// The file name is a prefix, a timestamp in vcfDateTimeFormat and .vcf; the recorded
		// display name must be that timestamp re-formatted with vcfDateTimeDisplayFormat.
		String date = file.getName().replace("Conatct_Merger_", "").replace(".vcf", "");
		assertEquals(AppConstant.vcfDateTimeDisplayFormat.format(AppConstant.vcfDateTimeFormat.parse(date)), recorded.getFileName());

		// offered to share once the interstitial stand-in had its turn (no ad: adClosed at once)
		Intent chooser = stubs.host.Phone.otherAppIntents().get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a multi-file send of the vCard type whose first stream is the exported
		// file.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("text/x-vcard", share.getType());
		assertEquals(Uri.fromFile(file).getPath(), ((Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath());

		// a second export the same day is recorded too
		exportAll(((MainActivity) stubs.host.Phone.top()).getBackUpContactsFragment().getView());
		// Checked in both the store and the tab's list, so the list must show the new export on
		// return.
		assertEquals(2, appData.getVcfFiles().size());
		assertEquals(2, ((ListView) ((MainActivity) stubs.host.Phone.top()).getBackUpContactsFragment().getView()
				.findViewById(R.id.listView)).getAdapter().getCount());

		// an export that cannot write its file says so, and offers and records nothing
		File dir = appData.getVcfFilesDirectory();
		// renameTo and createNewFile return true only on success, so this assert also guards the
		// setup itself.
		assertTrue(dir.renameTo(new File(dir.getPath() + ".old")) && dir.createNewFile()); // a file where the folder was
		((MainActivity) stubs.host.Phone.top()).getBackUpContactsFragment().getView().findViewById(R.id.btnExportContacts).performClick();
		stubs.host.Phone.settle();
		Activity export = stubs.host.Phone.top();
		menu(export, R.id.action_checkbox);
		click(export, R.id.btnExport);
		// The screen text is the failure message, so a missing alert shows what was up instead.
		assertTrue(stubs.host.Phone.screenText(), alert() != null && stubs.host.Phone.screenText().contains("Error"));
		// Still two chooser intents, from the two earlier exports, and still two recorded files.
		assertEquals(2, stubs.host.Phone.otherAppIntents().size());
		assertEquals(2, appData.getVcfFiles().size());
	}

	@Test
	public void manageBackupPromptExportsEveryContactAndCloses() {
		pressButton("Find"); // the guidance alert: -> Manage tab, its account filter, duplicates found
		pressButton("OK"); // all accounts
		pressButton("Backup");
		Activity export = stubs.host.Phone.top();
		assertTrue(export instanceof ExportContactsActivity);
		export.onWindowFocusChanged(true); // the system's part: Phone.launch gives no window focus
		stubs.host.Phone.settle();
		// The export button is reached only once its container is visible, so visibility is
		// checked before the click.
		assertEquals(View.VISIBLE, export.findViewById(R.id.btnContainer).getVisibility());
		click(export, R.id.btnExport);
		// This path exports all eight contacts and, unlike the tab's export, hands nothing to
		// other apps.
		assertEquals(8, appData.getVcfFiles().get(0).getContactCount());
		assertTrue(stubs.host.Phone.otherAppIntents().isEmpty());
		pressButton("OK"); // "now you can merge"
		assertTrue(stubs.host.Phone.top() instanceof MainActivity);
	}

	@Test
	public void copyToSimAfterConfirmation() {
		View tab = backupTab();
		tab.findViewById(R.id.btnExportContacts).performClick();
		stubs.host.Phone.settle();
		Activity export = stubs.host.Phone.top();
		menu(export, R.id.action_checkbox);
		click(export, R.id.btnExport);
		assertEquals(1, stubs.host.Phone.otherAppIntents().size()); // the export offered for sharing
		menu(export, R.id.action_checkbox);
		assertEquals(View.VISIBLE, export.findViewById(R.id.btnCopy).getVisibility());
		// Copy asks for confirmation first; Yes runs it.
		click(export, R.id.btnCopy);
		pressButton("Yes");
		assertEquals(1, stubs.host.Phone.otherAppIntents().size()); // the copy offers no file

		List<String> sim = new ArrayList<>();
		Cursor c = cr.query(Uri.parse("content://icc/adn"), null, null, null, null);
		while (c.moveToNext())
			sim.add(c.getString(c.getColumnIndex("name")) + "|" + c.getString(c.getColumnIndex("number")));
		c.close();
		// Numbers reach the SIM without spaces: +1 555 0120 300 inserted in firstRun is stored as
		// +15550120300.
		assertTrue(sim.toString(), sim.contains("Dev Patel|+15550199020"));
		assertTrue(sim.toString(), sim.contains("Eva Lind|+15550120300"));
		// Eight contacts minus one without a number leave seven SIM rows.
		assertEquals(sim.toString(), 7, sim.size()); // Carla M has no number
	}

	@Test
	public void importOfAnExportGivesBackTheSameContactsThroughTheService() throws Exception {
		// Snapshot taken before anything changes; the import must bring back exactly these rows.
		List<String> before = phoneBook();
		View tab = backupTab();
		exportAll(tab);
		((ListView) tab.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		stubs.host.Phone.settle();
		Activity importer = stubs.host.Phone.top();
		ListView list = (ListView) importer.findViewById(R.id.listView);
		assertEquals(8 + 5, list.getAdapter().getCount()); // A, B, C, D, E headers

		((EditText) importer.findViewById(R.id.searchText)).setText("eva");
		// While searching, only the matching contact is listed, with no header row counted.
		stubs.host.Phone.settle();
		assertEquals(1, list.getAdapter().getCount());
		clickRow(importer, 0);
		assertTrue(stubs.host.Phone.top() instanceof ContactDetailsActivity);
		// The detail screen shows the address read back from the vCard, without the escape the
		// file holds.
		assertTrue(rows(stubs.host.Phone.top()).contains("Storgata 1, Oslo"));
		stubs.host.Phone.back();
		// Cancel clears the search before select-all is used.
		click(importer, R.id.btnCancel);

		menu(importer, R.id.action_checkbox);
		menu(importer, R.id.action_save);
		// Taken before the dialog so the account chosen at position 0 can be counted afterwards.
		ContactAccount target = appData.getTargetAccounts().get(0);
		pickInDialog(0); // target account
		View overlay = importer.findViewById(R.id.bgrAlerts);
		// After an account is chosen, the options overlay must be showing before its tagged
		// options are picked.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		((ImportContactsActivity) importer).optionSelected(overlay.findViewWithTag("2")); // delete the phone's contacts first
		((ImportContactsActivity) importer).optionSelected(overlay.findViewWithTag("0")); // Yes
		// Settling lets the import finish before the provider is read.
		stubs.host.Phone.settle();

		List<String> after = phoneBook();
		// With the phone's contacts deleted first, the import must recreate the same rows of the
		// compared kinds, so the joined snapshots match line for line.
		assertEquals(String.join("\n", before), String.join("\n", after));
		// All eight cards land in the chosen account.
		assertEquals(8, rawContactsIn(target.getAccountName()));
		List<String> titles = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			titles.add(n.extras.getString(Notification.EXTRA_TITLE));
		// The import ends with a notification titled Contacts imported.
		assertTrue(titles.toString(), titles.contains("Contacts imported."));
	}

	@Test
	public void importFromViewIntentListsFileAccountsAndSavesIntoTheChosenAccount() throws Exception {
		// A two-card file in the cache folder, each card naming its account in an X-ANDROID-CUSTOM
		// line, opened by ACTION_VIEW.
		File vcf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.vcf");
		Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Zoe Quist\r\nN:Quist;Zoe;;;\r\nTEL;FIELDTYPE=2;TYPE=Mobile:+1 555 0177 001\r\n"
				+ "X-ANDROID-CUSTOM:vnd.android.cursor.dir/Contact_Account;org.example.sync;zoe@example.org\r\nEND:VCARD\r\n"
				+ "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Yann Roux\r\nN:Roux;Yann;;;\r\nEMAIL;FIELDTYPE=1;TYPE=Home:yann@example.org\r\n"
				+ "X-ANDROID-CUSTOM:vnd.android.cursor.dir/Contact_Account;com.google;someone@gmail.com\r\nEND:VCARD\r\n")
				.getBytes(StandardCharsets.UTF_8));
		// Answers the guidance alert left by firstRun.
		pressButton("Later");
		Activity importer = stubs.host.Phone.launch(ImportContactsActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(vcf), "text/x-vcard"));
		ListView list = (ListView) importer.findViewById(R.id.listView);
		// Two contacts plus a header for each give four rows; position 3 is the contact whose
		// checkbox is clicked next.
		assertEquals(4, list.getAdapter().getCount());
		list.getAdapter().getView(3, null, list).findViewById(R.id.checkbox).performClick(); // Zoe checked
		((EditText) importer.findViewById(R.id.searchText)).setText("zoe");
		stubs.host.Phone.settle();
		assertEquals(1, list.getAdapter().getCount());
		clickRow(importer, 0);
		assertTrue(rows(stubs.host.Phone.top()).contains("+1 555 0177 001"));
		stubs.host.Phone.back();
		click(importer, R.id.btnCancel);

		menu(importer, R.id.action_filter);
		String filter = stubs.host.Phone.screenText();
		// The filter alert lists the accounts named in the file's cards.
		assertTrue(filter, filter.contains("zoe@example.org") && filter.contains("someone@gmail.com"));
		// The list inside the filter alert is found by walking its view tree.
		ListView accounts = findList(alert().getWindow().getDecorView());
		accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, 1); // zoe@example.org off
		pressButton("OK");
		((EditText) importer.findViewById(R.id.searchText)).setText("o");
		stubs.host.Phone.settle();
		// Both names contain o, so the search alone would show two rows; with the second account
		// filtered out only one remains.
		assertEquals(1, list.getAdapter().getCount()); // Yann: the account filter holds while searching
		click(importer, R.id.btnCancel);
		// Once the search is cleared: the one contact left by the filter plus its header.
		assertEquals(2, list.getAdapter().getCount()); // and once the search is cleared

		// Baseline of phone-account raw contacts before saving.
		int phoneBefore = rawContactsIn("PHONE");
		menu(importer, R.id.action_checkbox); // selects Yann, and Zoe checked before stays selected
		menu(importer, R.id.action_save);
		List<ContactAccount> targets = appData.getTargetAccounts();
		int phone = 0;
		// Finds the PHONE account's index in the target list and uses it as the row to pick in the
		// account dialog.
		while (!targets.get(phone).getAccountName().equals("PHONE"))
			phone++;
		pickInDialog(phone);
		((ImportContactsActivity) importer).optionSelected(importer.findViewById(R.id.bgrAlerts).findViewWithTag("0"));
		stubs.host.Phone.settle();
		// Plus two: the contact checked earlier is saved although the filter hides it.
		assertEquals(phoneBefore + 2, rawContactsIn("PHONE"));
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "display_name=?", new String[] { "Zoe Quist" }, null);
		assertEquals(1, c.getCount());
		c.close();

		// another file in the same run is read by a new service
		Files.write(vcf.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Xena Pike\r\nN:Pike;Xena;;;\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
		// A second ACTION_VIEW launch in the same run reads the rewritten one-card file.
		importer = stubs.host.Phone.launch(ImportContactsActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(vcf), "text/x-vcard"));
		menu(importer, R.id.action_checkbox);
		menu(importer, R.id.action_save);
		pickInDialog(phone);
		((ImportContactsActivity) importer).optionSelected(importer.findViewById(R.id.bgrAlerts).findViewWithTag("0"));
		stubs.host.Phone.settle();
		// The one new card brings the total to three over the baseline.
		assertEquals(phoneBefore + 3, rawContactsIn("PHONE"));

		// a start while an import runs imports the contacts of that start
		ArrayList<Object> tmp = appData.getTmpList();
		Contact wim = new Contact(), vera = new Contact();
		wim.setName("Wim Olde");
		vera.setName("Vera Nyx");
		tmp.clear();
		Collections.addAll(tmp, targets.get(phone), wim);
		// Two starts before any settle, with the list refilled between them, so each start must
		// take the list's contents at that moment.
		ServiceController<ImportContactsService> service = Robolectric.buildService(ImportContactsService.class, new Intent()).create()
				.startCommand(0, 1);
		tmp.clear();
		Collections.addAll(tmp, targets.get(phone), vera);
		service.startCommand(0, 2);
		stubs.host.Phone.settle();
		// Each of the two contacts must exist exactly once.
		for (String name : new String[] { "Wim Olde", "Vera Nyx" }) {
			c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, "display_name=?", new String[] { name }, null);
			assertEquals(name, 1, c.getCount());
			c.close();
		}
	}

	@Test
	public void copyBetweenAccountsCopiesTheSourceContactsAndCountsFollow() {
		backupTab().findViewById(R.id.btnCopyAccounts).performClick();
		stubs.host.Phone.settle();
		Activity copy = stubs.host.Phone.top();
		String screen = stubs.host.Phone.screenText();
		// The screen lists accounts with counts: four raw contacts in the account added by
		// firstRun and two in Phone.
		assertTrue(screen, screen.contains("From") && screen.contains("someone@gmail.com : 4") && screen.contains("Phone : 2"));

		// PHONE (no photos: a photo file's decode needs JDK module access the test JVM lacks) -> Google
		ListView list = (ListView) copy.findViewById(R.id.listView);
		// Item 0 is skipped; a String item is the header of the destination part. The PHONE row
		// before it is the source and the added account's row after it the destination.
		int src = -1, dest = -1, toHeader = -1;
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof String)
				toHeader = i;
			else if (toHeader < 0 && ((ContactAccount) item).getAccountName().equals("PHONE"))
				src = i;
			else if (toHeader > 0 && ((ContactAccount) item).getAccountName().equals("someone@gmail.com"))
				dest = i;
		}
		// The first click picks the source, the second the destination.
		clickRow(copy, src);
		clickRow(copy, dest);
		menu(copy, R.id.action_copy_contacts);
		View overlay = copy.findViewById(R.id.bgr);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		((AccountSelectionActivity) copy).optionSelected(overlay.findViewWithTag("1"));
		stubs.host.Phone.settle();
		pressButton("Yes");

		// Copy, not move: Phone keeps its two, and the destination grows from four to six.
		assertEquals(2, rawContactsIn("PHONE"));
		assertEquals(6, rawContactsIn("someone@gmail.com"));
		// The contact with no number is among those copied into the destination account.
		Cursor c = cr.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_NAME + "=? AND display_name=?",
				new String[] { "someone@gmail.com", "Carla M" }, null);
		assertEquals(1, c.getCount());
		c.close();
		screen = stubs.host.Phone.screenText();
		// The counts on screen follow the new totals.
		assertTrue(screen, screen.contains("someone@gmail.com : 6") && screen.contains("Phone : 2"));
	}

	/**
	 * Picks a row of the list inside the top alert, such as the target account in the save dialog.
	 */
	private static void pickInDialog(int position) {
		ListView list = findList(alert().getWindow().getDecorView());
		list.performItemClick(null, position, position);
		stubs.host.Phone.settle();
	}

	/** The texts of every row of the screen's list, as its adapter makes them. */
	private static String rows(Activity activity) {
		// Texts of every TextView in each row, depth first, one per line; rows are built by
		// getView with no recycled view.
		ListView list = findList(activity.getWindow().getDecorView());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts(list.getAdapter().getView(i, null, list), text);
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		if (view instanceof android.widget.TextView)
			text.append(((android.widget.TextView) view).getText()).append('\n');
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				texts(((android.view.ViewGroup) view).getChildAt(i), text);
	}

	/**
	 * Depth-first search returning the first ListView under view, or null when there is none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
