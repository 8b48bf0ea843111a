package com.norrozo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.VCFFile;

import java.io.File;

/**
 * 
 * Reader class to read, insert and delete VCFFile records in database
 *
 */
public class VCFFileSQLiteReader {
		  
	  private String tableName = "VCFFile";
		  
	/**
	 * read records of VCFFile from Database
	 * 
	 * @param db
	 *            : Database Object
	 */
	public void readRecords(SQLiteDatabase db) {

		if(db == null)
			return;
		
			// With no column list the query returns every column in table order, and they are read
			// by position: 0 is id, 1 the file path, 2 the contact count.
			Cursor myCursor = db.query(tableName, null, null, null,
					null, null, null);

			AppDebugLog.println("Count In readRecords of VCFFileSQLiteReader : "+myCursor.getCount());
			ApplicationData appData = ApplicationData.getSharedInstance();

			if (myCursor != null && myCursor.moveToFirst()) {
				do {
					VCFFile vcfFileObj = new VCFFile();

					int id = myCursor.getInt(0);
					String filePath = myCursor.getString(1);
					int contactCount = myCursor.getInt(2);
					File vcfFile = new File(filePath);
					// Rows whose file no longer exists on disk are skipped but stay in the table.
					if(vcfFile.exists())
					{
						vcfFileObj.setId(id);
						vcfFileObj.setContactCount(contactCount);
						vcfFileObj.setFilePath(vcfFile.getAbsolutePath());
						vcfFileObj.setFileName(appData.getVCFFileName(vcfFile.getAbsolutePath()));
						// Appends to the shared list without clearing it first, so a second call
						// adds the same files again.
						appData.getVcfFiles().add(vcfFileObj);
					}
				} while (myCursor.moveToNext());
			}
			
			AppDebugLog.println("Total VCFFile records In readRecords of VCFFileSQLiteReader : "+appData.getVcfFiles().size());
			myCursor.close();
	}

	/**
	 * method to insert Object of VCFFile in Database
	 * @param db : Database
	 * @param inputObject : VCFFile Object
	 * @return : Id of Inserted Object
	 */
	public int insertRecord(SQLiteDatabase db, VCFFile inputObject)
    {
        ContentValues cv = new ContentValues();
         cv.put( "id", inputObject.getId() );
        cv.put( "filePath", inputObject.getFilePath());
        cv.put( "contactCount",inputObject.getContactCount());
         // SQLiteDatabase.insert returns -1 on failure, and that -1 is then stored as the object's
         // id.
         int returnId = (int) db.insert(tableName, null, cv);
         inputObject.setId(returnId);
        AppDebugLog.println("Inserted VCFFile record in VCFFileSQLiteReader : "+returnId+" : "+inputObject.getFilePath());
        return  returnId;
    }
	
	/**
	 * method to delete Object of VCFFile from DataBase
	 * @param db : Database
	 * @param objectToBeDelete : Object to be Deleted
	 * @return : Affected Rows
	 */
	public int deleteRecord(SQLiteDatabase db, VCFFile objectToBeDelete)
    {
		int rowAffected;
		// A null object deletes every row in the table.
		if(objectToBeDelete == null)
			rowAffected = db.delete(tableName , null, null);
		else
			rowAffected = db.delete(tableName , "id="+objectToBeDelete.getId(), null);
		
		AppDebugLog.println("rowAffected In deleteRecord of VCFFileSQLiteReader : "+rowAffected);

        return rowAffected;
    }
}
