package com.norrozo.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lps.norrozo.R;
import com.norrozo.custom.AddPhoneBookContact;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.custom.UpdatePhoneBookContact;
import com.norrozo.database.ContactIDSQLiteReader;
import com.norrozo.database.ContactSQLiteReader;
import com.norrozo.database.DataBaseHelper;
import com.norrozo.database.FAQSQLiteReader;
import com.norrozo.database.VCFFileSQLiteReader;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.network.ConnectionDetector;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared state of the app: preferences, the shared lists, the app's own database and the helpers
 * the screens and services call. One instance per process, built from the application context
 * handed over by CustomApplication.
 */
public class ApplicationData {

	private static final String PREFERENCES_NAME = "ContactMergerPreferences";

	// set once by CustomApplication, kept across setSharedInstance(null)
	private static Context appContext;
	private static ApplicationData sharedInstance;

	public boolean isAnyContactModified = false;
	public boolean isAnyContactMerged = false;
	public boolean isAnyContactDeleted = false;
	public String latestAppContent = null;
	public String appVersionContent = null;

	private Context context;
	private SharedPreferences sharedPreferences;
	private DataBaseHelper dataBaseHelper;
	private SQLiteDatabase database;

	// shared lists, never replaced
	private final ArrayList<Contact> contacts = new ArrayList<Contact>();
	private final ArrayList<Contact> tmpContacts = new ArrayList<Contact>();
	private final ArrayList<Contact> sharedArrayList = new ArrayList<Contact>();
	private final ArrayList<Object> tmpList = new ArrayList<Object>();
	private final ArrayList<Contact> mergedContacts = new ArrayList<Contact>();
	private final ArrayList<String> sortedNameKeyList = new ArrayList<String>();
	private final ArrayList<TabLayout.Tab> tabList = new ArrayList<TabLayout.Tab>();
	private final ArrayList<ContactAccount> contactAccounts = new ArrayList<ContactAccount>();
	private final ArrayList<ContactAccount> deviceAccounts = new ArrayList<ContactAccount>();
	private final ArrayList<ContactAccount> targetAccounts = new ArrayList<ContactAccount>();
	private final ArrayList<ContactId> contactIdList = new ArrayList<ContactId>();
	private final ArrayList<VCFFile> vcfFiles = new ArrayList<VCFFile>();
	private final ArrayList<FAQ> faqs = new ArrayList<FAQ>();

	// lists handed over by reference
	private ArrayList<Contact> importedContacts = new ArrayList<Contact>();
	private ArrayList<Contact> unUsedContacts = new ArrayList<Contact>();
	private ArrayList<Contact> missingFieldContacts = new ArrayList<Contact>();
	private HashMap<String, ArrayList<Contact>> hashMap = null;

	private ContactAccount curTargetAccount = null;
	private ContactAccount phoneContactAccount = null;
	private ConnectionDetector connectionDetector = null;
	private LatestApplication latestApplication = null;
	private AppConstant.HTTPResponseCode responseCode = null;
	private int deletedContactPosition = -1;

	// in-memory flags
	private boolean shouldReadContactUsage = true;
	private boolean shouldBackUpMsgShow = false;
	private boolean shouldSaveMergedContactsMsgShow = true;

	// next colour of the contact circle palette
	private int nextCircleColorIndex = 0;

	private boolean isProVersion = false;
	private ContactAccount allContactsAccount = null;

	// guards the database and the account lists
	private final Object dbLock = new Object();
	private final Object accountLock = new Object();

	private static final String KEY_CONTACT_ACCOUNT_IDS = "contactAccountIds";
	private static final String PHONE_ACCOUNT_DISPLAY_NAME = "Phone";
	private static final String PLAY_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * Circle colours, AppConstant.CONSECUTIVE_DIFF_COLORS of them, dark enough for white letters.
	 */
	private static final int[] CIRCLE_COLORS = {
			Color.rgb(0x1E, 0x88, 0xE5),
			Color.rgb(0x43, 0xA0, 0x47),
			Color.rgb(0xE5, 0x39, 0x35),
			Color.rgb(0x8E, 0x24, 0xAA),
			Color.rgb(0xF4, 0x51, 0x1E)
	};

	// progress sink for callers that pass no listener
	private static final ActivityInterface NO_PROGRESS = new ActivityInterface() {
		@Override
		public void updateList() {
		}

		@Override
		public void setProgressBar(int maxValue, int currentValue) {
		}
	};

	/**
	 * Called once from CustomApplication.onCreate with the application context.
	 */
	public static synchronized void initialize(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		sharedInstance = null;
		AppDebugLog.println("In initialize of ApplicationData");
	}

	public static synchronized ApplicationData getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new ApplicationData(appContext);
			sharedInstance.loadData();
		}
		return sharedInstance;
	}

	/**
	 * Replaces the instance; null makes the next getSharedInstance() build a new one from the same
	 * application context.
	 */
	public static synchronized void setSharedInstance(ApplicationData instance) {
		sharedInstance = instance;
	}

	private ApplicationData(Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		dataBaseHelper = new DataBaseHelper(context);
		isProVersion = sharedPreferences.getBoolean(AppConstant.KEY_PRO_VERSION, AppConstant.DEFAULT_PRO_VERSION);
	}

	/**
	 * Runs right after the instance is stored, since creating contacts or readers needs
	 * getSharedInstance(): applies the stored language, opens the database and loads the contact
	 * ids, VCF files and FAQs. Contacts themselves are loaded by readContactList.
	 */
	private void loadData() {
		AppDebugLog.println("In loadData of ApplicationData");
		try {
			changeAppLanguage(getAppLanguage());
		} catch (Exception e) {
			AppDebugLog.println("Exception in changeAppLanguage of loadData : " + e.getLocalizedMessage());
		}
		allContactsAccount = createContactAccountForAllContacts();
		contactAccounts.add(allContactsAccount);
		try {
			SQLiteDatabase db = getDatabase();
			synchronized (this) {
				contactIdList.clear();
				new ContactIDSQLiteReader().readRecords(db);
				vcfFiles.clear();
				new VCFFileSQLiteReader().readRecords(db);
				faqs.clear();
				new FAQSQLiteReader().readRecords(db);
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in loadData of ApplicationData : " + e.getLocalizedMessage());
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The one writable database of the app. On the first open the stored layout version is kept
	 * in step with the file: a new file is at DB_VERSION, an upgraded file keeps its old version
	 * until updateDB carries its contacts over.
	 */
	private SQLiteDatabase getDatabase() {
		synchronized (dbLock) {
			return openDatabase();
		}
	}

	private SQLiteDatabase openDatabase() {
		if (database == null || !database.isOpen()) {
			database = dataBaseHelper.getWritableDatabase();
			int openedFromVersion = dataBaseHelper.getOpenedFromVersion();
			AppDebugLog.println("In getDatabase of ApplicationData : " + openedFromVersion);
			if (openedFromVersion == 0) {
				setSQLiteDBVersion(AppConstant.DB_VERSION);
			} else if (openedFromVersion > 0) {
				setSQLiteDBVersion(openedFromVersion);
			} else if (!sharedPreferences.contains(AppConstant.sqliteDBVersion)) {
				setSQLiteDBVersion(AppConstant.DB_VERSION);
			}
		}
		return database;
	}

	private int getSQLiteDBVersion() {
		return sharedPreferences.getInt(AppConstant.sqliteDBVersion, AppConstant.defaultSQLiteDBVersion);
	}

	private void setSQLiteDBVersion(int version) {
		sharedPreferences.edit().putInt(AppConstant.sqliteDBVersion, version).commit();
	}

	// ---- preferences and flags ----

	public boolean isProVersion() {
		return isProVersion;
	}

	public void setProVersion(boolean isProVersion) {
		this.isProVersion = isProVersion;
		sharedPreferences.edit().putBoolean(AppConstant.KEY_PRO_VERSION, isProVersion).commit();
	}

	public int getNoOfTimesAppOpened() {
		return sharedPreferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED);
	}

	public void setNoOfTimesAppOpened(int noOfTimesAppOpened) {
		sharedPreferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, noOfTimesAppOpened).commit();
	}

	public int getNoOfTimesAppOpenedLatestApp() {
		return sharedPreferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP);
	}

	public void setNoOfTimesAppOpenedLatestApp(int noOfTimesAppOpened) {
		sharedPreferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, noOfTimesAppOpened).commit();
	}

	public String getLatestAppContent() {
		return sharedPreferences.getString(AppConstant.KEY_LATEST_APP_CONTENT, AppConstant.DEFAULT_LATEST_APP_CONTENT);
	}

	public void setLatestAppContent(String latestAppContent) {
		sharedPreferences.edit().putString(AppConstant.KEY_LATEST_APP_CONTENT, latestAppContent).commit();
	}

	public String getAppVersionContent() {
		return sharedPreferences.getString(AppConstant.KEY_APP_VERSION_CONTENT, AppConstant.NULL_STRING);
	}

	public void setAppVersionContent(String appVersionContent) {
		sharedPreferences.edit().putString(AppConstant.KEY_APP_VERSION_CONTENT, appVersionContent).commit();
	}

	public String getAppLanguage() {
		return sharedPreferences.getString(AppConstant.KEY_APP_LANG, AppConstant.ENGLISH_LANGUAGE_CODE);
	}

	public void setAppLanguage(String appLanguage) {
		sharedPreferences.edit().putString(AppConstant.KEY_APP_LANG, appLanguage).commit();
	}

	public int getFAQVersion() {
		return sharedPreferences.getInt(AppConstant.KEY_FAQ_VERSION, AppConstant.DEFAULT_FAQ_VERSION);
	}

	public void setFAQVersion(int faqVersion) {
		sharedPreferences.edit().putInt(AppConstant.KEY_FAQ_VERSION, faqVersion).commit();
	}

	public boolean isExportTabNew() {
		return sharedPreferences.getBoolean(AppConstant.KEY_IS_EXPORT_TAB_NEW, AppConstant.DEFAULT_IS_EXPORT_TAB_NEW);
	}

	public void setIsExportTabNew(boolean isExportTabNew) {
		sharedPreferences.edit().putBoolean(AppConstant.KEY_IS_EXPORT_TAB_NEW, isExportTabNew).commit();
	}

	public boolean isDeleteTabNew() {
		return sharedPreferences.getBoolean(AppConstant.KEY_IS_DELETE_TAB_NEW, AppConstant.DEFAULT_IS_DELETE_TAB_NEW);
	}

	public void setIsDeleteTabNew(boolean isDeleteTabNew) {
		sharedPreferences.edit().putBoolean(AppConstant.KEY_IS_DELETE_TAB_NEW, isDeleteTabNew).commit();
	}

	public void setShouldShowProPurchaseDialog(boolean shouldShow) {
		sharedPreferences.edit().putBoolean(AppConstant.KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG, shouldShow).commit();
	}

	/**
	 * Account ids joined with "~", e.g. "0~3~7"; never null.
	 */
	public String getManageScreenAccountFilter() {
		return sharedPreferences.getString(AppConstant.KEY_MANAGE_SCREEN_ACCOUNT_FILTER, AppConstant.DEFAULT_ACCOUNT_FILTER);
	}

	public void setManageScreenAccountFilter(String filter) {
		sharedPreferences.edit().putString(AppConstant.KEY_MANAGE_SCREEN_ACCOUNT_FILTER, filter == null ? AppConstant.DEFAULT_ACCOUNT_FILTER : filter).commit();
	}

	public String getRemoveScreenAccountFilter() {
		return sharedPreferences.getString(AppConstant.KEY_REMOVE_SCREEN_ACCOUNT_FILTER, AppConstant.DEFAULT_ACCOUNT_FILTER);
	}

	public void setRemoveScreenAccountFilter(String filter) {
		sharedPreferences.edit().putString(AppConstant.KEY_REMOVE_SCREEN_ACCOUNT_FILTER, filter == null ? AppConstant.DEFAULT_ACCOUNT_FILTER : filter).commit();
	}

	/**
	 * True when one of the ids in a "~"-joined account filter is the All account's; an id such as
	 * 10 is not.
	 */
	public boolean isAllAccountsFilter(String filter) {
		return Arrays.asList(filter.split("~")).contains(Integer.toString(AppConstant.ALL_CONTACTS_ACCOUNT_ID));
	}

	/**
	 * True until the accounts of the stored contacts have been read once from the phone book.
	 */
	public boolean shouldReloadContacts() {
		return sharedPreferences.getBoolean(AppConstant.KEY_SHOULD_READ_CONTACT_ACCOUNTS, AppConstant.DEFAULT_SHOULD_READ_CONTACT_ACCOUNTS);
	}

	public void setReloadContacts(boolean shouldReload) {
		sharedPreferences.edit().putBoolean(AppConstant.KEY_SHOULD_READ_CONTACT_ACCOUNTS, shouldReload).commit();
	}

	public boolean shouldReadContactUsage() {
		return shouldReadContactUsage;
	}

	public void setShouldReadContactUsage(boolean shouldReadContactUsage) {
		this.shouldReadContactUsage = shouldReadContactUsage;
	}

	public boolean isShouldBackUpMsgShow() {
		return shouldBackUpMsgShow;
	}

	public void setShouldBackUpMsgShow(boolean shouldBackUpMsgShow) {
		this.shouldBackUpMsgShow = shouldBackUpMsgShow;
	}

	public boolean isShouldSaveMergedContactsMsgShow() {
		return shouldSaveMergedContactsMsgShow;
	}

	public void setShouldSaveMergedContactsMsgShow(boolean shouldShow) {
		this.shouldSaveMergedContactsMsgShow = shouldShow;
	}

	// ---- shared lists and hand-offs ----

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	public ArrayList<Contact> getTmpContacts() {
		return tmpContacts;
	}

	public ArrayList<Contact> getSharedArrayList() {
		return sharedArrayList;
	}

	/**
	 * [target ContactAccount or null, Contact...] handed to ImportContactsService.
	 */
	public ArrayList<Object> getTmpList() {
		return tmpList;
	}

	public ArrayList<Contact> getImportedContacts() {
		return importedContacts;
	}

	public void setImportedContacts(ArrayList<Contact> importedContacts) {
		this.importedContacts = importedContacts != null ? importedContacts : new ArrayList<Contact>();
	}

	public ArrayList<Contact> getUnUsedContacts() {
		return unUsedContacts;
	}

	public void setUnUsedContacts(ArrayList<Contact> unUsedContacts) {
		this.unUsedContacts = unUsedContacts != null ? unUsedContacts : new ArrayList<Contact>();
	}

	public ArrayList<Contact> getMissingFieldContacts() {
		return missingFieldContacts;
	}

	public void setMissingFieldContacts(ArrayList<Contact> missingFieldContacts) {
		this.missingFieldContacts = missingFieldContacts != null ? missingFieldContacts : new ArrayList<Contact>();
	}

	public HashMap<String, ArrayList<Contact>> getHashMap() {
		return hashMap;
	}

	/**
	 * Keeps the map and refills getSortedNameKeyList() with "<name>&&<key>" entries, sorted by the
	 * name of each group's first contact (or the key when it has none).
	 */
	public void setHashMap(Map<String, ArrayList<Contact>> map) {
		if (map == null) {
			hashMap = null;
		} else if (map instanceof HashMap) {
			hashMap = (HashMap<String, ArrayList<Contact>>) map;
		} else {
			hashMap = new HashMap<String, ArrayList<Contact>>(map);
		}

		ArrayList<String> keys = new ArrayList<String>();
		if (hashMap != null) {
			for (Map.Entry<String, ArrayList<Contact>> entry : hashMap.entrySet()) {
				String sortText = null;
				ArrayList<Contact> groupContacts = entry.getValue();
				if (groupContacts != null && groupContacts.size() > 0) {
					sortText = groupContacts.get(0).getName();
				}
				if (sortText == null || sortText.trim().length() <= 0) {
					sortText = entry.getKey();
				}
				keys.add(sortText.replace("&&", "&") + "&&" + entry.getKey());
			}
		}
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		sortedNameKeyList.clear();
		sortedNameKeyList.addAll(keys);
		AppDebugLog.println("In setHashMap of ApplicationData : " + sortedNameKeyList.size());
	}

	public ArrayList<String> getSortedNameKeyList() {
		return sortedNameKeyList;
	}

	/**
	 * The contacts of getContacts() that have merged sources not yet saved; refilled in place on
	 * every call.
	 */
	public ArrayList<Contact> getMergedContacts() {
		synchronized (mergedContacts) {
			ArrayList<Contact> merged = new ArrayList<Contact>();
			for (Contact contact : new ArrayList<Contact>(contacts)) {
				if (contact != null && contact.getDuplicateContacts().size() > 0) {
					merged.add(contact);
				}
			}
			mergedContacts.clear();
			mergedContacts.addAll(merged);
		}
		return mergedContacts;
	}

	public ArrayList<TabLayout.Tab> getTabList() {
		return tabList;
	}

	public int getDeletedContactPosition() {
		return deletedContactPosition;
	}

	public void setDeletedContactPosition(int deletedContactPosition) {
		this.deletedContactPosition = deletedContactPosition;
	}

	public AppConstant.HTTPResponseCode getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(AppConstant.HTTPResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	public LatestApplication getLatestApplication() {
		return latestApplication;
	}

	/**
	 * Takes the packed "<imgUrl>~<package>~<type>" content.
	 */
	public void setLatestApplication(String content) {
		if (content == null || content.length() <= 0) {
			latestApplication = null;
			return;
		}
		String[] parts = content.split("~");
		LatestApplication application = new LatestApplication();
		application.setAppImgUrl(parts.length > 0 ? parts[0] : "");
		application.setAppPakageName(parts.length > 1 ? parts[1] : "");
		int type = AppConstant.DEVICE_ALL;
		if (parts.length > 2) {
			try {
				type = Integer.parseInt(parts[2].trim());
			} catch (NumberFormatException e) {
				AppDebugLog.println("Exception in setLatestApplication : " + e.getLocalizedMessage());
			}
		}
		application.setType(type);
		latestApplication = application;
	}

	// ---- contact rules ----

	/**
	 * The contact with this app id, from getContacts() or among their merged sources; null if none.
	 */
	public Contact getContactForId(int id) {
		for (Contact contact : new ArrayList<Contact>(contacts)) {
			if (contact.getId() == id) {
				return contact;
			}
		}
		for (Contact contact : new ArrayList<Contact>(contacts)) {
			for (Contact duplicate : contact.getDuplicateContacts()) {
				if (duplicate.getId() == id) {
					return duplicate;
				}
			}
		}
		return null;
	}

	/**
	 * The first phone number, else the first email, else the first value of any other group
	 * (accounts aside), else "".
	 */
	public String getFirstFieldValueOfContact(Contact contact) {
		if (contact == null) {
			return AppConstant.NULL_STRING;
		}
		String value = getFirstValueOfGroup(contact, AppConstant.CONTACT_GROUP_PHONE);
		if (value.length() <= 0) {
			value = getFirstValueOfGroup(contact, AppConstant.CONTACT_GROUP_EMAIL);
		}
		if (value.length() <= 0) {
			for (Group group : contact.getGroupList()) {
				if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT)
						|| group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_GROUP_MEMBERSHIP)) {
					continue;
				}
				for (Field field : group.getFields()) {
					if (field.getFieldValue() != null && field.getFieldValue().trim().length() > 0) {
						return field.getFieldValue();
					}
				}
			}
		}
		return value;
	}

	private String getFirstValueOfGroup(Contact contact, String groupName) {
		for (Group group : contact.getGroupList()) {
			if (group.getGroupName().equalsIgnoreCase(groupName)) {
				for (Field field : group.getFields()) {
					if (field.getFieldValue() != null && field.getFieldValue().trim().length() > 0) {
						return field.getFieldValue();
					}
				}
			}
		}
		return AppConstant.NULL_STRING;
	}

	public Group getGroupByName(Contact contact, String groupName) {
		if (contact == null || groupName == null) {
			return null;
		}
		for (Group group : contact.getGroupList()) {
			if (group.getGroupName().equalsIgnoreCase(groupName)) {
				return group;
			}
		}
		return null;
	}

	public void setContactGroupIndexes(Contact contact) {
		if (contact == null) {
			return;
		}
		for (Group group : contact.getGroupList()) {
			String name = group.getGroupName();
			if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT)) {
				group.setIndex(AppConstant.INDEX_CONTACT_GROUP_ACCOUNT);
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_PHONE)) {
				group.setIndex(AppConstant.INDEX_CONTACT_GROUP_PHONE);
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_EMAIL)) {
				group.setIndex(AppConstant.INDEX_CONTACT_GROUP_EMAIL);
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_WEBSITE)) {
				group.setIndex(AppConstant.INDEX_CONTACT_GROUP_WEBSITE);
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_IM)) {
				group.setIndex(AppConstant.INDEX_CONTACT_GROUP_IM);
			} else if (name.equalsIgnoreCase(AppConstant.CONTACT_GROUP_ADDRESS)) {
				group.setIndex(AppConstant.INDEX_CONTACT_GROUP_ADDRESS);
			} else {
				group.setIndex(AppConstant.INDEX_CONTACT_GROUP_OTHER);
			}
		}
	}

	/**
	 * Builds one new contact (not stored) from several, in list order: the first non-empty name
	 * fields, every group with its values without repeats (phone numbers compared by their
	 * digits), every account once, the phone book groups once, the highest usage and the latest
	 * use. Its image is a copy of the first contact image, so renaming it leaves the sources'
	 * photos in place.
	 */
	public Contact getMergedContact(ArrayList<Contact> contactList) {
		if (contactList == null || contactList.size() <= 0) {
			return null;
		}
		AppDebugLog.println("In getMergedContact of ApplicationData : " + contactList.size());

		Contact mergedContact = new Contact();
		LinkedHashSet<String> phoneBookGroupIds = new LinkedHashSet<String>();
		String imagePath = AppConstant.NULL_STRING;
		Date lastUsedDate = null;
		int noOfTimesUsed = 0;

		for (Contact contact : contactList) {
			if (contact == null) {
				continue;
			}
			if (mergedContact.getName().length() <= 0 && notEmpty(contact.getName())) {
				mergedContact.setName(contact.getName());
			}
			if (mergedContact.getFirstName().length() <= 0 && notEmpty(contact.getFirstName())) {
				mergedContact.setFirstName(contact.getFirstName());
			}
			if (mergedContact.getLastName().length() <= 0 && notEmpty(contact.getLastName())) {
				mergedContact.setLastName(contact.getLastName());
			}
			if (mergedContact.getNickName().length() <= 0 && notEmpty(contact.getNickName())) {
				mergedContact.setNickName(contact.getNickName());
			}
			if (mergedContact.getOrganization().length() <= 0 && notEmpty(contact.getOrganization())) {
				mergedContact.setOrganization(contact.getOrganization());
			}
			if (mergedContact.getTitle().length() <= 0 && notEmpty(contact.getTitle())) {
				mergedContact.setTitle(contact.getTitle());
			}
			if (!notEmpty(mergedContact.getNote()) && notEmpty(contact.getNote())) {
				mergedContact.setNote(contact.getNote());
			}
			if (imagePath.length() <= 0 && notEmpty(contact.getImage()) && new File(contact.getImage()).exists()) {
				imagePath = contact.getImage();
			}

			for (Group group : contact.getGroupList()) {
				mergeGroupInto(mergedContact, group);
			}

			// the phone account stands for "no account" and is not stored beside others
			for (ContactAccount account : contact.getContactAccounts()) {
				if (account != phoneContactAccount && !mergedContact.getContactAccounts().contains(account)) {
					mergedContact.getContactAccounts().add(account);
				}
			}

			String groupIds = contact.getPhoneBookGroupId();
			if (groupIds != null) {
				for (String groupId : groupIds.split(AppConstant.SEPERATOR1)) {
					groupId = groupId.trim();
					if (groupId.length() > 0 && !groupId.equals(String.valueOf(AppConstant.EXTRA_PHONEBOOK_GROUP_ID))) {
						phoneBookGroupIds.add(groupId);
					}
				}
			}

			if (contact.getNoOfTimesUsed() > noOfTimesUsed) {
				noOfTimesUsed = contact.getNoOfTimesUsed();
			}
			Date usedDate = getDateFromdateString(AppConstant.dateTimeFormat, contact.getLastUsedDateTimeStr());
			if (usedDate != null && (lastUsedDate == null || usedDate.after(lastUsedDate))) {
				lastUsedDate = usedDate;
				mergedContact.setLastUsedDateTimeStr(contact.getLastUsedDateTimeStr());
			}
		}

		StringBuilder groupIdStr = new StringBuilder();
		for (String groupId : phoneBookGroupIds) {
			if (groupIdStr.length() > 0) {
				groupIdStr.append(AppConstant.SEPERATOR1);
			}
			groupIdStr.append(groupId);
		}
		mergedContact.setPhoneBookGroupId(groupIdStr.length() > 0 ? groupIdStr.toString()
				: String.valueOf(AppConstant.EXTRA_PHONEBOOK_GROUP_ID));

		if (mergedContact.getContactAccounts().isEmpty()) {
			mergedContact.getContactAccounts().add(getPhoneContactAccount());
		}
		mergedContact.setNoOfTimesUsed(noOfTimesUsed);
		mergedContact.setContactImgCircleColor(contactList.get(0).getContactImgCircleColor());
		mergedContact.setImage(copyContactImage(imagePath, "merged_" + System.currentTimeMillis()));
		mergedContact.setShouldAddToPhoneBook(true);
		mergedContact.setMerged(false);
		mergedContact.setContactRowId(AppConstant.NULL_STRING);
		mergedContact.setLookupKey(AppConstant.NULL_STRING);
		setContactGroupIndexes(mergedContact);
		mergedContact.setFirstFieldValue(getFirstFieldValueOfContact(mergedContact));

		return mergedContact;
	}

	private boolean notEmpty(String value) {
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Adds copies of the group's fields to the merged contact's group of the same name and type,
	 * skipping values it already has.
	 */
	private void mergeGroupInto(Contact mergedContact, Group group) {
		Group target = null;
		for (Group mergedGroup : mergedContact.getGroupList()) {
			if (mergedGroup.getGroupName().equalsIgnoreCase(group.getGroupName())
					&& mergedGroup.getGroupType().equalsIgnoreCase(group.getGroupType())) {
				target = mergedGroup;
				break;
			}
		}
		if (target == null) {
			target = new Group();
			target.setGroupName(group.getGroupName());
			target.setGroupType(group.getGroupType());
			target.setIndex(group.getIndex());
			mergedContact.getGroupList().add(target);
		}
		boolean isPhone = group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_PHONE);
		boolean isAccount = group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT);
		for (Field field : group.getFields()) {
			boolean isRepeated = false;
			for (Field mergedField : target.getFields()) {
				if (isAccount) {
					isRepeated = safe(mergedField.getFieldValue()).equals(safe(field.getFieldValue()))
							&& safe(mergedField.getFieldLabel()).equals(safe(field.getFieldLabel()));
				} else if (isPhone) {
					isRepeated = isSamePhone(mergedField.getFieldValue(), field.getFieldValue());
				} else {
					isRepeated = safe(mergedField.getFieldValue()).trim().equalsIgnoreCase(safe(field.getFieldValue()).trim());
				}
				if (isRepeated) {
					break;
				}
			}
			if (!isRepeated) {
				Field newField = new Field();
				newField.setFieldLabel(field.getFieldLabel());
				newField.setFieldValue(field.getFieldValue());
				newField.setFieldType(field.getFieldType());
				target.getFields().add(newField);
			}
		}
	}

	private String safe(String value) {
		return value == null ? AppConstant.NULL_STRING : value;
	}

	/**
	 * Same digits, or (with at least MIN_DIGITS_PHONE_NUMBER digits) one number's digits inside
	 * the other's, e.g. 5551234 and +1 555-1234.
	 */
	private boolean isSamePhone(String phone1, String phone2) {
		String digits1 = getPhoneWithoutSpecialChar(phone1);
		String digits2 = getPhoneWithoutSpecialChar(phone2);
		if (digits1.length() <= 0 || digits2.length() <= 0) {
			return safe(phone1).trim().equalsIgnoreCase(safe(phone2).trim());
		}
		if (digits1.equals(digits2)) {
			return true;
		}
		String shorter = digits1.length() < digits2.length() ? digits1 : digits2;
		String longer = digits1.length() < digits2.length() ? digits2 : digits1;
		return shorter.length() >= AppConstant.MIN_DIGITS_PHONE_NUMBER && longer.endsWith(shorter);
	}

	/**
	 * Refills each contact's phone number list from its Phone group: each value and, when it
	 * differs, its digits only.
	 */
	public void setContactPhoneNumberList() {
		for (Contact contact : new ArrayList<Contact>(contacts)) {
			ArrayList<String> phoneNumbers = contact.getPhoneNumbers();
			phoneNumbers.clear();
			for (Group group : contact.getGroupList()) {
				if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_PHONE)) {
					for (Field field : group.getFields()) {
						String value = field.getFieldValue();
						if (value == null || value.length() <= 0) {
							continue;
						}
						phoneNumbers.add(value);
						String digits = getPhoneWithoutSpecialChar(value);
						if (digits.length() > 0 && !digits.equals(value)) {
							phoneNumbers.add(digits);
						}
					}
				}
			}
		}
	}

	/**
	 * Digits only, e.g. "+1 (555) 123-4567" gives "15551234567"; null gives "".
	 */
	public static String getPhoneWithoutSpecialChar(String phone) {
		if (phone == null) {
			return AppConstant.NULL_STRING;
		}
		return phone.replaceAll("[^0-9]", "");
	}

	/**
	 * Gives the contact the next colour of the circle palette, so neighbours differ.
	 */
	public void setContactImgCircleColor(Contact contact) {
		if (contact == null) {
			return;
		}
		synchronized (CIRCLE_COLORS) {
			contact.setContactImgCircleColor(CIRCLE_COLORS[nextCircleColorIndex % CIRCLE_COLORS.length]);
			nextCircleColorIndex = (nextCircleColorIndex + 1) % CIRCLE_COLORS.length;
		}
	}

	/**
	 * Colours every contact (and the merged sources under it) by its position in the list.
	 */
	public void setContactImgCircleColors() {
		ArrayList<Contact> list = new ArrayList<Contact>(contacts);
		for (int i = 0; i < list.size(); i++) {
			Contact contact = list.get(i);
			contact.setContactImgCircleColor(CIRCLE_COLORS[i % CIRCLE_COLORS.length]);
			ArrayList<Contact> duplicates = contact.getDuplicateContacts();
			for (int j = 0; j < duplicates.size(); j++) {
				duplicates.get(j).setContactImgCircleColor(CIRCLE_COLORS[(i + j + 1) % CIRCLE_COLORS.length]);
			}
		}
	}

	// ---- accounts ----

	/**
	 * All accounts found on the contacts; index 0 is always the All account (id 0).
	 */
	public ArrayList<ContactAccount> getContactAccounts() {
		return contactAccounts;
	}

	/**
	 * Rebuilds getContactAccounts() in place from getContacts(): the All account first (holding
	 * every contact), then each account found on a contact, in order of appearance, with its
	 * contacts. Contacts without an account belong to the phone account. Every account gets its
	 * stable id and its display details.
	 */
	public void setContactAccounts() {
		synchronized (accountLock) {
			ContactAccount allAccount = null;
			for (ContactAccount account : contactAccounts) {
				if (account.getId() == AppConstant.ALL_CONTACTS_ACCOUNT_ID) {
					allAccount = account;
					break;
				}
			}
			if (allAccount == null) {
				allAccount = allContactsAccount != null ? allContactsAccount : createContactAccountForAllContacts();
			}
			allContactsAccount = allAccount;

			ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>();
			accounts.add(allAccount);
			allAccount.getContacts().clear();

			for (Contact contact : new ArrayList<Contact>(contacts)) {
				allAccount.getContacts().add(contact);
				// the account filters ask the contact's own list, so the phone account goes in it
				if (contact.getContactAccounts().isEmpty()) {
					contact.getContactAccounts().add(getPhoneContactAccount());
				}
				for (ContactAccount account : new ArrayList<ContactAccount>(contact.getContactAccounts())) {
					if (account == null || account.getId() == AppConstant.ALL_CONTACTS_ACCOUNT_ID) {
						continue;
					}
					if (!accounts.contains(account)) {
						accounts.add(account);
						account.getContacts().clear();
						if (account.getId() <= 0) {
							account.setId(getStableAccountId(account));
						}
					}
					if (!account.getContacts().contains(contact)) {
						account.getContacts().add(contact);
					}
				}
			}

			contactAccounts.clear();
			contactAccounts.addAll(accounts);
			AppDebugLog.println("In setContactAccounts of ApplicationData : " + contactAccounts.size());
		}
	}

	/**
	 * Id 0 is the All account and 9999 the phone account; null when no account has the id.
	 */
	public ContactAccount getContactAccountById(int id) {
		synchronized (accountLock) {
			for (ContactAccount account : contactAccounts) {
				if (account.getId() == id) {
					return account;
				}
			}
			if (id == AppConstant.ALL_CONTACTS_ACCOUNT_ID) {
				if (allContactsAccount == null) {
					allContactsAccount = createContactAccountForAllContacts();
				}
				if (contactAccounts.isEmpty()) {
					contactAccounts.add(allContactsAccount);
				}
				return allContactsAccount;
			}
			if (id == AppConstant.PHONE_CONTACTS_ACCOUNT_ID) {
				return getPhoneContactAccount();
			}
			for (ContactAccount account : targetAccounts) {
				if (account.getId() == id) {
					return account;
				}
			}
			for (ContactAccount account : deviceAccounts) {
				if (account.getId() == id) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * The known instance of the account with this name and type; null when unknown. Empty name
	 * and type (a contact stored on the device only) give null, as the details screen expects;
	 * getOrCreateContactAccount maps them to the phone account.
	 */
	public ContactAccount getContactAccountByAccountNameType(String accountName, String accountType) {
		String name = accountName == null ? AppConstant.NULL_STRING : accountName;
		String type = accountType == null ? AppConstant.NULL_STRING : accountType;
		if (name.length() <= 0 && type.length() <= 0) {
			return null;
		}
		synchronized (accountLock) {
			ContactAccount account = findAccount(contactAccounts, name, type);
			if (account != null) {
				return account;
			}
			account = findAccount(deviceAccounts, name, type);
			if (account != null) {
				return account;
			}
			return findAccount(targetAccounts, name, type);
		}
	}

	private ContactAccount findAccount(ArrayList<ContactAccount> accounts, String name, String type) {
		for (ContactAccount account : accounts) {
			if (account.getId() == AppConstant.ALL_CONTACTS_ACCOUNT_ID) {
				continue;
			}
			if (account.getAccountName().equals(name) && account.getAccountType().equals(type)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * The known instance for this name and type, or a new one with its id and details; a new
	 * account with a name and a type is also added to getContactAccounts(). Empty (or null) name
	 * and type give the phone account.
	 */
	public ContactAccount getOrCreateContactAccount(String accountName, String accountType) {
		return getOrCreateContactAccount(accountName, accountType, true);
	}

	private ContactAccount getOrCreateContactAccount(String accountName, String accountType, boolean addToList) {
		synchronized (accountLock) {
			if ((accountName == null || accountName.length() <= 0) && (accountType == null || accountType.length() <= 0)) {
				return getPhoneContactAccount();
			}
			ContactAccount account = getContactAccountByAccountNameType(accountName, accountType);
			if (account == null) {
				account = new ContactAccount();
				account.setAccountName(accountName);
				account.setAccountType(accountType);
				account.setAccountDisplayName(accountName);
				setContactAccountDetails(account);
				if (account.getAccountIcon() == null) {
					account.setAccountIcon(ContextCompat.getDrawable(context, R.drawable.group_icon));
				}
				account.setId(getStableAccountId(account));
				if (addToList && account.getAccountName().length() > 0 && account.getAccountType().length() > 0) {
					if (contactAccounts.isEmpty()) {
						contactAccounts.add(getContactAccountById(AppConstant.ALL_CONTACTS_ACCOUNT_ID));
					}
					contactAccounts.add(account);
				}
			}
			return account;
		}
	}

	/**
	 * Rebuilds the contact's "Account" group from its accounts: one field per account with
	 * label = account type and value = account name (empty strings for the phone account).
	 */
	public void setAccountGroupOfContact(Contact contact) {
		if (contact == null) {
			return;
		}
		Iterator<Group> iterator = contact.getGroupList().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT)) {
				iterator.remove();
			}
		}
		Group group = new Group();
		group.setGroupName(AppConstant.CONTACT_GROUP_ACCOUNT);
		group.setGroupType(AppConstant.CONTACT_GROUP_ACCOUNT);
		group.setIndex(AppConstant.INDEX_CONTACT_GROUP_ACCOUNT);
		if (contact.getContactAccounts().isEmpty()) {
			Field field = new Field();
			field.setFieldLabel(AppConstant.NULL_STRING);
			field.setFieldValue(AppConstant.NULL_STRING);
			group.getFields().add(field);
		}
		for (ContactAccount account : contact.getContactAccounts()) {
			Field field = new Field();
			field.setFieldLabel(account.getAccountType());
			field.setFieldValue(account.getAccountName());
			group.getFields().add(field);
		}
		contact.getGroupList().add(group);
	}

	/**
	 * Id kept in the preferences per account type and name, so it stays the same across starts.
	 * New ids count up from 1 and skip the phone account's 9999.
	 */
	private int getStableAccountId(ContactAccount account) {
		if (account == phoneContactAccount) {
			return AppConstant.PHONE_CONTACTS_ACCOUNT_ID;
		}
		synchronized (accountLock) {
			String key = account.getAccountType() + "\n" + account.getAccountName();
			try {
				JSONObject ids = new JSONObject(sharedPreferences.getString(KEY_CONTACT_ACCOUNT_IDS, "{}"));
				if (ids.has(key)) {
					return ids.getInt(key);
				}
				int maxId = 0;
				Iterator<String> keys = ids.keys();
				while (keys.hasNext()) {
					maxId = Math.max(maxId, ids.getInt(keys.next()));
				}
				int id = maxId + 1;
				while (id == AppConstant.PHONE_CONTACTS_ACCOUNT_ID) {
					id++;
				}
				ids.put(key, id);
				sharedPreferences.edit().putString(KEY_CONTACT_ACCOUNT_IDS, ids.toString()).commit();
				AppDebugLog.println("New account id in getStableAccountId : " + id + " : " + account.getAccountName());
				return id;
			} catch (Exception e) {
				AppDebugLog.println("Exception in getStableAccountId : " + e.getLocalizedMessage());
				return -1;
			}
		}
	}

	/**
	 * Fills the display name and icon from the account type: the phone and SIM accounts get their
	 * own names, other types the label and icon of their authenticator. The display name is the
	 * account name when there is one, so two accounts of one type stay apart. The icon stays null
	 * when unknown.
	 */
	public void setContactAccountDetails(ContactAccount account) {
		if (account == null) {
			return;
		}
		if (account.getId() == AppConstant.ALL_CONTACTS_ACCOUNT_ID) {
			account.setAccountDisplayName(context.getString(R.string.lbl_all));
			if (account.getAccountIcon() == null) {
				account.setAccountIcon(ContextCompat.getDrawable(context, R.drawable.group_icon));
			}
			return;
		}
		String type = account.getAccountType();
		String name = account.getAccountName();
		if (type.length() <= 0 || type.equals(AppConstant.ACCOUNT_TYPE_PHONE)) {
			account.setAccountDisplayName(PHONE_ACCOUNT_DISPLAY_NAME);
			if (account.getAccountIcon() == null) {
				account.setAccountIcon(ContextCompat.getDrawable(context, android.R.drawable.sym_action_call));
			}
			return;
		}
		if (type.equals(AppConstant.ACCOUNT_TYPE_SIM1)) {
			account.setAccountDisplayName(AppConstant.ACCOUNT_NAME_SIM1);
			return;
		}
		if (type.equals(AppConstant.ACCOUNT_TYPE_SIM2)) {
			account.setAccountDisplayName(AppConstant.ACCOUNT_NAME_SIM2);
			return;
		}

		String label = null;
		try {
			AuthenticatorDescription[] descriptions = AccountManager.get(context).getAuthenticatorTypes();
			PackageManager packageManager = context.getPackageManager();
			if (descriptions != null) {
				for (AuthenticatorDescription description : descriptions) {
					if (type.equals(description.type)) {
						if (description.labelId != 0) {
							CharSequence text = packageManager.getText(description.packageName, description.labelId, null);
							if (text != null) {
								label = text.toString();
							}
						}
						if (description.iconId != 0 && account.getAccountIcon() == null) {
							Drawable icon = packageManager.getDrawable(description.packageName, description.iconId, null);
							account.setAccountIcon(icon);
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in setContactAccountDetails : " + e.getLocalizedMessage());
		}
		if (name.length() > 0) {
			account.setAccountDisplayName(name);
		} else if (label != null) {
			account.setAccountDisplayName(label);
		} else {
			account.setAccountDisplayName(type);
		}
	}

	/**
	 * A new All account: id 0, named by R.string.lbl_all, holding every contact.
	 */
	public ContactAccount createContactAccountForAllContacts() {
		ContactAccount account = new ContactAccount();
		account.setId(AppConstant.ALL_CONTACTS_ACCOUNT_ID);
		account.setAccountName(context.getString(R.string.lbl_all));
		account.setAccountType(AppConstant.NULL_STRING);
		account.setAccountDisplayName(context.getString(R.string.lbl_all));
		account.setAccountIcon(ContextCompat.getDrawable(context, R.drawable.group_icon));
		account.getContacts().addAll(contacts);
		allContactsAccount = account;
		return account;
	}

	/**
	 * The account of contacts stored on the device only: empty name and type, id 9999.
	 */
	public ContactAccount getPhoneContactAccount() {
		synchronized (accountLock) {
			if (phoneContactAccount == null) {
				ContactAccount account = new ContactAccount();
				account.setId(AppConstant.PHONE_CONTACTS_ACCOUNT_ID);
				account.setAccountName(AppConstant.NULL_STRING);
				account.setAccountType(AppConstant.NULL_STRING);
				setContactAccountDetails(account);
				phoneContactAccount = account;
			}
			return phoneContactAccount;
		}
	}

	/**
	 * The accounts contacts can be written to: the device's accounts that have a contacts sync
	 * adapter supporting uploads (all device accounts when no adapter is known), then the phone
	 * account. Known instances are reused.
	 */
	public ArrayList<ContactAccount> getDeviceAccounts() {
		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>();
		try {
			ArrayList<String> writableTypes = new ArrayList<String>();
			SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
			if (syncAdapterTypes != null) {
				for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
					if (ContactsContract.AUTHORITY.equals(syncAdapterType.authority) && syncAdapterType.supportsUploading()) {
						writableTypes.add(syncAdapterType.accountType);
					}
				}
			}
			Account[] deviceAccountList = AccountManager.get(context).getAccounts();
			if (deviceAccountList != null) {
				for (Account account : deviceAccountList) {
					if (writableTypes.isEmpty() || writableTypes.contains(account.type)) {
						ContactAccount contactAccount = getOrCreateContactAccount(account.name, account.type, false);
						if (!accounts.contains(contactAccount)) {
							accounts.add(contactAccount);
						}
					}
				}
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in getDeviceAccounts : " + e.getLocalizedMessage());
		}
		ContactAccount phoneAccount = getPhoneContactAccount();
		if (!accounts.contains(phoneAccount)) {
			accounts.add(phoneAccount);
		}
		synchronized (accountLock) {
			deviceAccounts.clear();
			deviceAccounts.addAll(accounts);
		}
		return deviceAccounts;
	}

	/**
	 * Accounts new or merged contacts may be saved into; worked out on first use.
	 */
	public ArrayList<ContactAccount> getTargetAccounts() {
		if (targetAccounts.isEmpty()) {
			setTargetContactAccounts();
		}
		return targetAccounts;
	}

	/**
	 * Refills the target accounts with the device accounts, SIM accounts aside.
	 */
	public void setTargetContactAccounts() {
		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>();
		for (ContactAccount account : new ArrayList<ContactAccount>(getDeviceAccounts())) {
			if (account.getId() == AppConstant.ALL_CONTACTS_ACCOUNT_ID
					|| account.getAccountType().equals(AppConstant.ACCOUNT_TYPE_SIM1)
					|| account.getAccountType().equals(AppConstant.ACCOUNT_TYPE_SIM2)) {
				continue;
			}
			accounts.add(account);
		}
		synchronized (accountLock) {
			targetAccounts.clear();
			targetAccounts.addAll(accounts);
		}
		AppDebugLog.println("In setTargetContactAccounts of ApplicationData : " + targetAccounts.size());
	}

	public ContactAccount getCurTargetAccount() {
		return curTargetAccount;
	}

	public void setCurTargetAccount(ContactAccount curTargetAccount) {
		this.curTargetAccount = curTargetAccount;
	}

	// ---- the app's own store ----

	/**
	 * Loads the stored contacts into getContacts() (an old-layout store is carried over first),
	 * reloads the contact ids, links each merged contact to its sources and keeps the sources out
	 * of getContacts(), then rebuilds the accounts.
	 */
	public void readContactList(ActivityInterface listener) {
		ActivityInterface progress = listener != null ? listener : NO_PROGRESS;
		synchronized (dbLock) {
			SQLiteDatabase db = getDatabase();
			contacts.clear();
			new ContactSQLiteReader(progress).readLatestRecords(db);
			contactIdList.clear();
			new ContactIDSQLiteReader().readRecords(db);
			linkMergedContacts();
		}
		setContactAccounts();
		AppDebugLog.println("In readContactList of ApplicationData : " + contacts.size());
	}

	private void linkMergedContacts() {
		HashMap<Long, Contact> contactsById = new HashMap<Long, Contact>();
		for (Contact contact : contacts) {
			contactsById.put(contact.getId(), contact);
		}
		for (Contact contact : contacts) {
			String duplicateIds = contact.getDuplicateContactIdStr();
			if (duplicateIds == null || duplicateIds.length() <= 0) {
				continue;
			}
			for (String idStr : duplicateIds.split(AppConstant.DUPLICATE_CONTACT_IDS_SEPERATOR)) {
				try {
					Contact duplicate = contactsById.get(Long.parseLong(idStr.trim()));
					if (duplicate != null && duplicate != contact && !contact.getDuplicateContacts().contains(duplicate)) {
						contact.getDuplicateContacts().add(duplicate);
					}
				} catch (NumberFormatException e) {
					AppDebugLog.println("Exception in linkMergedContacts : " + idStr);
				}
			}
		}
		Iterator<Contact> iterator = contacts.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().isMerged()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Stores every contact of getTmpContacts() (in one transaction), adds it to getContacts() and
	 * records its phone book id, then empties getTmpContacts().
	 */
	public void insertContactsIntoDB(ActivityInterface listener) {
		ActivityInterface progress = listener != null ? listener : NO_PROGRESS;
		synchronized (dbLock) {
			SQLiteDatabase db = getDatabase();
			ArrayList<Contact> list = new ArrayList<Contact>(tmpContacts);
			int total = list.size();
			AppDebugLog.println("In insertContactsIntoDB of ApplicationData : " + total);
			ContactSQLiteReader contactSQLiteReader = new ContactSQLiteReader();
			ContactIDSQLiteReader contactIDSQLiteReader = new ContactIDSQLiteReader();
			HashSet<Integer> knownRowIds = new HashSet<Integer>();
			for (ContactId contactId : contactIdList) {
				knownRowIds.add(contactId.getContactId());
			}
			db.beginTransaction();
			try {
				for (int i = 0; i < total; i++) {
					Contact contact = list.get(i);
					contactSQLiteReader.insertRecord(db, contact);
					if (!contacts.contains(contact)) {
						contacts.add(contact);
					}
					int rowId = parseRowId(contact.getContactRowId());
					if (rowId >= 0 && knownRowIds.add(rowId)) {
						ContactId contactId = new ContactId();
						contactId.setContactId(rowId);
						if (contactIDSQLiteReader.insertRecord(db, contactId)) {
							contactIdList.add(contactId);
						}
					}
					progress.setProgressBar(total, i + 1);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			tmpContacts.clear();
		}
	}

	private int parseRowId(String rowId) {
		try {
			return Integer.parseInt(rowId.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Stores a new contact (setting its id) and adds it to getContacts().
	 */
	public void insertContact(Contact contact) {
		if (contact == null) {
			return;
		}
		synchronized (dbLock) {
			new ContactSQLiteReader().insertRecord(getDatabase(), contact);
		}
		if (!contacts.contains(contact)) {
			contacts.add(contact);
		}
	}

	/**
	 * Rewrites the stored row of the contact and its groups. A contact that was never stored
	 * (id 0) is left alone.
	 */
	public void updateContact(Contact contact) {
		if (contact == null) {
			return;
		}
		if (contact.getId() <= 0) {
			AppDebugLog.println("Contact not stored in updateContact of ApplicationData : " + contact.getName());
			return;
		}
		synchronized (dbLock) {
			SQLiteDatabase db = getDatabase();
			db.beginTransaction();
			try {
				deleteGroupsOfContact(db, contact.getId());
				new ContactSQLiteReader().updateRecord(db, contact);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Removes every stored group and field of the contact, including groups no longer in its
	 * list.
	 */
	private void deleteGroupsOfContact(SQLiteDatabase db, long contactId) {
		String[] args = new String[]{String.valueOf(contactId)};
		db.delete(DataBaseHelper.TABLE_GROUP_FIELD, "groupId IN (SELECT id FROM " + DataBaseHelper.TABLE_CONTACT_GROUP + " WHERE contactId = ?)", args);
		db.delete(DataBaseHelper.TABLE_CONTACT_GROUP, "contactId = ?", args);
	}

	/**
	 * Deletes the contact (null: every contact) from the app's store and from getContacts(). The
	 * phone book is not touched.
	 */
	public void deleteContact(Contact contact) {
		synchronized (dbLock) {
			SQLiteDatabase db = getDatabase();
			db.beginTransaction();
			try {
				new ContactSQLiteReader().deleteRecord(db, contact);
				if (contact != null) {
					deleteGroupsOfContact(db, contact.getId());
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (contact == null) {
			contacts.clear();
		} else {
			contacts.remove(contact);
		}
	}

	public ArrayList<ContactId> getContactIdList() {
		return contactIdList;
	}

	/**
	 * The entry of table contactId holding this phone book contact id; null if none.
	 */
	public ContactId getContactIdFromId(int contactId) {
		for (ContactId id : new ArrayList<ContactId>(contactIdList)) {
			if (id.getContactId() == contactId) {
				return id;
			}
		}
		return null;
	}

	public void insertContactId(ContactId contactId) {
		if (contactId == null) {
			return;
		}
		synchronized (dbLock) {
			if (new ContactIDSQLiteReader().insertRecord(getDatabase(), contactId)) {
				contactIdList.add(contactId);
			}
		}
	}

	public void deleteContactId(ContactId contactId) {
		synchronized (dbLock) {
			new ContactIDSQLiteReader().deleteRecord(getDatabase(), contactId);
			if (contactId == null) {
				contactIdList.clear();
			} else {
				contactIdList.remove(contactId);
			}
		}
	}

	/**
	 * True when the store still holds contacts in an older layout than AppConstant.DB_VERSION.
	 */
	public boolean checkForDBUpdate() {
		synchronized (dbLock) {
			boolean isPending = isOldDBPending();
			AppDebugLog.println("In checkForDBUpdate of ApplicationData : " + isPending);
			return isPending;
		}
	}

	private boolean isOldDBPending() {
		SQLiteDatabase db = getDatabase();
		if (getSQLiteDBVersion() >= AppConstant.DB_VERSION) {
			return false;
		}
		if (DatabaseUtils.queryNumEntries(db, DataBaseHelper.TABLE_CONTACT) > 0) {
			return true;
		}
		// nothing to carry over
		setSQLiteDBVersion(AppConstant.DB_VERSION);
		return false;
	}

	/**
	 * Creates the contact tables in the current layout and records it. With replace, the stored
	 * contacts and contact ids and the lists in memory are dropped too.
	 */
	public void createLatestDB(boolean replace) {
		AppDebugLog.println("In createLatestDB of ApplicationData : " + replace);
		synchronized (dbLock) {
			SQLiteDatabase db = getDatabase();
			dataBaseHelper.recreateContactTables(db);
			if (replace) {
				new ContactIDSQLiteReader().deleteRecord(db, null);
				contactIdList.clear();
				contacts.clear();
				tmpContacts.clear();
				mergedContacts.clear();
				setReloadContacts(true);
			}
			setSQLiteDBVersion(AppConstant.DB_VERSION);
		}
	}

	/**
	 * Carries the contacts of an old-layout store into the current layout: reads them with
	 * readOldRecords (first half of the progress), recreates the tables and stores them again
	 * (second half).
	 */
	public void updateDB(ActivityInterface listener) {
		ActivityInterface progress = listener != null ? listener : NO_PROGRESS;
		synchronized (dbLock) {
			SQLiteDatabase db = getDatabase();
			contacts.clear();
			new ContactSQLiteReader(progress).readOldRecords(db);
			ArrayList<Contact> oldContacts = new ArrayList<Contact>(contacts);
			AppDebugLog.println("In updateDB of ApplicationData : " + oldContacts.size());

			db.beginTransaction();
			try {
				dataBaseHelper.recreateContactTables(db);
				ContactSQLiteReader contactSQLiteReader = new ContactSQLiteReader();
				int total = oldContacts.size();
				for (int i = 0; i < total; i++) {
					contactSQLiteReader.insertRecord(db, oldContacts.get(i));
					progress.setProgressBar(100, 50 + ((i + 1) * 50) / total);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			if (oldContacts.isEmpty()) {
				progress.setProgressBar(100, 100);
			}
			setSQLiteDBVersion(AppConstant.DB_VERSION);
			// old records carry no phone book ids or accounts
			setReloadContacts(true);
		}
		setContactAccounts();
	}

	// ---- VCF files ----

	public ArrayList<VCFFile> getVcfFiles() {
		return vcfFiles;
	}

	/**
	 * Stores the exported file (a new one gets the next free id) and puts it first in
	 * getVcfFiles().
	 */
	public void insertVCFFile(VCFFile vcfFile) {
		if (vcfFile == null) {
			return;
		}
		synchronized (dbLock) {
			SQLiteDatabase db = getDatabase();
			if (vcfFile.getId() <= 0) {
				vcfFile.setId((int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(id), 0) + 1 FROM " + DataBaseHelper.TABLE_VCF_FILE, null));
			}
			if (new VCFFileSQLiteReader().insertRecord(db, vcfFile) >= 0) {
				vcfFiles.add(0, vcfFile);
			}
		}
	}

	/**
	 * "Conatct_Merger_dd_MM_yyyy_HH_mm_ss.vcf" gives "dd.MM.yyyy HH:mm:ss"; any other name is
	 * returned as it is.
	 */
	public String getVCFFileName(String filePath) {
		if (filePath == null) {
			return AppConstant.NULL_STRING;
		}
		String fileName = new File(filePath).getName();
		String dateStr = fileName;
		if (dateStr.startsWith(AppConstant.VCF_FILE_NAME_PREFIX)) {
			dateStr = dateStr.substring(AppConstant.VCF_FILE_NAME_PREFIX.length());
		}
		if (dateStr.toLowerCase().endsWith(".vcf")) {
			dateStr = dateStr.substring(0, dateStr.length() - 4);
		}
		Date date = getDateFromdateString(AppConstant.vcfDateTimeFormat, dateStr);
		if (date == null) {
			return fileName;
		}
		synchronized (AppConstant.vcfDateTimeDisplayFormat) {
			return AppConstant.vcfDateTimeDisplayFormat.format(date);
		}
	}

	/**
	 * <app directory>/VCFs, created when missing.
	 */
	public File getVcfFilesDirectory() {
		File directory = new File(getAppDirectory(), AppConstant.VCF_DIR_NAME);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	/**
	 * The app's own directory (AppConstant.DIR_NAME) in its external files directory, or in its
	 * internal files directory when there is no external storage.
	 */
	private File getAppDirectory() {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File directory = new File(base, AppConstant.DIR_NAME);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	/**
	 * HTML text sent with a shared VCF file: the app name and its store page.
	 */
	public String getVCFShareMsg() {
		String appName = context.getString(R.string.app_name);
		String link = PLAY_STORE_WEB_URL + context.getPackageName();
		return "Contacts exported with <b>" + appName + "</b>.<br/><a href=\"" + link + "\">" + link + "</a>";
	}

	// ---- FAQ ----

	public ArrayList<FAQ> getFaqs() {
		return faqs;
	}

	public void insertFAQ(FAQ faq) {
		if (faq == null) {
			return;
		}
		synchronized (dbLock) {
			if (new FAQSQLiteReader().insertRecord(getDatabase(), faq) >= 0) {
				faqs.add(faq);
			}
		}
	}

	/**
	 * Deletes the FAQ (null: every FAQ) from the store and from getFaqs().
	 */
	public void deleteFAQ(FAQ faq) {
		synchronized (dbLock) {
			new FAQSQLiteReader().deleteRecord(getDatabase(), faq);
			if (faq == null) {
				faqs.clear();
			} else {
				faqs.remove(faq);
			}
		}
	}

	// ---- network ----

	public ConnectionDetector getConnectionDetector() {
		if (connectionDetector == null) {
			connectionDetector = new ConnectionDetector(context);
		}
		return connectionDetector;
	}

	// ---- phone book reads ----

	private static final String[] PHONE_BOOK_CONTACT_PROJECTION = {
			Contacts._ID, Contacts.LOOKUP_KEY, Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED
	};

	private static final String[] PHONE_BOOK_DATA_PROJECTION = {
			Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
			Data.DATA6, Data.DATA15
	};

	private static final String[] PHONE_BOOK_RAW_CONTACT_PROJECTION = {
			RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE
	};

	private static final String SIM_CONTENT_URI = "content://icc/adn";

	/**
	 * Reads the whole phone book into getTmpContacts() (emptied first); insertContactsIntoDB
	 * stores them. Runs on a worker thread.
	 */
	public void readPhoneBookContacts(ActivityInterface listener) {
		ActivityInterface progress = listener != null ? listener : NO_PROGRESS;
		AppDebugLog.println("In readPhoneBookContacts of ApplicationData : " + listener);
		ArrayList<Contact> phoneBookContacts = readContactsFromPhoneBook(null, progress);
		tmpContacts.clear();
		tmpContacts.addAll(phoneBookContacts);
		AppDebugLog.println("Contacts read In readPhoneBookContacts of ApplicationData : " + tmpContacts.size());
	}

	/**
	 * Called on the UI thread once the stored contacts are shown. In the background, reads the
	 * phone book contacts the app does not know yet (added outside the app since the last read),
	 * then, on the UI thread, stores them, adds them to getContacts() and sets
	 * isAnyContactModified so the screens rebuild their lists.
	 */
	public void readPhoneBookContacts() {
		if (contacts.isEmpty()) {
			AppDebugLog.println("No contacts yet In readPhoneBookContacts of ApplicationData");
			return;
		}
		final HashSet<String> knownIds = new HashSet<String>();
		for (ContactId contactId : new ArrayList<ContactId>(contactIdList)) {
			knownIds.add(Integer.toString(contactId.getContactId()));
		}
		for (Contact contact : new ArrayList<Contact>(contacts)) {
			knownIds.add(contact.getContactRowId());
			for (Contact duplicate : contact.getDuplicateContacts()) {
				knownIds.add(duplicate.getContactRowId());
			}
		}

		AsyncTask<Void, Void, ArrayList<Contact>> task = new AsyncTask<Void, Void, ArrayList<Contact>>() {

			@Override
			protected ArrayList<Contact> doInBackground(Void... params) {
				return readContactsFromPhoneBook(knownIds, NO_PROGRESS);
			}

			@Override
			protected void onPostExecute(ArrayList<Contact> newContacts) {
				AppDebugLog.println("New contacts In readPhoneBookContacts of ApplicationData : " + newContacts.size());
				if (newContacts.isEmpty()) {
					return;
				}
				int added = 0;
				for (Contact contact : newContacts) {
					int rowId = parseRowId(contact.getContactRowId());
					// a second sync started before this one ended may have added it already
					if (rowId < 0 || getContactIdFromId(rowId) != null) {
						continue;
					}
					setContactImgCircleColor(contact);
					insertContact(contact);
					ContactId contactId = new ContactId();
					contactId.setContactId(rowId);
					insertContactId(contactId);
					added++;
				}
				if (added > 0) {
					setContactAccounts();
					setContactPhoneNumberList();
					isAnyContactModified = true;
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * For each contact, reads the accounts of its raw contacts and, when they changed, stores the
	 * new accounts and "Account" group. Then rebuilds the account list. Runs on a worker thread.
	 */
	public void readContactAccounts(ActivityInterface listener, ArrayList<Contact> contactList) {
		ActivityInterface progress = listener != null ? listener : NO_PROGRESS;
		ArrayList<Contact> list = contactList != null ? new ArrayList<Contact>(contactList) : new ArrayList<Contact>();
		AppDebugLog.println("In readContactAccounts of ApplicationData : " + list.size());

		// contact id -> {account name, account type} of each of its raw contacts
		HashMap<String, ArrayList<String[]>> rawAccounts = new HashMap<String, ArrayList<String[]>>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, PHONE_BOOK_RAW_CONTACT_PROJECTION,
					RawContacts.DELETED + "=?", new String[]{"0"}, null);
			while (cursor != null && cursor.moveToNext()) {
				String contactId = cursor.getString(0);
				ArrayList<String[]> accounts = rawAccounts.get(contactId);
				if (accounts == null) {
					accounts = new ArrayList<String[]>();
					rawAccounts.put(contactId, accounts);
				}
				accounts.add(new String[]{cursor.getString(1), cursor.getString(2)});
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in readContactAccounts of ApplicationData : " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		int total = list.size();
		for (int i = 0; i < total; i++) {
			Contact contact = list.get(i);
			ArrayList<String[]> accounts = rawAccounts.get(contact.getContactRowId());
			// contacts no longer in the phone book keep what they have
			if (accounts != null) {
				ArrayList<ContactAccount> newAccounts = new ArrayList<ContactAccount>();
				for (String[] account : accounts) {
					ContactAccount contactAccount = getPhoneBookContactAccount(account[0], account[1]);
					if (contactAccount != null && !newAccounts.contains(contactAccount)) {
						newAccounts.add(contactAccount);
					}
				}
				if (newAccounts.isEmpty()) {
					newAccounts.add(getPhoneContactAccount());
				}
				boolean hasAccountGroup = getGroupByName(contact, AppConstant.CONTACT_GROUP_ACCOUNT) != null;
				if (!hasAccountGroup || !newAccounts.equals(contact.getContactAccounts())) {
					contact.getContactAccounts().clear();
					contact.getContactAccounts().addAll(newAccounts);
					setAccountGroupOfContact(contact);
					updateContact(contact);
					AppDebugLog.println("Accounts changed In readContactAccounts of ApplicationData : " + contact.getName() + " : " + newAccounts.size());
				}
			}
			progress.setProgressBar(total, i + 1);
		}
		setContactAccounts();
	}

	/**
	 * Refreshes times used and last used date of the given contacts from the phone book (in
	 * memory). Runs on a worker thread.
	 */
	public void readMultipleContactUsages(ActivityInterface listener, ArrayList<Contact> contactList) {
		ActivityInterface progress = listener != null ? listener : NO_PROGRESS;
		ArrayList<Contact> list = contactList != null ? new ArrayList<Contact>(contactList) : new ArrayList<Contact>();
		AppDebugLog.println("In readMultipleContactUsages of ApplicationData : " + list.size());

		HashMap<String, long[]> usages = new HashMap<String, long[]>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
					new String[]{Contacts._ID, Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED}, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				usages.put(cursor.getString(0), new long[]{cursor.getLong(1), cursor.getLong(2)});
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in readMultipleContactUsages of ApplicationData : " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		int total = list.size();
		for (int i = 0; i < total; i++) {
			Contact contact = list.get(i);
			long[] usage = usages.get(contact.getContactRowId());
			if (usage != null) {
				setPhoneBookContactUsage(contact, (int) usage[0], usage[1]);
			}
			progress.setProgressBar(total, i + 1);
		}
	}

	/**
	 * Re-reads one contact from the phone book by its contact row id: names, groups, photo,
	 * accounts, usage and first field value. The caller has reset() it and stores it afterwards.
	 */
	public void setContactDetails(Contact contact) {
		if (contact == null || contact.getContactRowId() == null || contact.getContactRowId().length() <= 0) {
			return;
		}
		String rowId = contact.getContactRowId();
		AppDebugLog.println("In setContactDetails of ApplicationData : " + rowId);
		String[] args = new String[]{rowId};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI, PHONE_BOOK_CONTACT_PROJECTION,
					Contacts._ID + "=?", args, null);
			if (cursor != null && cursor.moveToFirst()) {
				setPhoneBookContactRow(contact, cursor);
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in setContactDetails of ApplicationData : " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LinkedHashMap<String, Contact> contactMap = new LinkedHashMap<String, Contact>();
		contactMap.put(rowId, contact);
		fillPhoneBookContacts(contactMap, Data.CONTACT_ID + "=?", args,
				RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=?", new String[]{rowId, "0"}, NO_PROGRESS);
	}

	/**
	 * After AddPhoneBookContact, the contact's row id and lookup key hold the new raw contact id;
	 * this replaces them with its contact id (Contacts._ID) and lookup key.
	 */
	public void setIdOfContact(Contact contact) {
		if (contact == null || contact.getContactRowId() == null || contact.getContactRowId().length() <= 0) {
			return;
		}
		String rawContactId = contact.getContactRowId();
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID},
					RawContacts._ID + "=?", new String[]{rawContactId}, null);
			String contactId = null;
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				contactId = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (contactId == null) {
				AppDebugLog.println("No contact for raw contact In setIdOfContact of ApplicationData : " + rawContactId);
				return;
			}
			contact.setContactRowId(contactId);
			cursor = contentResolver.query(Contacts.CONTENT_URI, new String[]{Contacts.LOOKUP_KEY},
					Contacts._ID + "=?", new String[]{contactId}, null);
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				contact.setLookupKey(cursor.getString(0));
			}
			AppDebugLog.println("In setIdOfContact of ApplicationData : " + rawContactId + " : " + contact.getContactRowId() + " : " + contact.getLookupKey());
		} catch (Exception e) {
			AppDebugLog.println("Exception in setIdOfContact of ApplicationData : " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The contact's photo (thumbnail) from the phone book, else the bytes of its image file; null
	 * when it has none.
	 */
	public byte[] getContactPhoto(Contact contact) {
		if (contact == null) {
			return null;
		}
		byte[] photo = null;
		Uri contactUri = getPhoneBookContactUri(contact);
		if (contactUri != null) {
			try {
				photo = readAllBytes(Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri));
			} catch (Exception e) {
				AppDebugLog.println("Exception in getContactPhoto of ApplicationData : " + e.getLocalizedMessage());
			}
		}
		if (photo == null) {
			photo = readImageFile(contact.getImage());
		}
		return photo;
	}

	/**
	 * The contact's full size photo from the phone book, else what getContactPhoto gives.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public byte[] getContactFullSizePhoto(Contact contact) {
		if (contact == null) {
			return null;
		}
		byte[] photo = null;
		Uri contactUri = getPhoneBookContactUri(contact);
		if (contactUri != null) {
			try {
				photo = readAllBytes(Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true));
			} catch (Exception e) {
				AppDebugLog.println("Exception in getContactFullSizePhoto of ApplicationData : " + e.getLocalizedMessage());
			}
		}
		if (photo == null) {
			photo = getContactPhoto(contact);
		}
		return photo;
	}

	/**
	 * Reads the phone book contacts whose ids are not in knownIds (null: all of them), in full.
	 */
	private ArrayList<Contact> readContactsFromPhoneBook(HashSet<String> knownIds, ActivityInterface progress) {
		LinkedHashMap<String, Contact> contactMap = new LinkedHashMap<String, Contact>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI, PHONE_BOOK_CONTACT_PROJECTION, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String contactId = cursor.getString(0);
				if (contactId == null || (knownIds != null && knownIds.contains(contactId))) {
					continue;
				}
				Contact contact = new Contact();
				setPhoneBookContactRow(contact, cursor);
				contactMap.put(contactId, contact);
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in readContactsFromPhoneBook of ApplicationData : " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!contactMap.isEmpty()) {
			fillPhoneBookContacts(contactMap, null, null, RawContacts.DELETED + "=?", new String[]{"0"}, progress);
		}
		return new ArrayList<Contact>(contactMap.values());
	}

	/**
	 * Fills the contacts of the map (keyed by contact id) from the Data rows and the raw contacts'
	 * accounts the selections give, then sets their group ids, "Account" group and first field
	 * value.
	 */
	private void fillPhoneBookContacts(HashMap<String, Contact> contactMap, String dataSelection, String[] dataArgs,
			String rawSelection, String[] rawArgs, ActivityInterface progress) {
		ContentResolver contentResolver = context.getContentResolver();
		int total = contactMap.size();
		for (Contact contact : contactMap.values()) {
			contact.setPhoneBookGroupId(AppConstant.NULL_STRING);
		}

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(Data.CONTENT_URI, PHONE_BOOK_DATA_PROJECTION, dataSelection, dataArgs, Data.CONTACT_ID);
			String lastContactId = null;
			int done = 0;
			while (cursor != null && cursor.moveToNext()) {
				String contactId = cursor.getString(0);
				Contact contact = contactMap.get(contactId);
				if (contact == null) {
					continue;
				}
				if (!contactId.equals(lastContactId)) {
					lastContactId = contactId;
					done++;
					if (done < total) {
						progress.setProgressBar(total, done);
					}
				}
				setPhoneBookContactData(contact, cursor);
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in fillPhoneBookContacts of ApplicationData : " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		try {
			cursor = contentResolver.query(RawContacts.CONTENT_URI, PHONE_BOOK_RAW_CONTACT_PROJECTION, rawSelection, rawArgs, null);
			while (cursor != null && cursor.moveToNext()) {
				Contact contact = contactMap.get(cursor.getString(0));
				if (contact == null) {
					continue;
				}
				ContactAccount account = getPhoneBookContactAccount(cursor.getString(1), cursor.getString(2));
				if (account != null && !contact.getContactAccounts().contains(account)) {
					contact.getContactAccounts().add(account);
				}
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in fillPhoneBookContacts of ApplicationData : " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		for (Contact contact : contactMap.values()) {
			if (contact.getPhoneBookGroupId().length() <= 0) {
				contact.setPhoneBookGroupId(Integer.toString(AppConstant.EXTRA_PHONEBOOK_GROUP_ID));
			}
			setAccountGroupOfContact(contact);
			contact.setFirstFieldValue(getFirstFieldValueOfContact(contact));
			showContactData(contact);
		}
		progress.setProgressBar(total, total);
	}

	/**
	 * Id, lookup key and usage from a row of PHONE_BOOK_CONTACT_PROJECTION.
	 */
	private void setPhoneBookContactRow(Contact contact, Cursor cursor) {
		String contactId = cursor.getString(0);
		String lookupKey = cursor.getString(1);
		contact.setContactRowId(contactId);
		contact.setLookupKey(lookupKey != null ? lookupKey : AppConstant.NULL_STRING);
		setPhoneBookContactUsage(contact, cursor.isNull(2) ? 0 : cursor.getInt(2), cursor.isNull(3) ? 0 : cursor.getLong(3));
	}

	/**
	 * The last used date is kept as AppConstant.dateTimeFormat text, "" when never used.
	 */
	private void setPhoneBookContactUsage(Contact contact, int timesContacted, long lastTimeContacted) {
		contact.setNoOfTimesUsed(timesContacted);
		if (lastTimeContacted > 0) {
			contact.setLastUsedDateTimeStr(getDateStringFromDate(AppConstant.dateTimeFormat, new Date(lastTimeContacted)));
		} else {
			contact.setLastUsedDateTimeStr(AppConstant.NULL_STRING);
		}
	}

	/**
	 * One Data row (PHONE_BOOK_DATA_PROJECTION) into the contact. For contacts joined from several
	 * raw contacts the first name, nickname, organization, note and photo found are kept.
	 */
	private void setPhoneBookContactData(Contact contact, Cursor cursor) {
		String mimeType = cursor.getString(1);
		String data1 = cursor.getString(2);
		if (mimeType == null) {
			return;
		}
		if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
			// the name is tested before first and last name are set, since getName() builds it from them
			if (contact.getName().length() <= 0) {
				contact.setName(data1);
			}
			if (contact.getFirstName().length() <= 0) {
				contact.setFirstName(cursor.getString(3));
			}
			if (contact.getLastName().length() <= 0) {
				contact.setLastName(cursor.getString(4));
			}
		} else if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
			if (contact.getNickName().length() <= 0) {
				contact.setNickName(data1);
			}
		} else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
			if (contact.getOrganization().length() <= 0) {
				contact.setOrganization(data1);
			}
			if (contact.getTitle().length() <= 0) {
				contact.setTitle(cursor.getString(5));
			}
		} else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
			if (data1 != null && (contact.getNote() == null || contact.getNote().length() <= 0)) {
				contact.setNote(data1);
			}
		} else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
			if (contact.getImage() == null || contact.getImage().length() <= 0) {
				contact.setImage(savePhoneBookContactPhoto(contact.getContactRowId(), cursor.getBlob(8)));
			}
		} else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
			if (data1 != null && data1.length() > 0) {
				String groupIds = contact.getPhoneBookGroupId();
				contact.setPhoneBookGroupId(groupIds.length() > 0 ? groupIds + AppConstant.SEPERATOR1 + data1 : data1);
			}
		} else {
			String groupName = getPhoneBookGroupName(mimeType);
			if (groupName == null || data1 == null || data1.length() <= 0) {
				return;
			}
			int type;
			String label;
			if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
				// for IM the field type is the protocol
				type = cursor.isNull(6) ? Im.PROTOCOL_CUSTOM : cursor.getInt(6);
				label = getPhoneBookFieldLabel(mimeType, type, cursor.getString(7));
			} else {
				type = cursor.isNull(3) ? 0 : cursor.getInt(3);
				label = getPhoneBookFieldLabel(mimeType, type, cursor.getString(4));
			}
			Group group = null;
			for (Group contactGroup : contact.getGroupList()) {
				if (contactGroup.getGroupName().equals(groupName)) {
					group = contactGroup;
					break;
				}
			}
			if (group == null) {
				group = new Group();
				group.setGroupName(groupName);
				group.setGroupType(mimeType);
				contact.getGroupList().add(group);
			}
			Field field = new Field();
			field.setFieldValue(data1);
			field.setFieldType(type);
			field.setFieldLabel(label);
			group.getFields().add(field);
		}
	}

	/**
	 * AppConstant.CONTACT_GROUP_* name of a field MIME type; null for kinds the app does not keep.
	 */
	private String getPhoneBookGroupName(String mimeType) {
		if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
			return AppConstant.CONTACT_GROUP_PHONE;
		} else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
			return AppConstant.CONTACT_GROUP_EMAIL;
		} else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
			return AppConstant.CONTACT_GROUP_ADDRESS;
		} else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
			return AppConstant.CONTACT_GROUP_IM;
		} else if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
			return AppConstant.CONTACT_GROUP_WEBSITE;
		} else if (mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
			return AppConstant.CONTACT_GROUP_EVENT;
		} else if (mimeType.equals(Relation.CONTENT_ITEM_TYPE)) {
			return AppConstant.CONTACT_GROUP_RELATION;
		} else if (mimeType.equals(SipAddress.CONTENT_ITEM_TYPE)) {
			return AppConstant.CONTACT_GROUP_SIP;
		}
		return null;
	}

	/**
	 * The label shown for a field: the provider's text for its type (the protocol for IM), or its
	 * custom label.
	 */
	private String getPhoneBookFieldLabel(String mimeType, int type, String label) {
		Resources resources = context.getResources();
		try {
			CharSequence text = null;
			if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
				text = Phone.getTypeLabel(resources, type, label);
			} else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
				text = Email.getTypeLabel(resources, type, label);
			} else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
				text = StructuredPostal.getTypeLabel(resources, type, label);
			} else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
				text = Im.getProtocolLabel(resources, type, label);
			} else if (mimeType.equals(Event.CONTENT_ITEM_TYPE)) {
				text = (type == Event.TYPE_CUSTOM && label != null) ? label : resources.getString(Event.getTypeResource(type));
			} else if (mimeType.equals(Relation.CONTENT_ITEM_TYPE)) {
				text = Relation.getTypeLabel(resources, type, label);
			} else if (mimeType.equals(SipAddress.CONTENT_ITEM_TYPE)) {
				text = SipAddress.getTypeLabel(resources, type, label);
			}
			if (text != null) {
				return text.toString();
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in getPhoneBookFieldLabel of ApplicationData : " + e.getLocalizedMessage());
		}
		return label != null ? label : AppConstant.NULL_STRING;
	}

	/**
	 * The shared account instance for a raw contact's account; null for a local raw contact (no
	 * name and no type), which the app files under the phone account.
	 */
	private ContactAccount getPhoneBookContactAccount(String accountName, String accountType) {
		String name = accountName != null ? accountName : AppConstant.NULL_STRING;
		String type = accountType != null ? accountType : AppConstant.NULL_STRING;
		if (name.length() <= 0 && type.length() <= 0) {
			return null;
		}
		return getOrCreateContactAccount(name, type);
	}

	/**
	 * Saves a phone book photo as "contact_img_pb_<contact id>.jpg" in the image directory (the
	 * "pb_" keeps it apart from the files the merge screens name by the app's own ids).
	 */
	private String savePhoneBookContactPhoto(String contactRowId, byte[] photo) {
		File directory = getImageDirectory();
		if (photo == null || photo.length <= 0 || directory == null) {
			return AppConstant.NULL_STRING;
		}
		File file = new File(directory, String.format(AppConstant.CONTACT_IMAGE_NAME, "pb_" + contactRowId));
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(photo);
			return file.getAbsolutePath();
		} catch (Exception e) {
			AppDebugLog.println("Exception in savePhoneBookContactPhoto of ApplicationData : " + e.getLocalizedMessage());
			return AppConstant.NULL_STRING;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// nothing more to do
			}
		}
	}

	/**
	 * Contacts.CONTENT_URI/<row id>; null when the contact has no phone book id.
	 */
	private Uri getPhoneBookContactUri(Contact contact) {
		try {
			String rowId = contact.getContactRowId();
			if (rowId != null && rowId.length() > 0) {
				return ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(rowId.trim()));
			}
		} catch (NumberFormatException e) {
			AppDebugLog.println("Exception in getPhoneBookContactUri of ApplicationData : " + contact.getContactRowId());
		}
		return null;
	}

	/**
	 * Reads and closes the stream; null for a null or empty stream.
	 */
	private byte[] readAllBytes(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.size() > 0 ? out.toByteArray() : null;
		} catch (Exception e) {
			AppDebugLog.println("Exception in readAllBytes of ApplicationData : " + e.getLocalizedMessage());
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				// nothing more to do
			}
		}
	}

	private byte[] readImageFile(String imagePath) {
		if (imagePath == null || imagePath.length() <= 0 || !new File(imagePath).exists()) {
			return null;
		}
		try {
			return readAllBytes(new FileInputStream(imagePath));
		} catch (Exception e) {
			AppDebugLog.println("Exception in readImageFile of ApplicationData : " + e.getLocalizedMessage());
			return null;
		}
	}

	// ---- phone book writes ----

	/**
	 * Deletes the contacts from the phone book only (as a sync adapter, so they are gone for
	 * good) and returns the number of rows deleted. The app's store is not touched.
	 */
	public int deleteMultipleContacts(ArrayList<Contact> contactList) {
		int totalDeleted = 0;
		if (contactList == null) {
			return totalDeleted;
		}
		for (Contact contact : new ArrayList<Contact>(contactList)) {
			totalDeleted += deletePhoneBookContact(contact);
		}
		AppDebugLog.println("In deleteMultipleContacts of ApplicationData : " + contactList.size() + " : " + totalDeleted);
		return totalDeleted;
	}

	/**
	 * Deletes the contacts everywhere: phone book, the app's store, getContacts() and the
	 * contact id table. A merged contact takes the contacts it was merged from along. Runs on a
	 * worker thread.
	 */
	public int deleteMultipleContacts(ActivityInterface listener, ArrayList<Contact> contactList) {
		ActivityInterface progress = listener != null ? listener : NO_PROGRESS;
		int totalDeleted = 0;
		if (contactList == null) {
			return totalDeleted;
		}
		ArrayList<Contact> list = new ArrayList<Contact>(contactList);
		int total = list.size();
		for (int i = 0; i < total; i++) {
			Contact contact = list.get(i);
			ArrayList<Contact> toDelete = new ArrayList<Contact>();
			toDelete.add(contact);
			toDelete.addAll(contact.getDuplicateContacts());
			for (Contact each : toDelete) {
				totalDeleted += deletePhoneBookContact(each);
				int rowId = parseRowId(each.getContactRowId());
				if (rowId >= 0) {
					ContactId contactId = getContactIdFromId(rowId);
					if (contactId != null) {
						deleteContactId(contactId);
					}
				}
				deleteContact(each);
			}
			progress.setProgressBar(total, i + 1);
		}
		AppDebugLog.println("In deleteMultipleContacts of ApplicationData : " + total + " : " + totalDeleted);
		return totalDeleted;
	}

	/**
	 * Deletes one contact from the phone book through its lookup key (or, lacking one, its raw
	 * contacts by contact id), as ImportContactsService does. Returns the rows deleted.
	 */
	private int deletePhoneBookContact(Contact contact) {
		if (contact == null) {
			return 0;
		}
		String lookupKey = contact.getLookupKey();
		String rowId = contact.getContactRowId();
		Uri uri;
		String selection = null;
		String[] selectionArgs = null;
		if (lookupKey != null && lookupKey.length() > 0) {
			uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
		} else if (rowId != null && rowId.length() > 0) {
			uri = RawContacts.CONTENT_URI;
			selection = RawContacts.CONTACT_ID + "=?";
			selectionArgs = new String[]{rowId};
		} else {
			return 0;
		}
		// Acting as sync adapter removes the contact for good instead of only flagging it as deleted
		uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		try {
			int rowAffected = context.getContentResolver().delete(uri, selection, selectionArgs);
			AppDebugLog.println("rowAffected In deletePhoneBookContact of ApplicationData : " + rowAffected + " : " + uri);
			return rowAffected > 0 ? rowAffected : 0;
		} catch (Exception e) {
			AppDebugLog.println("Exception in deletePhoneBookContact of ApplicationData : " + e.getLocalizedMessage());
			return 0;
		}
	}

	/**
	 * Copies the contacts into destAccount (shouldMove false): each copy is a new contact of the
	 * app and of the phone book, in that account only. With shouldMove true the contacts' raw
	 * contacts are moved to destAccount instead. Runs on a worker thread; the caller then calls
	 * setContactAccounts().
	 */
	public void migrateContacts(ActivityInterface listener, ContactAccount srcAccount, ContactAccount destAccount,
			ArrayList<Contact> contactList, boolean shouldMove) {
		ActivityInterface progress = listener != null ? listener : NO_PROGRESS;
		if (destAccount == null || contactList == null) {
			return;
		}
		ArrayList<Contact> list = new ArrayList<Contact>(contactList);
		int total = list.size();
		AppDebugLog.println("In migrateContacts of ApplicationData : " + srcAccount + " : " + destAccount + " : " + total + " : " + shouldMove);

		// AddPhoneBookContact takes its target account from here
		ContactAccount previousTargetAccount = getCurTargetAccount();
		setCurTargetAccount(destAccount);
		try {
			for (int i = 0; i < total; i++) {
				Contact contact = list.get(i);
				if (shouldMove) {
					contact.getContactAccounts().clear();
					contact.getContactAccounts().add(destAccount);
					setAccountGroupOfContact(contact);
					// also stores the contact
					new UpdatePhoneBookContact(context, contact, AppConstant.CONTACT_UPDATE_ACCOUNTS).updateContact();
				} else {
					copyContactToAccount(contact, destAccount);
				}
				progress.setProgressBar(total, i + 1);
			}
		} finally {
			setCurTargetAccount(previousTargetAccount);
		}
	}

	/**
	 * A new contact with the fields of the given one (own groups, own image file, no merge state,
	 * no phone book groups, which belong to the old account), stored in the app and added to the
	 * phone book in destAccount. Dropped from the app again when the phone book refuses it.
	 */
	private void copyContactToAccount(Contact contact, ContactAccount destAccount) {
		Contact copy = new Contact(contact);
		copy.setId(0);
		copy.setContactRowId(AppConstant.NULL_STRING);
		copy.setLookupKey(AppConstant.NULL_STRING);
		copy.setMerged(false);
		copy.getDuplicateContacts().clear();
		copy.setDuplicateContactIdStr(AppConstant.NULL_STRING);
		copy.setShouldAddToPhoneBook(true);
		copy.setPhoneBookGroupId(Integer.toString(AppConstant.EXTRA_PHONEBOOK_GROUP_ID));
		copy.isChecked = false;

		// the store writes ids onto groups and fields, so the copy gets its own
		copy.getGroupList().clear();
		for (Group group : contact.getGroupList()) {
			Group newGroup = new Group();
			newGroup.setGroupName(group.getGroupName());
			newGroup.setGroupType(group.getGroupType());
			newGroup.setIndex(group.getIndex());
			for (Field field : group.getFields()) {
				Field newField = new Field();
				newField.setFieldValue(field.getFieldValue());
				newField.setFieldLabel(field.getFieldLabel());
				newField.setFieldType(field.getFieldType());
				newGroup.getFields().add(newField);
			}
			copy.getGroupList().add(newGroup);
		}
		copy.getContactAccounts().clear();
		copy.getContactAccounts().add(destAccount);
		setAccountGroupOfContact(copy);

		copy.setImage(AppConstant.NULL_STRING);
		insertContact(copy);
		String imagePath = copyContactImage(contact.getImage(), Long.toString(copy.getId()));
		copy.setImage(imagePath);

		AddPhoneBookContact addPhoneBookContact = new AddPhoneBookContact(context);
		addPhoneBookContact.setContact(copy);
		int results = addPhoneBookContact.addContact();
		AppDebugLog.println("In copyContactToAccount of ApplicationData : " + copy.getName() + " : " + results + " : " + copy.getContactRowId());
		if (results > 0) {
			updateContact(copy);
			int rowId = parseRowId(copy.getContactRowId());
			if (rowId >= 0 && getContactIdFromId(rowId) == null) {
				ContactId contactId = new ContactId();
				contactId.setContactId(rowId);
				insertContactId(contactId);
			}
		} else {
			deleteContact(copy);
		}
	}

	/**
	 * Copies the image file to "contact_img_<name>.jpg" in the image directory; "" when there is no
	 * image.
	 */
	private String copyContactImage(String imagePath, String name) {
		File directory = getImageDirectory();
		if (imagePath == null || imagePath.length() <= 0 || directory == null || !new File(imagePath).exists()) {
			return AppConstant.NULL_STRING;
		}
		File copy = new File(directory, String.format(AppConstant.CONTACT_IMAGE_NAME, name));
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(imagePath);
			out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return copy.getAbsolutePath();
		} catch (Exception e) {
			AppDebugLog.println("Exception in copyContactImage of ApplicationData : " + e.getLocalizedMessage());
			return AppConstant.NULL_STRING;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// nothing more to do
			}
		}
	}

	/**
	 * Writes the contact's name (AppConstant.UNKNOWN_CONTACT_NAME when it has none) and first
	 * phone number to the SIM (content://icc/adn, values "tag" and "number"). A contact without a
	 * phone number is skipped.
	 */
	public void saveContactToSIM(Contact contact) {
		if (contact == null) {
			return;
		}
		String number = null;
		Group phoneGroup = getGroupByName(contact, AppConstant.CONTACT_GROUP_PHONE);
		if (phoneGroup != null) {
			for (Field field : phoneGroup.getFields()) {
				String value = field.getFieldValue().replaceAll("[^0-9+*#]", "");
				if (value.length() > 0) {
					number = value;
					break;
				}
			}
		}
		if (number == null) {
			AppDebugLog.println("No phone number In saveContactToSIM of ApplicationData : " + contact.getName());
			return;
		}
		String name = contact.getName();
		if (name == null || name.trim().length() <= 0) {
			name = AppConstant.UNKNOWN_CONTACT_NAME;
		}
		ContentValues values = new ContentValues();
		values.put("tag", name);
		values.put("number", number);
		try {
			Uri uri = context.getContentResolver().insert(Uri.parse(SIM_CONTENT_URI), values);
			AppDebugLog.println("In saveContactToSIM of ApplicationData : " + name + " : " + number + " : " + uri);
		} catch (Exception e) {
			AppDebugLog.println("Exception in saveContactToSIM of ApplicationData : " + e.getLocalizedMessage());
		}
	}

	// ---- debug dumps ----

	public void showContactData(Contact contact) {
		if (!AppConstant.PRODUCTION_DEBUG || contact == null) {
			return;
		}
		AppDebugLog.println("Contact : id=" + contact.getId() + ", rowId=" + contact.getContactRowId()
				+ ", lookupKey=" + contact.getLookupKey() + ", name=" + contact.getName()
				+ ", firstName=" + contact.getFirstName() + ", lastName=" + contact.getLastName()
				+ ", nickName=" + contact.getNickName() + ", organization=" + contact.getOrganization()
				+ ", title=" + contact.getTitle() + ", image=" + contact.getImage()
				+ ", groupIds=" + contact.getPhoneBookGroupId() + ", isMerged=" + contact.isMerged()
				+ ", duplicateIds=" + contact.getDuplicateContactIdStr()
				+ ", duplicates=" + contact.getDuplicateContacts().size()
				+ ", accounts=" + contact.getContactAccounts().size()
				+ ", timesUsed=" + contact.getNoOfTimesUsed() + ", lastUsed=" + contact.getLastUsedDateTimeStr());
		for (Group group : contact.getGroupList()) {
			showContactGroupData(group);
		}
	}

	public void showContactGroupData(Group group) {
		if (!AppConstant.PRODUCTION_DEBUG || group == null) {
			return;
		}
		AppDebugLog.println("Group : id=" + group.getId() + ", name=" + group.getGroupName() + ", type="
				+ group.getGroupType() + ", index=" + group.getIndex() + ", fields=" + group.getFields().size());
		for (Field field : group.getFields()) {
			AppDebugLog.println("Field : id=" + field.getId() + ", type=" + field.getFieldType() + ", label="
					+ field.getFieldLabel() + ", value=" + field.getFieldValue());
		}
	}

	public void showFAQData(FAQ faq) {
		if (!AppConstant.PRODUCTION_DEBUG || faq == null) {
			return;
		}
		AppDebugLog.println("FAQ : id=" + faq.getId() + ", language=" + faq.getLanguage() + ", question="
				+ faq.getQuestion() + ", answer=" + faq.getAnswer());
	}

	// ---- dialogs ----

	/**
	 * Shows a two-button dialog and returns that very dialog (the listeners get it as their
	 * DialogInterface). A null listener just closes the dialog. For a finishing activity the
	 * dialog is returned without being shown; null without an activity.
	 */
	public AlertDialog showConfirmationAlert(Activity activity, String title, String msg, String positiveTitle,
			String negativeTitle, DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		if (activity == null) {
			return null;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(positiveTitle, positiveListener)
				.setNegativeButton(negativeTitle, negativeListener)
				.create();
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * As above; the listener serves the positive button, the negative one only closes the dialog.
	 */
	public AlertDialog showConfirmationAlert(Activity activity, String title, String msg, String positiveTitle,
			String negativeTitle, DialogInterface.OnClickListener positiveListener) {
		return showConfirmationAlert(activity, title, msg, positiveTitle, negativeTitle, positiveListener, null);
	}

	/**
	 * A message with a single OK button; a null listener just closes it.
	 */
	public void showUserAlert(Activity activity, String title, String msg, DialogInterface.OnClickListener okListener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.button_ok, okListener)
				.create()
				.show();
	}

	public void showUserAlert(Activity activity, String title, String msg) {
		showUserAlert(activity, title, msg, null);
	}

	// ---- images ----

	/**
	 * The image file decoded at about the requested size; null for no path, a missing file or
	 * one that cannot be decoded.
	 */
	public Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
		if (path == null || path.length() <= 0 || !new File(path).exists()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = 1;
			if (reqWidth > 0 && reqHeight > 0 && options.outWidth > 0 && options.outHeight > 0) {
				sampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			AppDebugLog.println("OutOfMemoryError in decodeFile of ApplicationData : " + path);
			return null;
		} catch (Exception e) {
			AppDebugLog.println("Exception in decodeFile of ApplicationData : " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * The largest power of two that keeps both sides at least the requested size; at least 1.
	 */
	public int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public Bitmap decodeBitmapFromBytes(byte[] data) {
		if (data == null || data.length <= 0) {
			return null;
		}
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			AppDebugLog.println("OutOfMemoryError in decodeBitmapFromBytes of ApplicationData : " + data.length);
			return null;
		} catch (Exception e) {
			AppDebugLog.println("Exception in decodeBitmapFromBytes of ApplicationData : " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * <app directory>/Images, created when missing; null when it cannot be created.
	 */
	public File getImageDirectory() {
		try {
			File directory = new File(getAppDirectory(), AppConstant.IMAGE_DIR_NAME);
			if (!directory.exists() && !directory.mkdirs()) {
				AppDebugLog.println("Cannot create In getImageDirectory of ApplicationData : " + directory);
				return null;
			}
			return directory;
		} catch (Exception e) {
			AppDebugLog.println("Exception in getImageDirectory of ApplicationData : " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * The id of the named resource in the given R class (e.g. R.drawable.class); -1 if none.
	 */
	public int getResId(String resName, Context ctx, Class<?> resClass) {
		try {
			java.lang.reflect.Field idField = resClass.getDeclaredField(resName);
			return idField.getInt(null);
		} catch (Exception e) {
			AppDebugLog.println("Exception in getResId of ApplicationData : " + resName);
			return -1;
		}
	}

	// ---- dates ----

	/**
	 * Null for a null or empty text or one the format cannot read.
	 */
	public Date getDateFromdateString(SimpleDateFormat format, String dateStr) {
		if (format == null || dateStr == null || dateStr.length() <= 0) {
			return null;
		}
		try {
			synchronized (format) {
				return format.parse(dateStr);
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in getDateFromdateString of ApplicationData : " + dateStr);
			return null;
		}
	}

	public String getDateStringFromDate(SimpleDateFormat format, Date date) {
		if (format == null || date == null) {
			return AppConstant.NULL_STRING;
		}
		synchronized (format) {
			return format.format(date);
		}
	}

	private static final String[] PHONE_BOOK_DATE_PATTERNS = {
			"yyyy-MM-dd", "--MM-dd", "yyyyMMdd", "dd/MM/yyyy", "MM/dd/yyyy", "dd.MM.yyyy", "yyyy-MM-dd'T'HH:mm:ss"
	};

	/**
	 * Reads an Event.START_DATE text in the forms phone books use ("1990-05-12", "--05-12" without
	 * a year, "19900512", "12/05/1990", "12.05.1990", ISO with a time); null if none fits.
	 */
	public Date getPhoneBookContactDateFromDateString(String dateStr) {
		if (dateStr == null || dateStr.trim().length() <= 0) {
			return null;
		}
		String value = dateStr.trim();
		for (String pattern : PHONE_BOOK_DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(value, position);
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}
		// a date followed by a time or zone in some other form
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(value, position);
		if (date != null && position.getIndex() == 10) {
			return date;
		}
		AppDebugLog.println("Unknown date In getPhoneBookContactDateFromDateString of ApplicationData : " + dateStr);
		return null;
	}

	// ---- device, screen and system ----

	public boolean isXLargeScreen() {
		int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayout >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * AppConstant.DEVICE_TABLETS for extra large or at least 600dp wide screens, else
	 * AppConstant.DEVICE_PHONES.
	 */
	public int getDeviceType() {
		if (isXLargeScreen() || context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
			return AppConstant.DEVICE_TABLETS;
		}
		return AppConstant.DEVICE_PHONES;
	}

	/**
	 * Portrait on phones, free on extra large screens.
	 */
	public void setActivityOrientation(Activity activity) {
		if (activity == null) {
			return;
		}
		if (isXLargeScreen()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@SuppressWarnings("deprecation")
	public boolean isMyServiceRunning(Class<?> serviceClass) {
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
			if (services != null) {
				for (ActivityManager.RunningServiceInfo service : services) {
					if (service.service != null && serviceClass.getName().equals(service.service.getClassName())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in isMyServiceRunning of ApplicationData : " + e.getLocalizedMessage());
		}
		return false;
	}

	public String getAppVersionName() {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName != null ? versionName : AppConstant.NULL_STRING;
		} catch (Exception e) {
			AppDebugLog.println("Exception in getAppVersionName of ApplicationData : " + e.getLocalizedMessage());
			return AppConstant.NULL_STRING;
		}
	}

	/**
	 * Opens the app's page in the Play store app, or on the web when there is no store app.
	 */
	public void openApplicationInPlayStore(Context ctx, String packageName) {
		Context starter = ctx != null ? ctx : context;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		if (!(starter instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			starter.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_WEB_URL + packageName));
			if (!(starter instanceof Activity)) {
				webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				starter.startActivity(webIntent);
			} catch (ActivityNotFoundException e1) {
				AppDebugLog.println("Exception in openApplicationInPlayStore of ApplicationData : " + e1.getLocalizedMessage());
			}
		}
	}

	/**
	 * Makes the language the default locale and the locale of the application context's
	 * resources, which the screens take their texts from.
	 */
	@SuppressWarnings("deprecation")
	public void changeAppLanguage(String languageCode) {
		if (languageCode == null || languageCode.length() <= 0) {
			return;
		}
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLocale(locale);
		} else {
			configuration.locale = locale;
		}
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		AppDebugLog.println("In changeAppLanguage of ApplicationData : " + languageCode);
	}

	/**
	 * True when the SIM's contacts (content://icc/adn) can be read.
	 */
	public boolean isSIMAvailable() {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse(SIM_CONTENT_URI), null, null, null, null);
			return cursor != null;
		} catch (Exception e) {
			AppDebugLog.println("Exception in isSIMAvailable of ApplicationData : " + e.getLocalizedMessage());
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The file path of a file:// or content:// Uri (documents, downloads, media); null when it has
	 * none.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getPath(Context ctx, Uri uri) {
		if (ctx == null || uri == null) {
			return null;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx, uri)) {
				String authority = uri.getAuthority();
				String documentId = DocumentsContract.getDocumentId(uri);
				String[] split = documentId.split(":");
				if ("com.android.externalstorage.documents".equals(authority)) {
					if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
						return Environment.getExternalStorageDirectory() + File.separator + split[1];
					}
					return null;
				} else if ("com.android.providers.downloads.documents".equals(authority)) {
					if (documentId.startsWith("raw:")) {
						return documentId.substring("raw:".length());
					}
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
					return getDataColumn(ctx, contentUri, null, null);
				} else if ("com.android.providers.media.documents".equals(authority)) {
					if (split.length < 2) {
						return null;
					}
					Uri contentUri;
					if ("image".equals(split[0])) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(split[0])) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(split[0])) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					} else {
						contentUri = MediaStore.Files.getContentUri("external");
					}
					return getDataColumn(ctx, contentUri, "_id=?", new String[]{split[1]});
				}
				return null;
			}
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				return getDataColumn(ctx, uri, null, null);
			}
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				return uri.getPath();
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in getPath of ApplicationData : " + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * The "_data" column (the file path) of the first row; null when there is none.
	 */
	private static String getDataColumn(Context ctx, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			AppDebugLog.println("Exception in getDataColumn of ApplicationData : " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// ---- ads ----

	/**
	 * Reloads the banner in place after a configuration change and returns the same view (the
	 * screens keep their reference to it); for the pro version it is hidden and not loaded.
	 */
	public AdView renewAd(AdView adView) {
		if (adView == null) {
			return null;
		}
		if (isProVersion()) {
			adView.setVisibility(View.GONE);
			return adView;
		}
		adView.loadAd(new AdRequest.Builder().build());
		AppDebugLog.println("In renewAd of ApplicationData : " + adView.getAdUnitId());
		return adView;
	}

	// ---- notifications ----

	/**
	 * A low importance channel, so the frequent progress updates make no sound.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public NotificationChannel getNotificationChannel(String id, String name, String description) {
		NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(description);
		return channel;
	}

	/**
	 * A builder on the channel from Android O on (the channel is null before O).
	 */
	public Notification.Builder createNotificationBuilder(Context ctx, NotificationChannel channel) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
			return new Notification.Builder(ctx, channel.getId());
		}
		return new Notification.Builder(ctx);
	}

}
