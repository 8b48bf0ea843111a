package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.data.Field;
import com.norrozo.data.Group;

import java.util.ArrayList;

/**
 * Reads and writes contactGroup rows keyed by contactId, and passes field work on to
 * FieldSQLiteReader using the group's row id.
 */
public class GroupSQLiteReader {

    private String tableName;

    public GroupSQLiteReader() {
        tableName = "contactGroup";
    }

    /**
     * Appends the contact's groups, each with its fields, to its group list without clearing it.
     * The two read methods differ only in which field reader method they call.
     */
    public void readOldRecords(Contact contact, SQLiteDatabase database) {
        if (database == null) {
            return;
        }

        Cursor cursor = database.query(tableName, null, "contactId="
                + contact.getId(), null, null, null, null);

        //cursor.moveToFirst() == true ensures that the cursor is not empty and there is atleast a single row
        if (cursor != null && cursor.moveToFirst()) {

            do {

                // Column positions: 0 id, 2 type, 3 name. A null name or type leaves the empty
                // default, because Group's setters ignore null.
                Group group = new Group();

                // set the id parameter
                group.setId(cursor.getInt(0));

                // set the name parameter
                group.setGroupName(cursor.getString(3));

                // set the type parameter
                group.setGroupType(cursor.getString(2));

                // Fields are read after setId, because they are selected by the group's id.
                FieldSQLiteReader fieldSQLiteReader = new FieldSQLiteReader();
                fieldSQLiteReader.readOldRecords(group, database);// passing the object of group to add fields

                // adding group to contact's groups list
                contact.getGroupList().add(group);


            } while (cursor.moveToNext());//cursor.moveToNext() == true ensures that there's another row after the current row and returns false otherwise
        }

        cursor.close();
    }

    public void readLatestRecords(Contact contact, SQLiteDatabase database) {
        if (database == null) {
            return;
        }

        Cursor cursor = database.query(tableName, null, "contactId="
                + contact.getId(), null, null, null, null);

        //cursor.moveToFirst() == true ensures that the cursor is not empty and there is atleast a single row
        if (cursor != null && cursor.moveToFirst()) {

            do {

                Group group = new Group();

                // set the id parameter
                group.setId(cursor.getInt(0));

                // set the name parameter
                group.setGroupName(cursor.getString(3));

                // set the type parameter
                group.setGroupType(cursor.getString(2));

                FieldSQLiteReader fieldSQLiteReader = new FieldSQLiteReader();
                fieldSQLiteReader.readLatestRecords(group, database);// passing the object of group to add fields

                // adding group to contact's groups list
                contact.getGroupList().add(group);


            } while (cursor.moveToNext());//cursor.moveToNext() == true ensures that there's another row after the current row and returns false otherwise
        }

        cursor.close();
    }

    /**
     * Insert Records of Group into the table
     *
     * @param database
     * @param contactId
     * @param group
     * @return true if the row was inserted, false if an error occurred
     */
    public boolean insertRecord(SQLiteDatabase database, long contactId,
                                Group group) {
        ContentValues values = new ContentValues();

        values.put("groupType", group.getGroupType());
        values.put("groupName", group.getGroupName());
        values.put("contactId", contactId);

        // The new id is set on the group before the failure check, so a failed insert leaves -1
        // there.
        long id = database.insert(tableName, null, values);

        // set the Group's id tuple value
        group.setId(id);

        if (id < 0) {
            return false;
        }

        // getting list of fields associated with a group
        ArrayList<Field> fieldList = group.getFields();

        // Fields are inserted only when the group row exists, and they take its new id. Their
        // results are not checked, so true comes back even if some fail.
        FieldSQLiteReader fieldSQLiteReader = new FieldSQLiteReader();
        // inserting fields into the database
        for (int i = 0; i < fieldList.size(); i++) {
            fieldSQLiteReader.insertRecord(database, id,
                    fieldList.get(i));
        }

        return true;
    }

    /**
     * Removes rows from the given database,
     * if deleted Group is not null then it deletes that row else it deletes all rows.
     *
     * @param database
     * @param contactId
     * @param group
     * @return true if at least one row was deleted
     */
    public boolean deleteRecord(SQLiteDatabase database, long contactId,
                                Group group) {
        int rowAffected;
        // Only -1 together with a null group clears the table. Otherwise group must be non-null,
        // and both contactId and the group id must match.
        if (contactId == -1 && group == null) {
            rowAffected = database.delete(tableName, null, null);

            // deleting fields of all groups from the database
            deleteField(database, null);

        } else {
            // this deletes the particular row and returns number of rows affected
            rowAffected = database.delete(tableName, "contactId = ? and id = ?",
                    new String[]{String.valueOf(contactId),
                            String.valueOf(group.getId())});

            // Called after the group row is deleted but before its fields are.
            ApplicationData.getSharedInstance().showContactGroupData(group);
            // deleting fields of a group from the database
            deleteField(database, group);
        }
        return rowAffected > 0 ? true : false;
    }

    /**
     * Removes field rows from the given database,
     * if Group is not null then it deletes that group's fields else it deletes all fields.
     *
     * @param database
     * @param group
     */
    private void deleteField(SQLiteDatabase database, Group group) {

        FieldSQLiteReader fieldSQLiteReader = new FieldSQLiteReader();
        if (group == null) {

            // -1 with a null field deletes all rows
            fieldSQLiteReader.deleteRecord(database, -1, null);
        } else {
            // deletes each field row of the group

            ArrayList<Field> fieldList = group.getFields();
            // Only fields in the group's in-memory list are deleted, each matched by group id and
            // field id.
            for (Field field : fieldList) {
                fieldSQLiteReader.deleteRecord(database, group.getId(), field);
            }
        }
    }
}
