/*
 * Tests ApplicationData together with the store, the phone book reader and the FAQ request, using
 * the Robolectric runner and the Phone host helper. Most tests write data, drop the shared
 * instance to act as a restart, and compare what the fresh instance reads back. The helpers find
 * contacts by name and account, and turn a contact into sorted text so that two reads compare as
 * one string. They also collect account ids while checking that the All account comes first.
 */
package com.norrozo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.database.DataBaseHelper;
import com.norrozo.network.RequestTask;
import com.norrozo.network.RequestTaskDelegate;
import com.norrozo.parser.ParseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import stubs.host.Phone;
import stubs.host.WebServerStub;

/**
 * The app's data through ApplicationData and the store, parser and network classes it joins,
 * with the phone's stand-ins as host.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDataTest {

	/**
	 * Built from the server base and the FAQ path. It is passed both to the task's constructor and
	 * as the task's first parameter.
	 */
	private static final String FAQ_REQUEST_URL = AppConstant.SERVER_MAIN_URL + AppConstant.FAQ_URL;

	@Before
	public void setUp() throws Exception {
		// Prepares the host before each test. Tests that need a first read call readPhoneBook
		// themselves.
		Phone.setUp();
	}

	@After
	public void tearDown() {
		// An @After method runs even after a failed assertion, so the web server is stopped after
		// every test.
		WebServerStub.stop();
	}

	// ---- store and restart ----

	@Test
	public void phoneBookContactComesBackAfterRestartWithGroupsAndStableAccounts() {
		// The phone book read should give seven contacts. Anna Berg is among them twice, once in
		// the Google account and once on the phone.
		ApplicationData appData = readPhoneBook();
		assertEquals(7, appData.getContacts().size());
		Contact anna = find(appData.getContacts(), "Anna Berg", "someone@gmail.com");
		// describe captures the contact's stored details, so the same contact after the restart
		// can be compared as a single string.
		String before = describe(anna);
		assertTrue(before, before.contains("+1 555 0102 233") && before.contains("anna.berg@example.com"));
		Map<String, Integer> ids = accountIds(appData);
		assertTrue(ids.toString(), ids.containsKey("someone@gmail.com|com.google"));

		// The data is read again into a new instance, which shows that the contacts, groups and
		// account ids came from the store and not from memory.
		ApplicationData again = restart();
		again.readContactList(null);

		assertEquals(7, again.getContacts().size());
		assertEquals(before, describe(find(again.getContacts(), "Anna Berg", "someone@gmail.com")));
		assertEquals(ids, accountIds(again));
		// Three of the contacts belong to the Google account, while the All account at index 0
		// holds all seven.
		assertEquals(3, again.getContactAccountByAccountNameType("someone@gmail.com", "com.google").getContacts().size());
		assertEquals(7, again.getContactAccounts().get(0).getContacts().size());
	}

	@Test
	public void readContactListLinksMergedSourcesAndKeepsThemOutOfTheList() {
		ApplicationData appData = readPhoneBook();
		Contact annaGoogle = find(appData.getContacts(), "Anna Berg", "someone@gmail.com");
		Contact annaPhone = find(appData.getContacts(), "Anna Berg", "PHONE");
		Contact merged = appData.getMergedContact(new ArrayList<Contact>(Arrays.asList(annaGoogle, annaPhone)));
		// as MergeContactActivity saves a merge
		for (Contact source : Arrays.asList(annaGoogle, annaPhone)) {
			// Each source is flagged, stored, removed from the list and attached to the merged
			// contact. After the restart, the reader must therefore hide the sources but still
			// link them to the merged contact.
			source.setMerged(true);
			appData.updateContact(source);
			appData.getContacts().remove(source);
			merged.getDuplicateContacts().add(source);
		}
		// Inserted as a new contact: seven, minus the two sources, plus the merged one gives the
		// six expected after the restart.
		appData.insertContact(merged);

		ApplicationData again = restart();
		again.readContactList(null);

		assertEquals(6, again.getContacts().size());
		List<Contact> annas = new ArrayList<Contact>();
		for (Contact contact : again.getContacts()) {
			assertFalse(contact.getName(), contact.isMerged());
			if (contact.getName().equals("Anna Berg"))
				annas.add(contact);
		}
		assertEquals(1, annas.size());
		assertEquals(2, annas.get(0).getDuplicateContacts().size());
		// Both sources come back attached to the single merged Anna and still flagged, while no
		// flagged contact appears in the list.
		for (Contact source : annas.get(0).getDuplicateContacts()) {
			assertTrue(source.isMerged());
			assertEquals("Anna Berg", source.getName());
		}
		assertEquals(6, again.getContactAccounts().get(0).getContacts().size());
	}

	@Test
	public void versionOneStoreIsCarriedIntoCurrentOne() {
		// Builds a version 1 database by hand, using the old three-table layout with one contact
		// that has one phone field.
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath(DataBaseHelper.DATABASE_NAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE contact (id INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, imagePath TEXT, lastName TEXT, "
				+ "nickName TEXT, organization TEXT, title TEXT, name TEXT)");
		db.execSQL("CREATE TABLE contactGroup (id INTEGER PRIMARY KEY AUTOINCREMENT, contactId INTEGER, groupType TEXT, groupName TEXT)");
		db.execSQL("CREATE TABLE groupField (id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER, \"key\" TEXT, value TEXT, type INTEGER)");
		db.execSQL("INSERT INTO contact (firstName, imagePath, lastName, nickName, organization, title, name) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { "Olga", "", "Stone", "", "Quarry Ltd", "", "Olga Stone" });
		db.execSQL("INSERT INTO contactGroup (contactId, groupType, groupName) VALUES (1, 'Phone', 'Phone')");
		db.execSQL("INSERT INTO groupField (groupId, \"key\", value, type) VALUES (1, 'Mobile', '+1 555 0111 222', 2)");
		db.setVersion(1);
		db.close();
		// Both the database and the preferences record version 1 before the app first opens the
		// store.
		context.getSharedPreferences("ContactMergerPreferences", Context.MODE_PRIVATE).edit()
				.putInt(AppConstant.sqliteDBVersion, 1).commit();

		ApplicationData appData = ApplicationData.getSharedInstance();
		// An update is reported before updateDB and not after it, nor after a restart, so the
		// upgrade runs once and is kept.
		assertTrue(appData.checkForDBUpdate());
		appData.updateDB(null);
		assertFalse(appData.checkForDBUpdate());

		ApplicationData again = restart();
		assertFalse(again.checkForDBUpdate());
		again.readContactList(null);
		// The old row must come through the upgrade with its name, organization and phone number
		// intact.
		assertEquals(1, again.getContacts().size());
		Contact olga = again.getContacts().get(0);
		assertEquals("Olga Stone", olga.getName());
		assertEquals("Quarry Ltd", olga.getOrganization());
		assertEquals(Collections.singletonList("+1 555 0111 222"), values(olga, AppConstant.CONTACT_GROUP_PHONE));
	}

	// ---- contact rules ----

	@Test
	public void mergedContactKeepsEachNumberAndAccountOnce() {
		ApplicationData appData = readPhoneBook();
		Contact annaGoogle = find(appData.getContacts(), "Anna Berg", "someone@gmail.com");
		Contact annaPhone = find(appData.getContacts(), "Anna Berg", "PHONE");
		Contact ben = find(appData.getContacts(), "Ben Okafor", null);
		Contact bOkafor = find(appData.getContacts(), "B. Okafor", null);

		// the same number written two ways counts once
		Contact mergedBen = appData.getMergedContact(new ArrayList<Contact>(Arrays.asList(ben, bOkafor)));
		// The merged name is the longer Ben Okafor rather than B. Okafor, and two numbers remain
		// in this order.
		assertEquals("Ben Okafor", mergedBen.getName());
		assertEquals(Arrays.asList("+1 555 0147 808", "+1 555 0147 900"), values(mergedBen, AppConstant.CONTACT_GROUP_PHONE));

		List<Contact> sources = Arrays.asList(annaGoogle, annaPhone, ben);
		// With three sources, the numbers from both Annas and from Ben are expected once each,
		// three in all.
		Contact merged = appData.getMergedContact(new ArrayList<Contact>(sources));
		assertEquals(Arrays.asList("+1 555 0102 233", "+1 555 0147 808", "+1 555 0147 900"),
				values(merged, AppConstant.CONTACT_GROUP_PHONE));
		// The expected accounts are the sources' accounts in first-seen order with repeats
		// dropped. Two remain, and they must equal the merged contact's list exactly, including
		// order.
		LinkedHashSet<ContactAccount> expected = new LinkedHashSet<ContactAccount>();
		for (Contact source : sources)
			expected.addAll(source.getContactAccounts());
		assertEquals(2, expected.size());
		assertEquals(new ArrayList<ContactAccount>(expected), merged.getContactAccounts());
		// getMergedContact only builds the contact and does not add it to the list.
		assertFalse(appData.getContacts().contains(merged));
	}

	// ---- FAQ over the network ----

	@Test
	public void faqAnswerReplacesCachedFaqsOnlyWhenNewer() {
		ApplicationData appData = ApplicationData.getSharedInstance();
		// The first request sends the FAQ version held at start. The answer is expected to bring
		// version 2 with six FAQs.
		String[] answer = requestFAQ(appData);
		assertNotNull(answer[0]);
		assertEquals(AppConstant.HTTPResponseCode.UpdateAvailable, appData.getResponseCode());
		assertEquals(2, appData.getFAQVersion());
		assertEquals(6, appData.getFaqs().size());

		// After the restart the six FAQs come from the store, and asking again with version 2
		// brings no update.
		ApplicationData again = restart();
		assertEquals(6, again.getFaqs().size());
		requestFAQ(again);
		assertEquals(AppConstant.HTTPResponseCode.UpdateNotAvailable, again.getResponseCode());
		assertEquals(6, again.getFaqs().size());

		// An answer with one FAQ is parsed directly, which checks the version rule without the
		// network. Version 1 is older than 2 and is ignored, while version 3 replaces all six FAQs
		// with the one.
		String oneFaq = "\"faqlist\":[{\"faqID\":9,\"language\":\"en\",\"question\":\"Q?\",\"answer\":\"A.\"}]}";
		ParseManager.parseFAQResponse("{\"code\":1,\"version\":\"1\"," + oneFaq);
		assertEquals(AppConstant.HTTPResponseCode.UpdateNotAvailable, again.getResponseCode());
		assertEquals(6, again.getFaqs().size());

		ParseManager.parseFAQResponse("{\"code\":1,\"version\":\"3\"," + oneFaq);
		assertEquals(AppConstant.HTTPResponseCode.UpdateAvailable, again.getResponseCode());
		assertEquals(3, again.getFAQVersion());
		assertEquals(1, again.getFaqs().size());
		assertEquals("Q?", again.getFaqs().get(0).getQuestion());
		// The replacement is stored too, since a fresh instance reads one FAQ.
		assertEquals(1, restart().getFaqs().size());
	}

	@Test
	public void requestToServerThatDoesNotAnswerHandsBackNullAsServerError() {
		ApplicationData appData = ApplicationData.getSharedInstance();
		// With the server not answering, sendPostRequest returns null, and that null is what the
		// parser and the delegate receive.
		WebServerStub.setAnswering(false);
		String[] answer = requestFAQ(appData);
		// answer[1] holds the request type's name, so FAQRequest shows the delegate was called
		// even with a null body.
		assertEquals("FAQRequest", answer[1]);
		assertNull(answer[0]);
		assertEquals(AppConstant.HTTPResponseCode.ServerError, appData.getResponseCode());
		assertEquals(0, appData.getFaqs().size());
	}

	// ---- helpers ----

	/** The first read of the phone book, as ReadContactsService runs it. */
	private ApplicationData readPhoneBook() {
		ApplicationData appData = ApplicationData.getSharedInstance();
		// The steps run in this order: read the phone book, store it, then build the account list
		// that accountIds checks.
		appData.readPhoneBookContacts(null);
		appData.insertContactsIntoDB(null);
		appData.setContactAccounts();
		return appData;
	}

	private ApplicationData restart() {
		ApplicationData old = ApplicationData.getSharedInstance();
		// Clearing the shared instance makes the next getSharedInstance create a new object, which
		// has to load from the store. assertNotSame confirms it is new.
		ApplicationData.setSharedInstance(null);
		ApplicationData again = ApplicationData.getSharedInstance();
		assertNotSame(old, again);
		return again;
	}

	/** Posts the FAQ request as FAQListActivity does; returns {answer, request type} as handed back. */
	private String[] requestFAQ(ApplicationData appData) {
		// Starts as "not called", so if the delegate never runs the answer stays non-null and the
		// null checks would fail.
		final String[] answer = { "not called", null };
		RequestTask task = new RequestTask(FAQ_REQUEST_URL, AppConstant.HttpRequestType.FAQRequest, null);
		task.delegate = new RequestTaskDelegate() {
			@Override
			public void backgroundActivityComp(String response, AppConstant.HttpRequestType type) {
				answer[0] = response;
				answer[1] = type.name();
			}

			@Override
			public void percentageDownloadCompleted(int percentage, Object obj) {
			}

			@Override
			public void timeOut() {
			}

			@Override
			public void codeError(int code) {
			}
		};
		// The body is the FAQ template filled in with the package name and the FAQ version held
		// now. A second request therefore sends the version the first one saved.
		task.execute(FAQ_REQUEST_URL, String.format(AppConstant.POST_FAQ_REQ, appData.getContext().getPackageName(), appData.getFAQVersion()));
		// settle runs the background work and onPostExecute before the answer is read.
		Phone.settle();
		return answer;
	}

	/**
	 * Matches the name exactly. A null account name takes the first contact with that name;
	 * otherwise one of the contact's accounts must have that name. Finding no match fails the
	 * test.
	 */
	private static Contact find(List<Contact> contacts, String name, String accountName) {
		for (Contact contact : contacts) {
			if (!contact.getName().equals(name))
				continue;
			if (accountName == null)
				return contact;
			for (ContactAccount account : contact.getContactAccounts())
				if (account.getAccountName().equals(accountName))
					return contact;
		}
		throw new AssertionError("no contact " + name + " / " + accountName);
	}

	/**
	 * Collects the field values of every group whose name matches, ignoring case, and keeps the
	 * contact's own order, so tests check both content and order.
	 */
	private static List<String> values(Contact contact, String groupName) {
		List<String> values = new ArrayList<String>();
		for (Group group : contact.getGroupList())
			if (group.getGroupName().equalsIgnoreCase(groupName))
				for (Field field : group.getFields())
					values.add(field.getFieldValue());
		return values;
	}

	/** The contact's names, groups with their fields, and accounts, in a stable order. */
	private static String describe(Contact contact) {
		List<String> lines = new ArrayList<String>();
		for (Group group : contact.getGroupList()) {
			List<String> fields = new ArrayList<String>();
			for (Field field : group.getFields())
				fields.add(field.getFieldLabel() + "=" + field.getFieldValue() + "/" + field.getFieldType());
			Collections.sort(fields);
			lines.add(group.getGroupName() + "|" + group.getGroupType() + fields);
		}
		Collections.sort(lines);
		for (ContactAccount account : contact.getContactAccounts())
			lines.add("account " + account.getAccountName() + "|" + account.getAccountType());
		return contact.getName() + "|" + contact.getNickName() + "|" + contact.getOrganization() + "|" + contact.getTitle()
				+ "|" + contact.getContactRowId() + "|" + contact.getPhoneBookGroupId() + "\n" + lines;
	}

	/** Each account's id by name and type; the All account must be first with id 0. */
	private static Map<String, Integer> accountIds(ApplicationData appData) {
		// Every other account must have a positive id that appears only once. The ids are then
		// mapped by name and type, so two reads can be compared as maps.
		ArrayList<ContactAccount> accounts = appData.getContactAccounts();
		assertEquals(AppConstant.ALL_CONTACTS_ACCOUNT_ID, accounts.get(0).getId());
		Map<String, Integer> ids = new LinkedHashMap<String, Integer>();
		HashSet<Integer> seen = new HashSet<Integer>();
		for (ContactAccount account : accounts.subList(1, accounts.size())) {
			assertTrue(account.toString(), account.getId() > 0 && seen.add(account.getId()));
			ids.put(account.getAccountName() + "|" + account.getAccountType(), account.getId());
		}
		return ids;
	}
}
