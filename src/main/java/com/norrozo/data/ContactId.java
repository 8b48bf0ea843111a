package com.norrozo.data;

/**
 * A row of table contactId: the phone book contact id (ContactsContract.Contacts._ID) of a contact
 * the app knows in the phone book.
 */
public class ContactId {
	private long id;
	private int contactId;

	public ContactId() {
		id = -1;
		contactId = -1;
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(final int contactId) {
		this.contactId = contactId;
	}
}
