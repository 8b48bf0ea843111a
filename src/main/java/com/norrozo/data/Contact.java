/*
 * Mutable model of one contact: names, organisation details, image, grouped fields in Group lists,
 * accounts, phone numbers, duplicate contacts, usage counts and list state such as isChecked. Text
 * fields start as empty strings rather than null, and most name setters ignore null to keep that
 * true. The constructor and reset read the accent colour from ApplicationData's shared context, so
 * that instance must exist first. getName builds a display name lazily, and compareTo orders
 * contacts by it case-insensitively.
 */
package com.norrozo.data;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;

import com.lps.norrozo.R;

import java.util.ArrayList;

/**
 * Contains Contact Field Values and UI properties
 *
 */
public class Contact implements Comparable<Contact> {
	private long ID;
	private String contactRowId;
	private String firstFieldValue;
	protected ArrayList<Group> groupList;
	private ArrayList<ContactAccount> contactAccounts;
	private String fname;
	private String lname;
	private String name;
	private String organization;
	private String title;
	private String nickName;
	private String note;
	private String imagePath;
	private Bitmap contactImage;
	private ArrayList<String> phoneNumbers;
	private String phoneBookGroupId;
	private int contactImgCircleColor;
	/**
	 * Public and read or written directly, not through a getter; the copy constructor copies it.
	 */
	public boolean isChecked = false;
	private String lookupKey;
	private boolean isMerged;
	private String duplicateContactIdStr;
	private ArrayList<Contact> duplicateContacts;
	private int noOfTimesUsed;
	private String lastUsedDateTimeStr;
	private boolean shouldAddToPhoneBook;


	public Contact() {
		contactRowId = AppConstant.NULL_STRING;
		firstFieldValue = AppConstant.NULL_STRING;
		groupList = new ArrayList<Group>();
		contactAccounts = new ArrayList<ContactAccount>();
		fname = AppConstant.NULL_STRING;
		lname = AppConstant.NULL_STRING;
		name = AppConstant.NULL_STRING;
		organization = AppConstant.NULL_STRING;
		title = AppConstant.NULL_STRING;
		nickName = AppConstant.NULL_STRING;
		note = AppConstant.NULL_STRING;
		imagePath = AppConstant.NULL_STRING;
		contactImage = null;
		phoneNumbers = new ArrayList<String>();
		phoneBookGroupId = AppConstant.NULL_STRING;
		// The default badge colour is the app's colorAccent resource, resolved through the shared
		// application context.
		contactImgCircleColor = ContextCompat.getColor(ApplicationData.getSharedInstance().getContext(), R.color.colorAccent);
		isChecked = false;
		lookupKey = "";
		isMerged = false;
		duplicateContactIdStr = "";
		duplicateContacts = new ArrayList<Contact>();
		noOfTimesUsed = 0;
		lastUsedDateTimeStr = "";
		shouldAddToPhoneBook = true;
	}

	/**
	 * The list fields get new ArrayLists, so adding or removing items on the copy leaves the
	 * source's lists alone. The Group, ContactAccount and Contact elements, and the Bitmap, are
	 * shared references, not copies.
	 */
	public Contact(Contact contact) {
		contactRowId = contact.getContactRowId();
		firstFieldValue = contact.getFirstFieldValue();
		fname = contact.getFirstName();
		lname = contact.getLastName();
		name = contact.getName();
		organization = contact.getOrganization();
		title = contact.getTitle();
		nickName = contact.getNickName();
		note = contact.getNote();
		imagePath = contact.getImage();
		contactImage = contact.getContactImage();
		phoneBookGroupId = contact.getPhoneBookGroupId();
		lookupKey = contact.getLookupKey();
		duplicateContactIdStr = contact.getDuplicateContactIdStr();
		lastUsedDateTimeStr = contact.getLastUsedDateTimeStr();
		shouldAddToPhoneBook = contact.isShouldAddToPhoneBook();

		contactImgCircleColor = contact.getContactImgCircleColor();
		isChecked = contact.isChecked;
		isMerged = contact.isMerged();
		noOfTimesUsed = contact.getNoOfTimesUsed();

		groupList = new ArrayList<Group>(contact.getGroupList());
		contactAccounts = new ArrayList<ContactAccount>(contact.getContactAccounts());
		phoneNumbers = new ArrayList<String>(contact.getPhoneNumbers());
		duplicateContacts = new ArrayList<Contact>(contact.getDuplicateContacts());
	}

	/**
	 * Clears the contact data and restores the default colour. It keeps contactRowId,
	 * firstFieldValue, lookupKey, isMerged, isChecked, the usage fields, phoneBookGroupId and
	 * duplicateContactIdStr untouched.
	 */
	public void reset() {
		groupList.clear();
		contactAccounts.clear();
		phoneNumbers.clear();
		fname = AppConstant.NULL_STRING;
		lname = AppConstant.NULL_STRING;
		name = AppConstant.NULL_STRING;
		organization = AppConstant.NULL_STRING;
		title = AppConstant.NULL_STRING;
		nickName = AppConstant.NULL_STRING;
		note = AppConstant.NULL_STRING;
		imagePath = AppConstant.NULL_STRING;
		contactImage = null;
		shouldAddToPhoneBook = true;
		contactImgCircleColor = ContextCompat.getColor(ApplicationData.getSharedInstance().getContext(), R.color.colorAccent);
		duplicateContacts.clear();
	}

	public String getContactRowId() {
		return contactRowId;
	}

	public void setContactRowId(final String rowId) {
		contactRowId = rowId;
	}

	public long getId() {
		return ID;
	}

	public void setId(final long id) {
		this.ID = id;
	}

	public boolean isShouldAddToPhoneBook() {
		return shouldAddToPhoneBook;
	}

	public void setShouldAddToPhoneBook(boolean shouldAddToPhoneBook) {
		this.shouldAddToPhoneBook = shouldAddToPhoneBook;
	}

	public String getFirstFieldValue() {
		return firstFieldValue;
	}

	public void setFirstFieldValue(final String firstFieldValue) {
		this.firstFieldValue = firstFieldValue;
	}

	public String getName() {
		// When name is empty it is built from first and last name and stored, so the getter
		// changes state. For example, "Ann" and "Lee" give "Ann Lee", and "Ann" alone gives "Ann".
		// Once stored, later setFirstName calls do not change it. With both names empty it stays
		// "".
		if (name != null && name.length() == 0) {
			if (fname != null && lname != null && fname.length() > 0
					&& lname.length() > 0) {
				name = fname + " " + lname;
			} else if (fname != null && fname.length() > 0) {
				name = fname;
			} else if (lname != null && lname.length() > 0) {
				name = lname;
			}
		}
		return name;
	}

	public void setName(final String name) {
		// A null argument is ignored and the old value kept; the same rule holds for nick name,
		// first and last name, organisation and title.
		if (name != null) {
			this.name = name;
		}
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(final String nickName) {
		if (nickName != null) {
			this.nickName = nickName;
		}
	}

	public String getFirstName() {
		return fname;
	}

	public void setFirstName(final String fname) {
		if (fname != null) {
			this.fname = fname;
		}
	}

	public String getLastName() {
		return lname;
	}

	public void setLastName(final String lname) {
		if (lname != null) {
			this.lname = lname;
		}
	}

	public Bitmap getContactImage() {
		return contactImage;
	}

	public void setContactImage(final Bitmap image) {
		contactImage = image;
	}

	public String getImage() {
		return imagePath;
	}

	public void setImage(final String image) {
		this.imagePath = image;
	}

	/**
	 * Returns the live list, so callers that modify it change this contact directly;
	 * getContactAccounts, getPhoneNumbers and getDuplicateContacts behave the same way.
	 */
	public ArrayList<Group> getGroupList() {
		return groupList;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(final String organization) {
		if (organization != null) {
			this.organization = organization;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		if (title != null) {
			this.title = title;
		}
	}

	public String getNote() {
		return note;
	}

	/**
	 * Unlike the name setters, this one accepts null.
	 */
	public void setNote(final String note) {
		this.note = note;
	}

	public ArrayList<ContactAccount> getContactAccounts() {
		return contactAccounts;
	}

	public String getPhoneBookGroupId() {
		return phoneBookGroupId;
	}

	public void setPhoneBookGroupId(final String groupId) {
		this.phoneBookGroupId = groupId;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public int getContactImgCircleColor() {
		return contactImgCircleColor;
	}

	public void setContactImgCircleColor(final int contactImgCircleColor) {
		this.contactImgCircleColor = contactImgCircleColor;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(final String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public boolean isMerged() {
		return isMerged;
	}

	public void setMerged(final boolean isMerged) {
		this.isMerged = isMerged;
	}

	public ArrayList<Contact> getDuplicateContacts() {
		return duplicateContacts;
	}

	public String getDuplicateContactIdStr() {
		return duplicateContactIdStr;
	}

	public void setDuplicateContactIdStr(final String duplicateContactIdStr) {
		this.duplicateContactIdStr = duplicateContactIdStr;
	}

	public int getNoOfTimesUsed() {
		return noOfTimesUsed;
	}

	public void setNoOfTimesUsed(final int noOfTimesUsed) {
		this.noOfTimesUsed = noOfTimesUsed;
	}

	public String getLastUsedDateTimeStr() {
		return lastUsedDateTimeStr;
	}

	public void setLastUsedDateTimeStr(final String lastUsedDateTimeStr) {
		this.lastUsedDateTimeStr = lastUsedDateTimeStr;
	}

	@Override
	public int compareTo(final Contact another) {
		// Each side sorts by its name, or by firstFieldValue when the name is empty. Case is
		// ignored, so "alice" sorts before "Bob". Calling getName here may also fill in either
		// contact's name.
		final String name = getName();
		final String otherName = another.getName();
		final String fieldValue = getFirstFieldValue();
		final String otherFieldValue = another.getFirstFieldValue();

		return (name.length() > 0 ? name : fieldValue)
				.compareToIgnoreCase(otherName.length() > 0 ? otherName
						: otherFieldValue);
	}
}
