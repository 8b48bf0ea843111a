package com.norrozo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.AppConstant;

/**
 * Opens the app's own database at AppConstant.DB_VERSION. The readers read columns by position, so
 * the column order of each table below must stay as it is.
 *
 * An older database (version 1 stored only contact columns 0-7) is not dropped on upgrade: the
 * missing contact columns are appended in order and the missing tables created, so its rows stay
 * readable by ContactSQLiteReader.readOldRecords until ApplicationData.updateDB carries them into
 * the current layout.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "ContactMerger.db";

	public static final String TABLE_CONTACT = "contact";
	public static final String TABLE_CONTACT_GROUP = "contactGroup";
	public static final String TABLE_GROUP_FIELD = "groupField";
	public static final String TABLE_CONTACT_ID = "contactId";
	public static final String TABLE_VCF_FILE = "VCFFile";
	public static final String TABLE_FAQ = "FAQ";

	/**
	 * Columns 8-15 of the contact table, in position order, with their definitions. Version 1
	 * stored only columns 0-7 (id, firstName, imagePath, lastName, nickName, organization, title,
	 * name). Column 9 is neither read nor written by the readers.
	 */
	private static final String[][] CONTACT_COLUMNS_AFTER_V1 = {
			{"rowId", "TEXT"},
			{"reserved", "TEXT"},
			{"isMerged", "INTEGER DEFAULT 0"},
			{"duplicateContactIds", "TEXT"},
			{"lookupKey", "TEXT"},
			{"accountNameStr", "TEXT"},
			{"accountTypeStr", "TEXT"},
			{"groupIds", "TEXT"}
	};

	private static final String CREATE_CONTACT_V1_COLUMNS = "id INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, imagePath TEXT, "
			+ "lastName TEXT, nickName TEXT, organization TEXT, title TEXT, name TEXT";

	// version the database file had when it was opened: 0 = created now, -1 = already current
	private int openedFromVersion = -1;

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, AppConstant.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppDebugLog.println("In onCreate of DataBaseHelper : " + AppConstant.DB_VERSION);
		createContactTables(db);
		createOtherTables(db);
		openedFromVersion = 0;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppDebugLog.println("In onUpgrade of DataBaseHelper : " + oldVersion + " : " + newVersion);
		if (!isTableExists(db, TABLE_CONTACT)) {
			createContactTables(db);
		} else {
			addMissingContactColumns(db);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT_GROUP + " (" + groupColumns() + ")");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_FIELD + " (" + fieldColumns() + ")");
		}
		createOtherTables(db);
		openedFromVersion = oldVersion;
	}

	/**
	 * 0 when the database file was created by this open, the old version when it was upgraded,
	 * -1 when it was already at AppConstant.DB_VERSION (or is not open yet).
	 */
	public int getOpenedFromVersion() {
		return openedFromVersion;
	}

	/**
	 * Drops and creates the contact, contactGroup and groupField tables in the current layout.
	 */
	public void recreateContactTables(SQLiteDatabase db) {
		AppDebugLog.println("In recreateContactTables of DataBaseHelper");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT_GROUP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_FIELD);
		createContactTables(db);
	}

	private void createContactTables(SQLiteDatabase db) {
		StringBuilder contactSql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT + " (" + CREATE_CONTACT_V1_COLUMNS);
		for (String[] column : CONTACT_COLUMNS_AFTER_V1) {
			contactSql.append(", ").append(column[0]).append(' ').append(column[1]);
		}
		contactSql.append(')');
		db.execSQL(contactSql.toString());
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT_GROUP + " (" + groupColumns() + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_FIELD + " (" + fieldColumns() + ")");
	}

	private void createOtherTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTACT_ID
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, contactId INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VCF_FILE
				+ " (id INTEGER PRIMARY KEY, filePath TEXT, contactCount INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FAQ
				+ " (id INTEGER PRIMARY KEY, question TEXT, answer TEXT, language TEXT)");
	}

	private String groupColumns() {
		return "id INTEGER PRIMARY KEY AUTOINCREMENT, contactId INTEGER, groupType TEXT, groupName TEXT";
	}

	private String fieldColumns() {
		return "id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER, \"key\" TEXT, value TEXT, type INTEGER";
	}

	/**
	 * Appends the contact columns an older table lacks, keeping their positions: a table with n
	 * columns gets the columns from position n on.
	 */
	private void addMissingContactColumns(SQLiteDatabase db) {
		int columnCount = 0;
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE_CONTACT + ")", null);
		if (cursor != null) {
			columnCount = cursor.getCount();
			cursor.close();
		}
		AppDebugLog.println("Column count in addMissingContactColumns of DataBaseHelper : " + columnCount);
		for (int i = Math.max(0, columnCount - 8); i < CONTACT_COLUMNS_AFTER_V1.length; i++) {
			String[] column = CONTACT_COLUMNS_AFTER_V1[i];
			db.execSQL("ALTER TABLE " + TABLE_CONTACT + " ADD COLUMN " + column[0] + " " + column[1]);
		}
	}

	private boolean isTableExists(SQLiteDatabase db, String tableName) {
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
		boolean exists = false;
		if (cursor != null) {
			exists = cursor.getCount() > 0;
			cursor.close();
		}
		return exists;
	}
}
