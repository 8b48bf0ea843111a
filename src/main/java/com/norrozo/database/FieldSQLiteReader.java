package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.data.Field;
import com.norrozo.data.Group;

/**
 * Reads and writes the groupField table. Each row belongs to a group through groupId.
 */
public class FieldSQLiteReader {

    private String tableName;

    public FieldSQLiteReader() {
        tableName = "groupField";
    }

    /**
     * readOldRecords and readLatestRecords are identical. Both append the group's field rows to
     * its field list without clearing it, so the group id must already be set.
     */
    public void readOldRecords(Group group, SQLiteDatabase database) {
        if (database == null) {
            return;
        }

        Cursor cursor = database.query(tableName, null, "groupId="
                + group.getId(), null, null, null, null);

        //cursor.moveToFirst() == true ensures that the cursor is not empty and there is atleast a single row
        if (cursor != null && cursor.moveToFirst()) {

            do {

                // Column positions: 0 id, 2 label, 3 value, 4 type. Column 1 is not read here.
                Field field = new Field();

                // set the id parameter
                field.setId(cursor.getInt(0));

                // set the label parameter
                field.setFieldLabel(cursor.getString(2));

                // set the type parameter
                field.setFieldType(cursor.getInt(4));

                // set the value parameter
                field.setFieldValue(cursor.getString(3));

                // adding the field to the group's field list
                group.getFields().add(field);

            } while (cursor.moveToNext());//cursor.moveToNext() == true ensures that there's another row after the current row and returns false otherwise
        }

        cursor.close();
    }

    public void readLatestRecords(Group group, SQLiteDatabase database) {
        if (database == null) {
            return;
        }

        Cursor cursor = database.query(tableName, null, "groupId="
                + group.getId(), null, null, null, null);

        //cursor.moveToFirst() == true ensures that the cursor is not empty and there is atleast a single row
        if (cursor != null && cursor.moveToFirst()) {

            do {

                Field field = new Field();

                // set the id parameter
                field.setId(cursor.getInt(0));

                // set the label parameter
                field.setFieldLabel(cursor.getString(2));

                // set the type parameter
                field.setFieldType(cursor.getInt(4));

                // set the value parameter
                field.setFieldValue(cursor.getString(3));

                // adding the field to the group's field list
                group.getFields().add(field);

            } while (cursor.moveToNext());//cursor.moveToNext() == true ensures that there's another row after the current row and returns false otherwise
        }

        cursor.close();
    }

    /**
     * Insert Records of Field into the table
     *
     * @param database
     * @param groupId
     * @param field
     * @return true if the row was inserted, false if an error occurred
     */
    public boolean insertRecord(SQLiteDatabase database, long groupId,
                                Field field) {
        ContentValues values = new ContentValues();

        // The field label is stored under the column "key".
        values.put("key", field.getFieldLabel());
        values.put("value", field.getFieldValue());
        values.put("type", field.getFieldType());
        values.put("groupId", groupId);

        // The id is set on the field even when insert fails with -1.
        long id = database.insert(tableName, null, values);

        // set the Field's id tuple value
        field.setId(id);

        return id >= 0 ? true : false;
    }

    /**
     * Removes rows from the given database,
     * if deleted Field is not null then it deletes that row else it deletes all rows.
     *
     * @param database
     * @param groupId
     * @param field
     * @return true if at least one row was deleted
     */
    public boolean deleteRecord(SQLiteDatabase database, long groupId,
                                Field field) {
        int rowAffected;

        // Only -1 together with a null field clears the table. Any other call needs a non-null
        // field, and both its id and groupId must match.
        if (groupId == -1 && field == null) {

            rowAffected = database.delete(tableName, null, null);
        } else {
            // this deletes the particular row and returns number of rows affected
            rowAffected = database.delete(tableName, "groupId = ? and id = ?",
                    new String[]{String.valueOf(groupId),
                            String.valueOf(field.getId())});
        }

        return rowAffected > 0 ? true : false;
    }
}
