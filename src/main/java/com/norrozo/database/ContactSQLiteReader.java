/*
 * Moves contacts between the contact table and the shared ApplicationData contact list, handing
 * each contact's groups to GroupSQLiteReader, which handles group fields through
 * FieldSQLiteReader. Reads walk the table by ascending first name and build a Contact per row from
 * fixed column positions. Each read attaches the contact's groups and fields, appends it to the
 * shared list and reports progress through the ActivityInterface given to the second constructor.
 * Writes store the contact row first and use its id as the key for group rows. A contact's
 * accounts are stored as two parallel '~'-joined strings of names and types, and its duplicate
 * contact ids are joined the same way.
 */
package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.ContactAccount;
import com.norrozo.data.Group;
import com.norrozo.interfaces.ActivityInterface;
import com.lps.norrozo.R;

import java.io.File;
import java.util.ArrayList;

public class ContactSQLiteReader {

    /**
     * Both constructors fix this to the contact table, and every query, update and delete here
     * targets it.
     */
    private String tableName;
    /**
     * Receives progress updates during both read methods, which call it for every row; only the
     * second constructor sets it.
     */
    private ActivityInterface activityInterface;

    public ContactSQLiteReader() {
        tableName = "contact";
    }

    public ContactSQLiteReader(ActivityInterface activityInterface) {
        tableName = "contact";
        this.activityInterface = activityInterface;
    }

    /**
     * Loads only the basic columns of every row (id, names, organization, title, image) with the
     * contact's groups, leaving out account, merge and duplicate data, and fills the first half of
     * the progress bar.
     */
    public ArrayList<Contact> readOldRecords(SQLiteDatabase database) {
        ApplicationData applicationData = ApplicationData.getSharedInstance();
        // The shared list is extended in place, and it is returned unchanged when the database is
        // null.
        ArrayList<Contact> contacts = applicationData.getContacts();
        if (database == null) {
            return contacts;
        }


        // A null column selection returns every column in table order, which the positional getInt
        // and getString calls below rely on; adding or reordering table columns shifts these
        // indexes.
        Cursor cursor = database.query(tableName, null, null, null, null, null,
                "firstName ASC");

        int progress = 0;

        AppDebugLog.println("In readOldRecords of ContactSQLiteReader : " + cursor.getCount());

        if (cursor != null && cursor.moveToFirst()) {

            do {

                progress += 1;
                Contact contact = new Contact();

                // Column positions: 0 id, 1 first name, 2 image path, 3 last name, 4 nickname, 5
                // organization, 6 title, 7 display name.
                contact.setId(cursor.getInt(0));
                contact.setName(cursor.getString(7));
                contact.setFirstName(cursor.getString(1));
                contact.setLastName(cursor.getString(3));
                contact.setNickName(cursor.getString(4));
                contact.setOrganization(cursor.getString(5));
                contact.setTitle(cursor.getString(6));
                contact.setImage(cursor.getString(2));

                // A new reader per row queries the group table by this contact's id, so the id
                // must be set before this call; each group it adds also gets its fields loaded.
                GroupSQLiteReader groupSQLiteReader = new GroupSQLiteReader();

                //read the group list and fields of contact from database
                groupSQLiteReader.readOldRecords(contact, database);//passes the object of contact to show records

                // Computed only after groups and fields are attached, so the value is taken from
                // the loaded data.
                contact.setFirstFieldValue(applicationData.getFirstFieldValueOfContact(contact));
                // A contact already in the shared list, as judged by Contact's equality, is kept
                // and this new object is not added, so repeated reads do not add equal entries
                // twice.
                if (!contacts.contains(contact)) {
                    contacts.add(contact);
                }

                applicationData.showContactData(contact);
                // old records fill the first half of the progress bar
                int total = cursor.getCount() * 2;
                // Integer percentage of twice the row count: with 40 rows the total is 80, row 10
                // gives 1000/80 = 12, and the last row gives 4000/80 = 50.
                int percent = progress * 100 / total;

                activityInterface.setProgressBar(100, percent);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return contacts;

    }

    /**
     * Loads every column, including accounts, merge state, duplicate ids, lookup key and phone
     * book group ids, and reports plain row counts as progress.
     */
    public ArrayList<Contact> readLatestRecords(SQLiteDatabase database) {

        ApplicationData applicationData = ApplicationData.getSharedInstance();
        ArrayList<Contact> contacts = applicationData.getContacts();
        if (database == null) {
            return contacts;
        }

        Cursor cursor = database.query(tableName, null, null, null, null, null,
                "firstName ASC");

        // The row count serves as the progress maximum, and because progress counts from 1 it is
        // also the value reached on the last row, for example 25 of 25.
        int total = cursor.getCount();

        AppDebugLog.println("In readLatestRecords of ContactSQLiteReader : " + total);

        int progress = 0;

        if (cursor != null && cursor.moveToFirst()) {

            do {
                progress += 1;

                Contact contact = new Contact();

                contact.setId(cursor.getInt(0));
                contact.setName(cursor.getString(7));
                // Position 8 holds the row id as a string; the account strings come from 13 and
                // 14, the merge flag from 10, duplicate ids from 11, the lookup key from 12 and
                // the group ids from 15.
                contact.setContactRowId(cursor.getString(8));
                contact.setFirstName(cursor.getString(1));
                contact.setLastName(cursor.getString(3));
                contact.setNickName(cursor.getString(4));
                contact.setOrganization(cursor.getString(5));
                contact.setTitle(cursor.getString(6));
                contact.setImage(cursor.getString(2));
                // The contact's own account list, which is filled in place below.
                ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();
                String accountNameStr = cursor.getString(13);
                String accountTypeStr = cursor.getString(14);

                // Accounts are read only when both the name string and the type string are
                // non-empty; otherwise the contact gets no accounts from this row.
                if (accountNameStr != null && accountNameStr.length() > 0) {
                    //fetching the contact account name and type values
                    if (accountTypeStr != null && accountTypeStr.length() > 0) {

                        // Names and types pair by position, and String.split drops trailing empty
                        // pieces: names 'n1~n2' with types 't1~' give the types array ['t1'], so
                        // the second account gets the type ''.
                        String accountNames[] = accountNameStr.split("~");
                        String accountType;
                        String accountTypes[] = null;
                        if (accountTypeStr != null && accountTypeStr.length() > 0) {
                            accountTypes = accountTypeStr.split("~");
                        }
                        for (int ai = 0; ai < accountNames.length; ai++) {
                            String accountName = accountNames[ai];

                            accountType = "";
                            // This guards positions past the end of the types array, so extra
                            // names pair with an empty type.
                            if (accountTypeStr != null && accountTypeStr.length() > 0 && accountTypes.length > ai) {
                                accountType = accountTypes[ai];
                            }

                            //fetching account already added for particular name and type or not
                            ContactAccount contactAccount = applicationData.getContactAccountByAccountNameType(accountName, accountType);

                            if (contactAccount == null) {
                                //if not added then add
                                contactAccount = new ContactAccount();
                                contactAccount.setAccountName(accountName);
                                contactAccount.setAccountType(accountType);
                                contactAccount.setAccountDisplayName(accountName);

                                // The new account goes to ApplicationData for its details before
                                // the icon check, and it gets the generic group icon only if it
                                // still has no icon afterwards.
                                applicationData.setContactAccountDetails(contactAccount);

                                if (contactAccount.getAccountIcon() == null) {
                                    contactAccount.setAccountIcon(ContextCompat.getDrawable(applicationData.getContext(), R.drawable.group_icon));
                                }
                            }

                            // Keeps one contact from listing the same account object twice when
                            // the names string repeats a name and type pair.
                            if (!contactAccounts.contains(contactAccount)) {
                                contactAccounts.add(contactAccount);
                            }
                            //just for making list of all contact accounts & type available
                            if (contactAccount.getAccountName().length() > 0 && contactAccount.getAccountType().length() > 0) {
                                if (!applicationData.getContactAccounts().contains(contactAccount))
                                    applicationData.getContactAccounts().add(contactAccount);//adding newly added account into array list
                            }
                        }
                    }
                }
                contact.setLookupKey(cursor.getString(12));
                // The merge flag is stored as an integer: 1 means merged, and any other value
                // means not merged.
                contact.setMerged(cursor.getInt(10) == 1 ? true : false);
                String duplicateContactIds = cursor.getString(11);
                // A null or empty duplicate id string leaves the contact's duplicate data
                // untouched.
                if (duplicateContactIds != null && duplicateContactIds.length() > 0)
                    contact.setDuplicateContactIdStr(duplicateContactIds);
                contact.setPhoneBookGroupId(cursor.getString(15));

                GroupSQLiteReader groupSQLiteReader = new GroupSQLiteReader();

                //read the group list and fields of contact from database
                groupSQLiteReader.readLatestRecords(contact, database);//passes the object of contact to show records
                contact.setFirstFieldValue(applicationData.getFirstFieldValueOfContact(contact));
                if (!contacts.contains(contact)) {
                    contacts.add(contact);
                }

                // Unlike the old-record read, this passes the raw row count as the maximum and the
                // row number as the progress.
                activityInterface.setProgressBar(total, progress);
                applicationData.showContactData(contact);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return contacts;

    }

    /**
     * Insert Records of Contact into the table
     *
     * @param database
     * @param contact
     * @return true if the row was inserted, false if an error occurred
     */
    public boolean insertRecord(SQLiteDatabase database, Contact contact) {

        ApplicationData applicationData = ApplicationData.getSharedInstance();
        // These column values mirror the ones readLatestRecords reads back; the id column is left
        // for the database to assign.
        ContentValues values = new ContentValues();

        values.put("firstName", contact.getFirstName());
        values.put("lastName", contact.getLastName());
        values.put("nickName", contact.getNickName());
        values.put("organization", contact.getOrganization());
        values.put("title", contact.getTitle());
        values.put("imagePath", contact.getImage());
        values.put("name", contact.getName());
        values.put("rowId", contact.getContactRowId());

        ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();

        String accountNameStr = "", accountTypeStr = "";

        // Joins accounts in list order: accounts (n1,t1) and (n2,t2) give 'n1~n2' and 't1~t2',
        // which readLatestRecords splits back by position. A contact with no accounts stores two
        // empty strings.
        for (ContactAccount contactAccount : contactAccounts) {
            if (contactAccounts.indexOf(contactAccount) == 0) {
                accountNameStr = contactAccount.getAccountName();
                accountTypeStr = contactAccount.getAccountType();
            } else {
                accountNameStr = accountNameStr + "~" + contactAccount.getAccountName();
                accountTypeStr = accountTypeStr + "~" + contactAccount.getAccountType();
            }
        }

        values.put("accountNameStr", accountNameStr);
        values.put("accountTypeStr", accountTypeStr);
        values.put("lookupKey", contact.getLookupKey());
        values.put("isMerged", contact.isMerged() ? 1 : 0);
        String duplicateContactIds = "";
        ArrayList<Contact> duplicateContacts = contact.getDuplicateContacts();
        // Duplicate contacts are stored by id only and joined the same way, so ids 4 and 9 give
        // '4~9'.
        for (Contact duplicateContact : duplicateContacts) {
            if (duplicateContacts.indexOf(duplicateContact) == 0) {
                duplicateContactIds = Long.toString(duplicateContact.getId());
            } else {
                duplicateContactIds = duplicateContactIds + "~" + Long.toString(duplicateContact.getId());
            }
        }
        values.put("duplicateContactIds", duplicateContactIds);
        values.put("groupIds", contact.getPhoneBookGroupId());

        // SQLiteDatabase.insert returns -1 on error; in that case nothing else is written and the
        // contact keeps its previous id.
        long id = database.insert(tableName, null, values);

        if (id < 0) {
            return false;
        }

        // set the contact's id tuple value
        contact.setId(id);

        // getting list of groups associated with a contact
        ArrayList<Group> groupList = contact.getGroupList();

        // Group rows are keyed by the new contact id, so they are written only after the contact
        // row succeeds. Each group insert also writes that group's fields and stores the new group
        // id on the group. Group results are not checked, so the return value reflects only the
        // contact row.
        GroupSQLiteReader groupSQLiteReader = new GroupSQLiteReader();

        // inserting groups into the database
        for (int i = 0; i < groupList.size(); i++) {
            groupSQLiteReader.insertRecord(database, id, groupList.get(i));
        }

        applicationData.showContactData(contact);

        return true;
    }

    /**
     * Rewrites every stored column of the row whose id equals the contact's id, then replaces its
     * group rows; the contact must already carry the id that insertRecord assigned.
     */
    public void updateRecord(SQLiteDatabase database, Contact contact) {

        ApplicationData applicationData = ApplicationData.getSharedInstance();

        long id = contact.getId();

        ContentValues values = new ContentValues();
        values.put("firstName", contact.getFirstName());
        values.put("lastName", contact.getLastName());
        values.put("nickName", contact.getNickName());
        values.put("organization", contact.getOrganization());
        values.put("title", contact.getTitle());
        values.put("imagePath", contact.getImage());
        values.put("name", contact.getName());
        values.put("rowId", contact.getContactRowId());

        ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();

        String accountNameStr = "", accountTypeStr = "";

        for (ContactAccount contactAccount : contactAccounts) {
            if (contactAccounts.indexOf(contactAccount) == 0) {
                accountNameStr = contactAccount.getAccountName();
                accountTypeStr = contactAccount.getAccountType();
            } else {
                accountNameStr = accountNameStr + "~" + contactAccount.getAccountName();
                accountTypeStr = accountTypeStr + "~" + contactAccount.getAccountType();
            }
        }

        values.put("accountNameStr", accountNameStr);
        values.put("accountTypeStr", accountTypeStr);
        values.put("lookupKey", contact.getLookupKey());
        values.put("isMerged", contact.isMerged() ? 1 : 0);
        String duplicateContactIds = "";
        ArrayList<Contact> duplicateContacts = contact.getDuplicateContacts();
        for (Contact duplicateContact : duplicateContacts) {
            if (duplicateContacts.indexOf(duplicateContact) == 0) {
                duplicateContactIds = Long.toString(duplicateContact.getId());
            } else {
                duplicateContactIds = duplicateContactIds + "~" + Long.toString(duplicateContact.getId());
            }
        }
        values.put("duplicateContactIds", duplicateContactIds);
        values.put("groupIds", contact.getPhoneBookGroupId());

        // The id is built directly into the where clause, and the affected row count is not used.
        database.update(tableName, values, "id=" + id, null);

        // getting list of groups associated with a contact
        ArrayList<Group> groupList = contact.getGroupList();

        GroupSQLiteReader groupSQLiteReader = new GroupSQLiteReader();

        // updating groups into the database
        for (int i = 0; i < groupList.size(); i++) {
            // Each group is deleted by contact id and its current group id, which also removes its
            // field rows, and is then inserted again. That insert gives the group and its fields
            // new row ids, so ids held before the update no longer match the table.
            groupSQLiteReader.deleteRecord(database, id, groupList.get(i));
            groupSQLiteReader.insertRecord(database, id, groupList.get(i));
        }

        applicationData.showContactData(contact);
    }

    /**
     * Writes only the two account columns and leaves names, groups and the other columns as
     * stored. The accounts are joined exactly as in insertRecord, so readLatestRecords can split
     * them back.
     */
    public void updateOnlyContactAccount(SQLiteDatabase database, Contact contact) {

        AppDebugLog.println("In updateOnlyContactAccount of ContactSQLiteReader : " + contact.getId());
        ApplicationData applicationData = ApplicationData.getSharedInstance();

        long id = contact.getId();

        ContentValues values = new ContentValues();

        ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();

        String accountNameStr = "", accountTypeStr = "";

        for (ContactAccount contactAccount : contactAccounts) {
            if (contactAccounts.indexOf(contactAccount) == 0) {
                accountNameStr = contactAccount.getAccountName();
                accountTypeStr = contactAccount.getAccountType();
            } else {
                accountNameStr = accountNameStr + "~" + contactAccount.getAccountName();
                accountTypeStr = accountTypeStr + "~" + contactAccount.getAccountType();
            }
        }

        AppDebugLog.println("account Name&Type Str In updateOnlyContactAccount of ContactSQLiteReader : " + contact.getName() + " : " + accountNameStr + " : " + accountTypeStr);

        values.put("accountNameStr", accountNameStr);
        values.put("accountTypeStr", accountTypeStr);

        database.update(tableName, values, "id=" + id, null);

        applicationData.showContactData(contact);
    }

    /**
     * Removes rows from the given database,
     * if deleted Contact is not null then it deletes that row else it deletes all rows.
     *
     * @param database
     * @param contact
     * @return true if at least one row was deleted
     */
    public boolean deleteRecord(SQLiteDatabase database, Contact contact) {
        int rowAffected;
        // A null contact clears the whole contact table and then every group row and field row.
        if (contact == null) {

            rowAffected = database.delete(tableName, null, null);

            // deleting groups of all contacts from the database
            deleteGroup(database, null);

        } else {

            long idToDelete = contact.getId();

            // The contact's image file is removed from storage before its row is deleted; the
            // result of File.delete is ignored, so a missing file does not stop the row deletion.
            String imagePath = contact.getImage();
            if (imagePath != null) {
                File imgFile = new File(imagePath);
                imgFile.delete();
            }

            // this deletes the particular row and returns number of rows affected
            rowAffected = database.delete(tableName, "id=" + idToDelete, null);

            // deleting groups of a contact from the database
            deleteGroup(database, contact);//passes the object of contact to delete records
        }

        AppDebugLog.println("rowAffected In deleteRecord of ContactSQLiteReader : " + rowAffected);

        // The result reflects only the contact rows removed, not the group or field rows.
        return rowAffected > 0 ? true : false;
    }

    /**
     * Removes group rows from the given database,
     * if Contact is not null then it deletes that contact's groups else it deletes all groups.
     *
     * @param database
     * @param contact
     */
    private void deleteGroup(SQLiteDatabase database, Contact contact) {

        GroupSQLiteReader groupSQLiteReader = new GroupSQLiteReader();
        if (contact == null) {

            // GroupSQLiteReader treats -1 with a null group as delete-all, which also clears every
            // field row.
            groupSQLiteReader.deleteRecord(database, -1, null);
        } else {

            // Only groups present in the contact's in-memory list are removed, each matched by
            // contact id and group id, together with that group's fields.
            ArrayList<Group> groupList = contact.getGroupList();
            for (int i = 0; i < groupList.size(); i++) {
                groupSQLiteReader.deleteRecord(database, contact.getId(), groupList.get(i));
            }
        }
    }
}
