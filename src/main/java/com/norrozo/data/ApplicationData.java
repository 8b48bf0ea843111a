package com.norrozo.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;

import com.lps.norrozo.R;
import com.norrozo.custom.AppDebugLog;
import com.norrozo.database.ContactIDSQLiteReader;
import com.norrozo.database.ContactSQLiteReader;
import com.norrozo.database.DataBaseHelper;
import com.norrozo.database.FAQSQLiteReader;
import com.norrozo.database.VCFFileSQLiteReader;
import com.norrozo.interfaces.ActivityInterface;
import com.norrozo.network.ConnectionDetector;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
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

			for (ContactAccount account : contact.getContactAccounts()) {
				if (!mergedContact.getContactAccounts().contains(account)) {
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
			Date usedDate = parseDate(AppConstant.dateTimeFormat, contact.getLastUsedDateTimeStr());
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

		mergedContact.setNoOfTimesUsed(noOfTimesUsed);
		mergedContact.setContactImgCircleColor(contactList.get(0).getContactImgCircleColor());
		mergedContact.setImage(copyImageForMergedContact(imagePath));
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

	private Date parseDate(java.text.SimpleDateFormat format, String dateStr) {
		if (dateStr == null || dateStr.trim().length() <= 0) {
			return null;
		}
		synchronized (format) {
			try {
				return format.parse(dateStr);
			} catch (Exception e) {
				return null;
			}
		}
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
	 * Copies the image to a file of its own in the image directory; "" when there is none.
	 */
	private String copyImageForMergedContact(String imagePath) {
		if (imagePath == null || imagePath.length() <= 0) {
			return AppConstant.NULL_STRING;
		}
		File source = new File(imagePath);
		File directory = getImageDirectory();
		if (!source.exists() || directory == null) {
			return AppConstant.NULL_STRING;
		}
		File copy = new File(directory, String.format(AppConstant.CONTACT_IMAGE_NAME, "merged_" + System.currentTimeMillis()));
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return copy.getAbsolutePath();
		} catch (Exception e) {
			AppDebugLog.println("Exception in copyImageForMergedContact : " + e.getLocalizedMessage());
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
				ArrayList<ContactAccount> ofContact = new ArrayList<ContactAccount>(contact.getContactAccounts());
				if (ofContact.isEmpty()) {
					ofContact.add(getPhoneContactAccount());
				}
				for (ContactAccount account : ofContact) {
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
	 * New ids count up from 1 and skip every number with a 0 digit (the screens test the filter
	 * string with contains("0") for the All account) and the phone account's 9999.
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
				while (String.valueOf(id).contains("0") || id == AppConstant.PHONE_CONTACTS_ACCOUNT_ID) {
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
			if (isOldDBPending()) {
				updateDB(progress);
			}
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
		Date date = parseDate(AppConstant.vcfDateTimeFormat, dateStr);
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


	// ---- part 2: phone book, dialogs, images, dates, device, ads, notifications ----
}
