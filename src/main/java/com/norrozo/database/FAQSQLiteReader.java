package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.FAQ;

import java.util.ArrayList;

public class FAQSQLiteReader {

    private String tableName;

    public FAQSQLiteReader() {
        tableName = "FAQ";
    }

    /**
     * Appends rows to the shared FAQ list without clearing it. A null database does nothing.
     * Columns are read by position: id, question, answer, language.
     */
    public void readRecords(SQLiteDatabase database) {
        if (database == null) {
            return;
        }

        Cursor cursor = database.query(tableName, null, null, null, null, null,
                null);

        AppDebugLog.println("Count In readRecords of FAQSQLiteReader : " + cursor.getCount());

        ApplicationData applicationData = ApplicationData.getSharedInstance();
        ArrayList<FAQ> faqs = applicationData.getFaqs();
        //cursor.moveToFirst() == true ensures that the cursor is not empty and there is atleast a single row
        if (cursor != null && cursor.moveToFirst()) {

            do {

                FAQ faq = new FAQ();

                // set the Id parameter
                faq.setId(cursor.getInt(0));

                // set the Question parameter
                faq.setQuestion(cursor.getString(1));

                // set the Answer parameter
                faq.setAnswer(cursor.getString(2));

                // set the Language parameter
                faq.setLanguage(cursor.getString(3));

                // adding the faq to Faq list
                faqs.add(faq);

            } while (cursor.moveToNext());//cursor.moveToNext() == true ensures that there's another row after the current row and returns false otherwise
        }

        cursor.close();
    }

    /**
     * Insert Records of Faq into the table
     *
     * @param database
     * @param faq
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insertRecord(SQLiteDatabase database, FAQ faq) {
        ContentValues values = new ContentValues();

        // Unlike the other tables, the id is written explicitly, so the caller's id is kept rather
        // than generated.
        values.put("id", faq.getId());
        values.put("question", faq.getQuestion());
        values.put("answer", faq.getAnswer());
        values.put("language", faq.getLanguage());

        // The return value is passed back unchanged: the new row id, or -1 on failure.
        long id = database.insert(tableName, null, values);

        AppDebugLog.println("Inserted FAQ record in FAQSQLiteReader : " + id + " : " + faq.getId());

        return id;
    }

    /**
     * Removes rows from the given database,
     * if deleted Faq is not null then it deletes that row else it deletes all rows.
     *
     * @param database
     * @param faq
     * @return the number of rows affected
     */
    public int deleteRecord(SQLiteDatabase database, FAQ faq) {
        // Returns the raw number of rows deleted rather than a boolean. A null faq clears the
        // whole table.
        int rowAffected;

        if (faq == null) {

            rowAffected = database.delete(tableName, null, null);
        } else {
            // this deletes the particular row and returns number of rows affected
            rowAffected = database.delete(tableName, "id=" + faq.getId(), null);
        }

        AppDebugLog.println("rowAffected In deleteRecord of FAQSQLiteReader : " + rowAffected);

        return rowAffected;
    }
}
