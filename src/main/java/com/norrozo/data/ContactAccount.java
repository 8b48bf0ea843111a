/*
 * Holds one account as a mutable bean. Each string setter stores AppConstant.NULL_STRING in place
 * of null, so the non-null rule holds. The contact list is created once in the constructor and
 * handed out by getContacts, so callers fill it in place.
 */
package com.norrozo.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An account contacts belong to (name and type as in RawContacts), with its display name, icon and
 * the contacts found in it. The string getters never return null.
 */
public class ContactAccount {
	private int id;
	private String accountName;
	private String accountType;
	private String accountDisplayName;
	private Drawable accountIcon;
	private ArrayList<Contact> contacts;

	public ContactAccount() {
		// -1 is the id until setId is called.
		id = -1;
		accountName = AppConstant.NULL_STRING;
		accountType = AppConstant.NULL_STRING;
		accountDisplayName = AppConstant.NULL_STRING;
		// The icon is the only field that may stay null, since setAccountIcon stores whatever it
		// is given, null included.
		accountIcon = null;
		contacts = new ArrayList<Contact>();
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(final String accountName) {
		this.accountName = accountName == null ? AppConstant.NULL_STRING : accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(final String accountType) {
		this.accountType = accountType == null ? AppConstant.NULL_STRING : accountType;
	}

	public String getAccountDisplayName() {
		return accountDisplayName;
	}

	public void setAccountDisplayName(final String accountDisplayName) {
		this.accountDisplayName = accountDisplayName == null ? AppConstant.NULL_STRING : accountDisplayName;
	}

	public Drawable getAccountIcon() {
		return accountIcon;
	}

	public void setAccountIcon(final Drawable accountIcon) {
		this.accountIcon = accountIcon;
	}

	/**
	 * Returns the list itself, not a copy, so adding to it changes this account; with no setter,
	 * the list object stays the same for the account's life.
	 */
	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	@Override
	public String toString() {
		// Shows only the number of contacts, not the contacts themselves.
		return "ContactAccount [id=" + id + ", accountName=" + accountName + ", accountType=" + accountType
				+ ", accountDisplayName=" + accountDisplayName + ", contacts=" + contacts.size() + "]";
	}
}
