/*
 * Answers the contacts calls from an in-memory SQLite schema of plain views and triggers rather
 * than the real provider's aggregation engine, so names and lookups are simplified as noted below.
 */
package stubs.host;

/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), for the launcher and
 * the tests only. A small in-memory SQLite database (contacts, raw_contacts, data, groups) answers the
 * ContactsContract calls the app makes: queries on Contacts, RawContacts, Data and Groups with the
 * caller's selection passed to SQLite, inserts, updates, deletes, applyBatch with back-references, and
 * the contact photo streams (contacts/<id>/photo and /display_photo, both the Photo row's DATA15).
 * Every raw contact gets its own aggregate contact. Contact ids start at 1000, raw contact ids at 1 and
 * data ids at 5000, so code that mixes them up finds nothing. Deletes always remove rows (as for a sync
 * adapter). Register it with Robolectric.setupContentProvider(ContactsProviderStub.class,
 * "com.android.contacts"); fill() loads stubs/data/contacts.json through the ContentResolver.
 */

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ContactsProviderStub extends ContentProvider
{
	public static final String DATA_FILE = "stubs/data/contacts.json";

	private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_LOOKUP = 3, CONTACTS_LOOKUP_ID = 4, CONTACTS_DATA = 5,
			CONTACTS_PHOTO = 6, CONTACTS_DISPLAY_PHOTO = 7, RAW_CONTACTS = 10, RAW_CONTACTS_ID = 11, RAW_CONTACTS_DATA = 12,
			DATA = 20, DATA_ID = 21, GROUPS = 30, GROUPS_ID = 31;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		MATCHER.addURI(a, "contacts/#/data", CONTACTS_DATA);
		MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		MATCHER.addURI(a, "contacts/#/display_photo", CONTACTS_DISPLAY_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACTS_DATA);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUPS_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		// No file name: the database lives in memory for as long as this provider instance.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				createSchema(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	private static void createSchema(SQLiteDatabase db)
	{
		StringBuilder dataCols = new StringBuilder();
		StringBuilder dataView = new StringBuilder();
		for (int i = 1; i <= 15; i++)
		{
			dataCols.append(", data").append(i).append(" TEXT");
			dataView.append(", d.data").append(i).append(" AS data").append(i);
		}
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
				+ " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL,"
				+ " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0" + dataCols + ")");
		db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT,"
				+ " deleted INTEGER NOT NULL DEFAULT 0)");
		// Id ranges: contacts from 1000, raw contacts from 1, data rows from 5000.
		db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('contacts', 999)");
		db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('data', 4999)");

		String photoOf = "(SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id WHERE r.contact_id=c._id"
				+ " AND d.mimetype='" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1)";
		String hasPhone = "EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id WHERE r.contact_id=c._id"
				+ " AND d.mimetype='" + Phone.CONTENT_ITEM_TYPE + "')";
		String contactsUri = Contacts.CONTENT_URI + "/";
		// display_name_alt and sort_key are copies of display_name, unlike the real provider,
		// which gives the alternative (family-first) form and a locale-based sort key.
		db.execSQL("CREATE VIEW view_contacts AS SELECT *,"
				+ " CASE WHEN photo_id IS NULL THEN NULL ELSE '" + contactsUri + "'||_id||'/display_photo' END AS photo_uri,"
				+ " CASE WHEN photo_id IS NULL THEN NULL ELSE '" + contactsUri + "'||_id||'/photo' END AS photo_thumb_uri"
				+ " FROM (SELECT c._id AS _id, c.lookup AS lookup, c.display_name AS display_name, c.display_name AS display_name_alt,"
				+ " c.display_name AS sort_key, c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
				+ " c.starred AS starred, " + hasPhone + " AS has_phone_number, " + photoOf + " AS photo_id,"
				+ " (SELECT r._id FROM raw_contacts r WHERE r.contact_id=c._id) AS name_raw_contact_id FROM contacts c)");
		db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r.contact_id AS contact_id, r.account_name AS account_name,"
				+ " r.account_type AS account_type, r.deleted AS deleted, c.display_name AS display_name,"
				+ " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted, c.starred AS starred"
				+ " FROM raw_contacts r LEFT JOIN contacts c ON r.contact_id=c._id");
		db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
				+ " d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary" + dataView + ","
				+ " r.account_name AS account_name, r.account_type AS account_type, c.lookup AS lookup, c.display_name AS display_name,"
				+ " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted, c.starred AS starred,"
				+ " c.has_phone_number AS has_phone_number, c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id LEFT JOIN view_contacts c ON r.contact_id=c._id");
		db.execSQL("CREATE VIEW view_groups AS SELECT * FROM contact_groups");

		// The contact's display name is the StructuredName DATA1 of its raw contact, kept in the row.
		String[][] events = { { "INSERT", "new" }, { "UPDATE", "new" }, { "DELETE", "old" } };
		// Only a StructuredName row sets the display name, unlike the real provider, which falls
		// back to nickname, organization, phone or email. A contact with none of these rows keeps
		// a null name here.
		for (String[] e : events)
		{
			db.execSQL("CREATE TRIGGER name_" + e[0].toLowerCase() + " AFTER " + e[0] + " ON data WHEN " + e[1] + ".mimetype='"
					+ StructuredName.CONTENT_ITEM_TYPE + "' BEGIN UPDATE contacts SET display_name=(SELECT data1 FROM data"
					+ " WHERE raw_contact_id=" + e[1] + ".raw_contact_id AND mimetype='" + StructuredName.CONTENT_ITEM_TYPE
					+ "' ORDER BY _id DESC LIMIT 1) WHERE _id=(SELECT contact_id FROM raw_contacts WHERE _id=" + e[1]
					+ ".raw_contact_id); END");
		}
		// One raw contact per contact: removing either removes the other and the raw contact's data.
		db.execSQL("CREATE TRIGGER contact_delete AFTER DELETE ON contacts BEGIN DELETE FROM raw_contacts WHERE contact_id=old._id; END");
		db.execSQL("CREATE TRIGGER raw_contact_delete AFTER DELETE ON raw_contacts BEGIN"
				+ " DELETE FROM data WHERE raw_contact_id=old._id; DELETE FROM contacts WHERE _id=old.contact_id; END");
	}

	/** Which view a URI reads, which table it writes, and the URI's own condition joined with the caller's selection. */
	private static final class Target
	{
		String view, table, where = "";
		final ArrayList<String> args = new ArrayList<String>();

		Target(Uri uri, String selection, String[] selectionArgs)
		{
			List<String> seg = uri.getPathSegments();
			int match = MATCHER.match(uri);
			switch (match)
			{
				case CONTACTS: case CONTACTS_ID: case CONTACTS_LOOKUP: case CONTACTS_LOOKUP_ID:
					view = "view_contacts";
					table = "contacts";
					// For contacts/lookup/<key>/<id> the id segment is ignored and only an exact
					// lookup match finds a row, whereas the real provider uses the id as well.
					if (match == CONTACTS_ID)
						and("_id=?", seg.get(1));
					else if (match != CONTACTS)
						and("lookup=?", seg.get(2));
					break;
				case RAW_CONTACTS: case RAW_CONTACTS_ID:
					view = "view_raw_contacts";
					table = "raw_contacts";
					if (match == RAW_CONTACTS_ID)
						and("_id=?", seg.get(1));
					break;
				case DATA: case DATA_ID: case CONTACTS_DATA: case RAW_CONTACTS_DATA: case CONTACTS_PHOTO:
					view = "view_data";
					table = "data";
					if (match == DATA_ID)
						and("_id=?", seg.get(1));
					else if (match == RAW_CONTACTS_DATA)
						and("raw_contact_id=?", seg.get(1));
					else if (match != DATA)
						and("contact_id=?", seg.get(1));
					if (match == CONTACTS_PHOTO)
						and("mimetype=?", Photo.CONTENT_ITEM_TYPE);
					break;
				case GROUPS: case GROUPS_ID:
					view = "view_groups";
					table = "contact_groups";
					if (match == GROUPS_ID)
						and("_id=?", seg.get(1));
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
			if (!TextUtils.isEmpty(selection))
			{
				where = where.length() == 0 ? "(" + selection + ")" : where + " AND (" + selection + ")";
				if (selectionArgs != null)
					args.addAll(Arrays.asList(selectionArgs));
			}
		}

		private void and(String condition, String arg)
		{
			where = where.length() == 0 ? condition : where + " AND " + condition;
			args.add(arg);
		}

		String[] argArray()
		{
			return args.toArray(new String[args.size()]);
		}

		/** Rows of the table picked through the view, so a selection may use any view column. */
		String rowsOfTable()
		{
			return "_id IN (SELECT _id FROM " + view + (where.length() > 0 ? " WHERE " + where : "") + ")";
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Target t = new Target(uri, selection, selectionArgs);
		Cursor cursor = helper.getReadableDatabase().query(t.view, projection, t.where.length() > 0 ? t.where : null,
				t.argArray(), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		Uri result;
		switch (MATCHER.match(uri))
		{
			case RAW_CONTACTS:
				result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, insertRawContact(db, v));
				break;
			case RAW_CONTACTS_DATA:
				v.put(Data.RAW_CONTACT_ID, uri.getPathSegments().get(1));
				result = ContentUris.withAppendedId(Data.CONTENT_URI, insertData(db, v));
				break;
			case DATA:
				result = ContentUris.withAppendedId(Data.CONTENT_URI, insertData(db, v));
				break;
			case GROUPS:
				result = ContentUris.withAppendedId(Groups.CONTENT_URI, db.insertOrThrow("contact_groups", null, v));
				break;
			default:
				throw new UnsupportedOperationException("Insert not supported on " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	private static long insertRawContact(SQLiteDatabase db, ContentValues v)
	{
		String accountName = v.getAsString(RawContacts.ACCOUNT_NAME);
		String accountType = v.getAsString(RawContacts.ACCOUNT_TYPE);
		// As the real provider: an account needs both name and type, and empty ones mean "no account".
		if (TextUtils.isEmpty(accountName) != TextUtils.isEmpty(accountType))
			throw new IllegalArgumentException("Must specify both or neither of ACCOUNT_NAME and ACCOUNT_TYPE");
		if (TextUtils.isEmpty(accountName))
		{
			v.putNull(RawContacts.ACCOUNT_NAME);
			v.putNull(RawContacts.ACCOUNT_TYPE);
		}
		db.beginTransaction();
		try
		{
			ContentValues contact = new ContentValues();
			contact.putNull(Contacts.DISPLAY_NAME);
			long contactId = db.insertOrThrow("contacts", null, contact);
			v.put(RawContacts.CONTACT_ID, contactId);
			long rawId = db.insertOrThrow("raw_contacts", null, v);
			contact.clear();
			contact.put(Contacts.LOOKUP_KEY, "0r" + rawId);
			db.update("contacts", contact, "_id=?", new String[] { Long.toString(contactId) });
			db.setTransactionSuccessful();
			return rawId;
		} finally
		{
			db.endTransaction();
		}
	}

	private static long insertData(SQLiteDatabase db, ContentValues v)
	{
		String rawId = v.getAsString(Data.RAW_CONTACT_ID);
		String mimeType = v.getAsString(Data.MIMETYPE);
		if (rawId == null || mimeType == null)
			throw new IllegalArgumentException("raw_contact_id and mimetype are required");
		if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM raw_contacts WHERE _id=?", new String[] { rawId }) == 0)
			throw new IllegalArgumentException("No raw contact " + rawId);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
			fillNameParts(v);
		return db.insertOrThrow("data", null, v);
	}

	/** As the real provider: splits a display name into given, middle and family names, or joins them. */
	private static void fillNameParts(ContentValues v)
	{
		String name = v.getAsString(StructuredName.DISPLAY_NAME);
		if (!TextUtils.isEmpty(name) && name.trim().length() > 0 && !v.containsKey(StructuredName.GIVEN_NAME)
				&& !v.containsKey(StructuredName.FAMILY_NAME))
		{
			// Splits on whitespace only, unlike the real provider, which recognizes prefixes and
			// suffixes. For example, "Dr. Jane Doe" becomes words [Dr., Jane, Doe], giving given
			// name "Dr.", family name "Doe" and middle name "Jane".
			String[] words = name.trim().split("\\s+");
			v.put(StructuredName.GIVEN_NAME, words[0]);
			if (words.length > 1)
				v.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
			if (words.length > 2)
				v.put(StructuredName.MIDDLE_NAME, TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
		} else if (TextUtils.isEmpty(name))
		{
			ArrayList<String> parts = new ArrayList<String>();
			for (String key : new String[] { StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME })
			{
				if (!TextUtils.isEmpty(v.getAsString(key)))
					parts.add(v.getAsString(key));
			}
			if (parts.size() > 0)
				v.put(StructuredName.DISPLAY_NAME, TextUtils.join(" ", parts));
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Target t = new Target(uri, selection, selectionArgs);
		if (t.table.equals("raw_contacts") && (values.containsKey(RawContacts.ACCOUNT_NAME) || values.containsKey(RawContacts.ACCOUNT_TYPE))
				&& TextUtils.isEmpty(values.getAsString(RawContacts.ACCOUNT_NAME)) != TextUtils.isEmpty(values.getAsString(RawContacts.ACCOUNT_TYPE)))
			throw new IllegalArgumentException("Must specify both or neither of ACCOUNT_NAME and ACCOUNT_TYPE");
		int count = helper.getWritableDatabase().update(t.table, values, t.rowsOfTable(), t.argArray());
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Target t = new Target(uri, selection, selectionArgs);
		int count = helper.getWritableDatabase().delete(t.table, t.rowsOfTable(), t.argArray());
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/** The whole batch in one transaction: a failing operation undoes the ones before it. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally
		{
			db.endTransaction();
		}
	}

	/** contacts/<id>/photo and contacts/<id>/display_photo: the bytes of the contact's Photo row. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		int match = MATCHER.match(uri);
		if ((match != CONTACTS_PHOTO && match != CONTACTS_DISPLAY_PHOTO) || !"r".equals(mode))
			throw new FileNotFoundException("Cannot open " + uri + " with mode " + mode);
		byte[] photo = null;
		Cursor cursor = helper.getReadableDatabase().query("view_data", new String[] { Photo.PHOTO },
				"contact_id=? AND mimetype=? AND data15 IS NOT NULL", new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE },
				null, null, "_id", "1");
		try
		{
			if (cursor.moveToFirst())
				photo = cursor.getBlob(0);
		} finally
		{
			cursor.close();
		}
		if (photo == null)
			throw new FileNotFoundException("No photo for " + uri);
		try
		{
			File file = File.createTempFile("contact_photo", ".img", getContext().getCacheDir());
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(photo);
			} finally
			{
				out.close();
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e)
		{
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri)
	{
		switch (MATCHER.match(uri))
		{
			case CONTACTS:
				return Contacts.CONTENT_TYPE;
			case CONTACTS_ID: case CONTACTS_LOOKUP: case CONTACTS_LOOKUP_ID:
				return Contacts.CONTENT_ITEM_TYPE;
			case RAW_CONTACTS:
				return RawContacts.CONTENT_TYPE;
			case RAW_CONTACTS_ID:
				return RawContacts.CONTENT_ITEM_TYPE;
			case DATA: case CONTACTS_DATA: case RAW_CONTACTS_DATA:
				return Data.CONTENT_TYPE;
			case GROUPS:
				return Groups.CONTENT_TYPE;
			case GROUPS_ID:
				return Groups.CONTENT_ITEM_TYPE;
			case CONTACTS_PHOTO: case CONTACTS_DISPLAY_PHOTO:
				return "image/jpeg";
			default:
				return null;
		}
	}

	/**
	 * Fills the provider behind cr from a contacts data file (see stubs/data/contacts.json): its
	 * groups, then one applyBatch per contact (raw contact, then data rows back-referencing it), then
	 * the usage columns. Photo file names are relative to the data file. Returns the contacts added.
	 */
	public static int fill(ContentResolver cr, File jsonFile) throws Exception
	{
		JSONObject root = new JSONObject(new String(Files.readAllBytes(jsonFile.toPath()), "UTF-8"));
		HashMap<String, Long> groupIds = new HashMap<String, Long>();
		JSONArray groups = root.optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); i++)
		{
			JSONObject g = groups.getJSONObject(i);
			ContentValues v = new ContentValues();
			v.put(Groups.TITLE, g.getString("title"));
			v.put(Groups.ACCOUNT_NAME, g.optString("accountName", null));
			v.put(Groups.ACCOUNT_TYPE, g.optString("accountType", null));
			groupIds.put(g.getString("title"), ContentUris.parseId(cr.insert(Groups.CONTENT_URI, v)));
		}
		JSONArray contacts = root.getJSONArray("contacts");
		for (int i = 0; i < contacts.length(); i++)
		{
			JSONObject c = contacts.getJSONObject(i);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder rawOp = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
			if (c.has("accountType"))
				rawOp.withValue(RawContacts.ACCOUNT_TYPE, c.getString("accountType")).withValue(RawContacts.ACCOUNT_NAME, c.getString("accountName"));
			ops.add(rawOp.build());
			if (c.has("name"))
				ops.add(dataOp(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, c.getString("name")).build());
			if (c.has("nickname"))
				ops.add(dataOp(Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, c.getString("nickname")).build());
			if (c.has("company") || c.has("title"))
				ops.add(dataOp(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, c.optString("company", null))
						.withValue(Organization.TITLE, c.optString("title", null)).build());
			if (c.has("note"))
				ops.add(dataOp(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, c.getString("note")).build());
			JSONArray phones = c.optJSONArray("phones");
			for (int j = 0; phones != null && j < phones.length(); j++)
				ops.add(dataOp(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phones.getJSONObject(j).getString("number"))
						.withValue(Phone.TYPE, phones.getJSONObject(j).getInt("type")).build());
			JSONArray emails = c.optJSONArray("emails");
			for (int j = 0; emails != null && j < emails.length(); j++)
				ops.add(dataOp(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, emails.getJSONObject(j).getString("address"))
						.withValue(Email.TYPE, emails.getJSONObject(j).getInt("type")).build());
			JSONArray memberOf = c.optJSONArray("groups");
			for (int j = 0; memberOf != null && j < memberOf.length(); j++)
				ops.add(dataOp(GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID, groupIds.get(memberOf.getString(j))).build());
			if (c.has("photo"))
				ops.add(dataOp(Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, Files.readAllBytes(new File(jsonFile.getParentFile(), c.getString("photo")).toPath())).build());
			ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, ops);

			long rawId = ContentUris.parseId(results[0].uri);
			ContentValues usage = new ContentValues();
			usage.put(Contacts.TIMES_CONTACTED, c.optInt("timesContacted", 0));
			usage.put(Contacts.LAST_TIME_CONTACTED,
					c.has("lastUsedDaysAgo") ? System.currentTimeMillis() - c.getLong("lastUsedDaysAgo") * 24L * 3600L * 1000L : 0L);
			Cursor raw = cr.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), new String[] { RawContacts.CONTACT_ID }, null, null, null);
			try
			{
				raw.moveToFirst();
				cr.update(Contacts.CONTENT_URI, usage, Contacts._ID + "=?", new String[] { raw.getString(0) });
			} finally
			{
				raw.close();
			}
		}
		return contacts.length();
	}

	private static ContentProviderOperation.Builder dataOp(String mimeType)
	{
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
