/*
 * Holds the app's shared constants: separators, field type codes, preference keys with their
 * defaults, tab and sort ids, validation patterns, date formats, request templates and two enums
 * with fixed integer codes. The class is abstract and has only static members, so it is never
 * created. Its single method, displayMessage, sends a broadcast carrying a text message.
 */
package com.norrozo.data;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class AppConstant {
	public static final boolean PRODUCTION_DEBUG = true;
	public static final boolean FILE_DEBUG = false;
	public static final String LBL_CUSTOM = "Custom";
	/**
	 * A format pattern: String.format with an id fills the %s, so an id of 42 gives
	 * contact_img_42.jpg.
	 */
	public static final String CONTACT_IMAGE_NAME = "contact_img_%s.jpg";
	/**
	 * Contact and Field use this empty string as the default for text fields instead of null, so
	 * callers can test length without a null check first.
	 */
	public static final String NULL_STRING = "";
	/**
	 * This constant, ACCOUNTS_SEPERATOR, IM_CHARACTER and SEPERATOR all hold the same tilde, so as
	 * strings they are interchangeable.
	 */
	public static final String DUPLICATE_CONTACT_IDS_SEPERATOR = "~";
	public static final String COUNTRY_CODE_PREFIX = "+";
	public static final String SPACE_CHARACTER = " ";
	public static final String ACCOUNTS_SEPERATOR = "~";
	public static final String IMAGE_DIR_NAME = "Images";
	public static final String APP_TAG = "Contact Merger";
	/**
	 * The action of the broadcast sent by displayMessage. A receiver must register for exactly
	 * this action string to get the message.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.lps.norrozo.DISPLAY_MESSAGE";
	/**
	 * Three seconds in milliseconds: 3 * 1000 = 3000.
	 */
	public static final long SPLASH_SCREEN_TIMEOUT = 3 * 1000;
	/**
	 * displayMessage stores the message text under this intent extra key, so a receiver reads the
	 * text back with the same key.
	 */
	public static final String PREFRENCE_EXTRA_INFO = "extrainfo";
	public static final int SHOW_DIALOG_NEVER = -1;

	//Group Fields
	public static final int INDEX_CONTACT_GROUP_ACCOUNT = 1;
	/**
	 * The group indices run from 1 to 7 and none uses 0. They do not line up one to one with the
	 * CONTACT_GROUP_ name strings below.
	 */
	public static final int INDEX_CONTACT_GROUP_PHONE = 2;
	public static final int INDEX_CONTACT_GROUP_EMAIL = 3;
	public static final int INDEX_CONTACT_GROUP_WEBSITE = 4;
	public static final int INDEX_CONTACT_GROUP_IM = 5;
	public static final int INDEX_CONTACT_GROUP_ADDRESS = 6;
	public static final int INDEX_CONTACT_GROUP_OTHER = 7;
	
	public static final String CONTACT_GROUP_GROUP_MEMBERSHIP = "GroupMemberShip";
	public static final String CONTACT_GROUP_ACCOUNT = "Account";
	public static final String CONTACT_GROUP_EVENT = "Event";
	public static final String CONTACT_GROUP_PHONE = "Phone";
	public static final String CONTACT_GROUP_ADDRESS = "Address";
	public static final String CONTACT_GROUP_EMAIL = "Email";
	public static final String CONTACT_GROUP_SIP = "SIP";
	public static final String CONTACT_GROUP_IM = "IM";
	public static final String CONTACT_GROUP_WEBSITE = "Website";
	public static final String CONTACT_GROUP_RELATION = "Relation";

	//Event FIelds
	public static final int BIRTHDAY_FIELD_TYPE = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
	public static final int ANNIVERSARY_FIELD_TYPE = ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
	public static final int OTHER_FIELD_TYPE = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;

	//Phone field types
	public static final int Field_TYPE_CUSTOM = ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM;
	/**
	 * These literals equal ContactsContract Phone TYPE_CUSTOM, TYPE_HOME, TYPE_MOBILE, TYPE_WORK
	 * and TYPE_OTHER. Codes 4 to 6 have no constant here.
	 */
	public static final int PHONE_TYPE_CUSTOM = 0;
	public static final int PHONE_TYPE_HOME = 1;
	public static final int PHONE_TYPE_MOBILE = 2;
	public static final int PHONE_TYPE_WORK = 3;
	public static final int PHONE_TYPE_OTHER = 7;

	//Email field types
	public static final int EMAIL_TYPE_CUSTOM = 0;
	public static final int EMAIL_TYPE_HOME = 1;
	public static final int EMAIL_TYPE_WORK = 2;
	public static final int EMAIL_TYPE_OTHER = 3;
	public static final int EMAIL_TYPE_MOBILE = 4;

	//OTHER FIELD
	public static final String FIELD_TYPE = "FIELDTYPE";
	public static final String PARAM_TYPE = "TYPE";
	public static final String PARAM_VALUE = "VALUE";

	//IM FIELD
	public static final int IM_TYPE_CUSTOM = ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM;
	public static final int IM_TYPE_HOME = 1;
	public static final int IM_TYPE_WORK = 2;
	public static final int IM_TYPE_OTHER = 3;
	public static final int FIELD_IM_TYPE = 3;
	public static final String IM_CHARACTER = "~";

	//ADDRESS
	public static final int ADDRESS_TYPE_CUSTOM = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
	public static final int ADDRESS_TYPE_HOME = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
	public static final int ADDRESS_TYPE_WORK = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
	public static final int ADDRESS_TYPE_OTHER = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;

	public static final String SEPERATOR = "~";
	public static final String SEPERATOR1 = ";";

	public static final String UNKNOWN_CONTACT_NAME = "UnKnown";
	public static final int CONTACTS_ADD = 0;
	public static final int CONTACTS_DELETE_ADD = 1;

	public static final int CELL_TYPE_SECTION = 0;
	public static final int CELL_TYPE_GENERAL = 1;

	public static final int TAB_CONTACTS_LIST = 0;
	public static final int TAB_MANAGE_CONTACTS = 1;
	public static final int TAB_MERGED_CONTACTS = 2;
	public static final int TAB_EXPORT_CONTACTS = 3;
	public static final int TAB_DELETE_CONTACTS = 4;
	public static final int TAB_PRO_VERSION = 5;

	public static final int CONTACT_UPDATE_ACCOUNTS = 1;
	public static final int CONTACT_UPDATE_USAGES = 2;

	public static final int SORT_ON_NAME = 0;
	public static final int SORT_ON_LAST_USAGE = 1;

	public static final String ENGLISH_LANGUAGE_CODE = "en";

	public static final int ALL_CONTACTS_ACCOUNT_ID = 0;

	public static final int PHONE_CONTACTS_ACCOUNT_ID = 9999;


	public static final String ACCOUNT_NAME_PHONE = "PHONE";
	public static final String ACCOUNT_TYPE_PHONE = "vnd.sec.contact.phone";

	public static final String ACCOUNT_NAME_SIM1 = "SIM1";
	public static final String ACCOUNT_TYPE_SIM1 = "vnd.sec.contact.sim";


	public static final String ACCOUNT_NAME_SIM2 = "SIM2";
	public static final String ACCOUNT_TYPE_SIM2 = "vnd.sec.contact.sim2";


	public static final int MIN_DIGITS_PHONE_NUMBER = 7;
	public static final int DEFAULT_DELAY = 500;

	public static final int CONSECUTIVE_DIFF_COLORS = 5;

	/**
	 * An optional leading plus sign followed by 10 to 13 digits and nothing else. "+1234567890"
	 * has 10 digits and matches; "123456789" has 9 and fails; a space anywhere fails.
	 */
	public static final String PHONE_VALIDATION = "^[+]?[0-9]{10,13}$";
	public static final String EMAIL_VALIDATION = "[a-zA-Z0-9._-]+@[a-zA-Z]+\\.+[a-zA-Z]+";
	public static final String URL_VALIDATION = "(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?";

	/**
	 * Preference keys are paired with a DEFAULT_ constant of the same meaning where one is given;
	 * a few keys, such as KEY_APP_VERSION_CONTENT, have none.
	 */
	public static final String KEY_SHOULD_READ_CONTACT_ACCOUNTS = "shouldReadContactAccounts";
	public static final boolean DEFAULT_SHOULD_READ_CONTACT_ACCOUNTS = true;

	public static final String KEY_MANAGE_SCREEN_ACCOUNT_FILTER = "defaultFilterGroup";
	public static final String DEFAULT_ACCOUNT_FILTER = "";

	//View Animation
	public static final int FADE_ANIMATION_DURATION = 500;

	public static final String EXTRA_PHONEBOOK_GROUP_TITLE = "Neither Group";
	public static final int EXTRA_PHONEBOOK_GROUP_ID = -1;

	public static final int MERGED_CONTACTS_COUNT_TO_SHOW_ALERT = 5;

	//VCF EXPORT IMPORT
	public static final String VCF_CONTACT_ACCOUNT_TYPE = "Contact_Account";
	public static final String VCF_FILE_NAME_PREFIX = "Conatct_Merger_";
	public static final String VCF_DIR_NAME = "VCFs";
	public static final String VCF_FILE_NAME = "Conatct_Merger_%s.vcf";
	public static final String VCF_EMAIL_SUBJECT = "Contact Merger VCF";

	//Contact Circle View
	public static final String EXTRA_CHARACTER = "#";
	/**
	 * Aliases EXTRA_CHARACTER, so both always hold "#".
	 */
	public static final String CONTACT_CIRCLE_FIRST_LETTER_NO_NAME = EXTRA_CHARACTER;

	/**
	 * These static formatters take the device locale when the class loads. Here "hh ... a" gives a
	 * 12-hour clock with an AM/PM marker, while the vcf formats below use HH for a 24-hour clock.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"dd/MM/yyyy hh:mm a", Locale.getDefault());
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd/MM/yyyy", Locale.getDefault());

	public static final String DIR_NAME = "Contact Merger";

	public static final int DEFAULT_NO_OF_TIMES_APP_OPENED = 0;
	public static final int NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG = 6;
	public static final String KEY_NO_OF_TIMES_APP_OPENED = "noOfTimesAppOpened";
	public static final String KEY_APP_VERSION_CONTENT = "appVersionContent";

	public static final String KEY_PRO_VERSION = "isProVersion";
	public static final boolean DEFAULT_PRO_VERSION = false;
	public static final String KEY_SHOULD_RESET_ACCOUNT_FILTER = "shouldResetAccountFilter";
	public static final boolean DEFAULT_SHOULD_RESET_ACCOUNT_FILTER = true;
	public static final String KEY_REMOVE_SCREEN_ACCOUNT_FILTER = "removeScreenAccountFilter";

	public static final String KEY_LATEST_APP_CONTENT = "latestAppContent";
	public static final String DEFAULT_LATEST_APP_CONTENT = "";
	public static final String KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG = "shouldProVersionDialogShow";
	public static final boolean DEFAULT_SHOW_PRO_VERSION_PURCHASE_DIALOG = false;
	public static final int NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG = 4;

	public static final int DEVICE_TABLETS = 1;
	public static final int DEVICE_PHONES = 2;
	public static final int DEVICE_ALL = 3;

	//No of times App opened To show Dialog
	public static final int DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP = 0;
	public static final String KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP = "noOfTimesAppOpenedForLatestApp";
	public static final String KEY_APP_LANG = "appLanguage";

	//SQLite
	public static final String sqliteDBVersion = "sqliteDBVersion";
	public static final int defaultSQLiteDBVersion = 1;

	public static final long TIMER_START_DELAY = 50;

	public static final String ACCOUNT_PHONE = null;

	public static final String KEY_IS_READ_FINISH = "isReadFinish";

	/**
	 * The codes start at 1, so getValue is one more than ordinal(). Use getValue when a request
	 * type's number is needed.
	 */
	public enum HttpRequestType {
		LatestApplicationRequest(1), FAQRequest(2);

		private final int value;

		private HttpRequestType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	//Network Http Resposnes Code

	public enum HTTPResponseCode {
		/**
		 * These codes happen to equal the ordinals 0 to 4, but they are stored explicitly so that
		 * reordering the constants does not change them. Compare by getValue.
		 */
		ServerError(0), Success(1), NoLatestApplication(2), UpdateAvailable(3), UpdateNotAvailable(4);
		private final int value;

		private HTTPResponseCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	public static final SimpleDateFormat VERSION_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.getDefault());
	/**
	 * No locale is given here, so the MMM month abbreviation follows the default locale.
	 */
	public static final SimpleDateFormat CALL_LOG_DATE_TIME_FORMAT = new SimpleDateFormat(
			"MMM dd HH:mm");
	/**
	 * Produces only digits and underscores, with no slashes, spaces or colons.
	 */
	public static final SimpleDateFormat vcfDateTimeFormat = new SimpleDateFormat(
			"dd_MM_yyyy_HH_mm_ss", Locale.getDefault());
	public static final SimpleDateFormat vcfDateTimeDisplayFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss", Locale.getDefault());

	//Latest Application Request
	public static final String LATEST_APPLICATION_URL = "getlatestapp.php";
	public static final String FAQ_URL = "getMergerFaqsList.php";

	public static final String SERVER_IMG_URL = "http://server.example/crossappad";
	public static final String SERVER_MAIN_URL = "http://server.example/crossappad/webservices/";
	/**
	 * Fill it with String.format, package name first and language second. For example, ("pkg",
	 * "en") gives <data><appPkgName>pkg</appPkgName><lang>en</lang></data>.
	 */
	public static final String POST_LATEST_APPLICATION_REQ = "<data><appPkgName>%s</appPkgName><lang>%s</lang></data>";
	public static final int DB_VERSION = 5;

	//FAQ
	public static final String KEY_FAQ_VERSION = "faqVersion";
	/**
	 * It takes two %s values in order: the package, then the version.
	 */
	public static final String POST_FAQ_REQ = "<data><package>%s</package><version>%s</version></data>";
	public static final int DEFAULT_FAQ_VERSION = 0;

	public static final String KEY_IS_EXPORT_TAB_NEW = "isExportTabNew";
	public static final String KEY_IS_DELETE_TAB_NEW = "isDeleteTabNew";
	public static final boolean DEFAULT_IS_EXPORT_TAB_NEW = true;
	public static final boolean DEFAULT_IS_DELETE_TAB_NEW = true;

	/**
	 * Sends an asynchronous broadcast and returns at once; only receivers registered for
	 * DISPLAY_MESSAGE_ACTION get it. The msg is attached under PREFRENCE_EXTRA_INFO.
	 */
	public static void displayMessage(final Context context, final String msg) {
		final Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(PREFRENCE_EXTRA_INFO, msg);
		context.sendBroadcast(intent);
	}

	public static final String LOGS_FILE_NAME = "DEBUG_LOGS_FILE.txt";
}
