/*
 * Opens ContactDetailsActivity by clicking contact rows on MainActivity's list and checks its
 * header views, the order of its section headers, the intents its field icons start and deletion
 * after confirmation. firstRun enables the telephony feature and adds one raw contact with no
 * account values, holding an address, an IM, a website and a mobile number, then loads the contact
 * list. The details list mixes String section headers with field rows, so the helpers find a
 * section by its header and read the row after it.
 */
package com.norrozo.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ImageView;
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
import java.util.Arrays;
import java.util.List;

/** ContactDetailsActivity opened from a row of the Contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

	/**
	 * List screen reached in firstRun; open() clicks its rows and the delete test expects to
	 * return to it.
	 */
	private MainActivity main;

	@Before
	public void firstRun() throws Exception {
		stubs.host.Phone.setUp();
		// a phone has telephony; one more contact has a website, IM and an address
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Op 0, inserted with no account values; the details then show the phone account for it.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "Eva Stone").build());
		ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.FORMATTED_ADDRESS, "1 Quay St").build());
		ops.add(data(Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, "eva.im").withValue(Im.PROTOCOL, Im.PROTOCOL_JABBER).build());
		ops.add(data(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, "www.eva.example").build());
		// Phone.TYPE 2 is TYPE_MOBILE.
		ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, "+15550111222").withValue(Phone.TYPE, 2).build());
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

		main = FirstRun.toContactsList();
	}

	/**
	 * Starts a Data insert tied by back-reference to op 0, so it must follow the raw contact
	 * insert in the batch.
	 */
	private static ContentProviderOperation.Builder data(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}

	@Test
	public void rowOpensDetailsWithHeaderPhotoAndAccountRow() {
		// The nickname picks the row that has the photo and organization fields among rows sharing
		// this name.
		ContactDetailsActivity details = open("Anna Berg", "Annie");
		assertEquals("Anna Berg", text(details, R.id.name));
		assertEquals("Annie", text(details, R.id.nickName));
		assertEquals("Nordlicht Design", text(details, R.id.organization));
		assertEquals("Engineer", text(details, android.support.v4.R.id.title));
		// A contact with a photo shows the image and hides the initials circle.
		assertEquals(View.VISIBLE, details.findViewById(R.id.contactImage).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.contactImageCircle).getVisibility());
		// Only the first three headers are fixed here.
		assertEquals(Arrays.asList("Account", "Phone", "Email"), headers(details).subList(0, 3));

		// Row 0 is the Account header, so row 1 is its field.
		View account = row(details, 1);
		assertEquals("someone@gmail.com", ((TextView) account.findViewById(R.id.field)).getText().toString());
		ContactAccount ca = ApplicationData.getSharedInstance().getContactAccountByAccountNameType("someone@gmail.com", "com.google");
		assertNotNull(ca.getAccountIcon());
		// assertSame: the row shows the very Drawable the ContactAccount holds.
		assertSame(ca.getAccountIcon(), ((ImageView) account.findViewById(R.id.iconField)).getDrawable());
	}

	@Test
	public void fieldsInOrderAndIconsStartCallSmsMailAndWeb() {
		ContactDetailsActivity details = open("Eva Stone", null);
		// Without a photo the circle is shown, holding the initials ES.
		assertEquals(View.VISIBLE, details.findViewById(R.id.contactImageCircle).getVisibility());
		assertTrue(stubs.host.Phone.screenText().contains("ES\n"));
		// Headers come in this order, not in firstRun's insert order of address, IM, website,
		// phone.
		assertEquals(Arrays.asList("Account", "Phone", "Website", "IM", "Address"), headers(details));
		// saved with no account: the phone account's row
		assertEquals("Phone", ((TextView) row(details, 1).findViewById(R.id.field)).getText().toString());

		// A field row is the one just after its header.
		View phone = row(details, indexOf(details, "Phone") + 1);
		phone.findViewById(R.id.iconField).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+15550111222", call.getDataString());
		// iconField1 starts an SMS intent carrying the number as its address extra.
		phone.findViewById(R.id.iconField1).performClick();
		Intent sms = shadowOf(details).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("+15550111222", sms.getStringExtra("address"));

		row(details, indexOf(details, "Website") + 1).findViewById(R.id.iconField).performClick();
		Intent web = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.eva.example", web.getDataString());
		stubs.host.Phone.back();

		// Email is checked on another contact, since the added one has none.
		ContactDetailsActivity anna = open("Anna Berg", "Annie");
		row(anna, indexOf(anna, "Email") + 1).findViewById(R.id.iconField).performClick();
		// Mail goes through a chooser around ACTION_SEND with the address in EXTRA_EMAIL.
		Intent chooser = shadowOf(anna).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("anna.berg@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void deleteAfterConfirmationRemovesContactFromList() {
		ContactDetailsActivity details = open("Dev Patel", null);
		// Index 6 of the store holds this contact; it is kept to check removal by identity.
		Contact dev = ApplicationData.getSharedInstance().getContacts().get(6);
		assertEquals("Dev Patel", dev.getName());
		// Called with a null view; it shows the confirmation alert.
		details.deleteContact(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Negative leaves the details screen on top and deletes nothing.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		stubs.host.Phone.settle();
		assertSame(details, stubs.host.Phone.top());

		details.deleteContact(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stubs.host.Phone.settle();
		// Positive closes the details back to the list, removes the contact from the store and the
		// list, and the hint counts 8 - 1 = 7.
		assertSame(main, stubs.host.Phone.top());
		assertFalse(ApplicationData.getSharedInstance().getContacts().contains(dev));
		assertFalse(ContactsTabTest.rows(main).contains("Dev Patel"));
		assertEquals("Search 7 contacts", ContactsTabTest.hint(main));
	}

	// ---- helpers ----

	/** Clicks the list row of the contact with that name (and nickname, when given). */
	private ContactDetailsActivity open(String name, String nickName) {
		ListView list = (ListView) main.findViewById(R.id.phoneBookContacts);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Header items are skipped; the nickname, when given, tells apart rows with the same
			// name.
			if (adapter.getItem(i) instanceof Contact) {
				Contact c = (Contact) adapter.getItem(i);
				if (c.getName().equals(name) && (nickName == null || nickName.equals(c.getNickName()))) {
					list.performItemClick(null, i, i);
					stubs.host.Phone.settle();
					return (ContactDetailsActivity) stubs.host.Phone.top();
				}
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String text(ContactDetailsActivity details, int id) {
		TextView view = (TextView) details.findViewById(id);
		// Each header field must be visible before its text counts.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private static ListAdapter adapter(ContactDetailsActivity details) {
		return ((ListView) details.findViewById(R.id.contactDetails)).getAdapter();
	}

	private static View row(ContactDetailsActivity details, int position) {
		ListView list = (ListView) details.findViewById(R.id.contactDetails);
		// getView with no recycled view builds the row whether or not it is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> headers(ContactDetailsActivity details) {
		List<String> headers = new ArrayList<String>();
		// String items are the section headers.
		for (int i = 0; i < adapter(details).getCount(); i++)
			if (adapter(details).getItem(i) instanceof String)
				headers.add((String) adapter(details).getItem(i));
		return headers;
	}

	private static int indexOf(ContactDetailsActivity details, String header) {
		for (int i = 0; i < adapter(details).getCount(); i++)
			if (header.equals(adapter(details).getItem(i)))
				return i;
		// -1 when no header has that text.
		return -1;
	}
}
