/*
 * Keeps persisted XML records in one SQLite table, xmlRecords, whose file sits at a fixed path
 * under recordDir. Each row maps to a PersistEntry. Lookup, update and delete match rows by name,
 * though the table has no unique or primary key constraint. Each access method opens the database
 * and then resets the file's permissions. Failures are caught inside each method and become a
 * null, -1 or silent result instead of an exception.
 */
package com.zalvidor.emdk.mxframework.mxpersistcsp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XmlRecordDatabase extends SQLiteOpenHelper {
	
	public XmlRecordDatabase (Context context) {
		// The database name carries the full recordDir path, which is the same file the access
		// methods adjust permissions on, and version 1 means onUpgrade runs only once this number
		// is raised.
		super(context, recordDir + "persistentXmlRecords", null, 1);
	}
	
	PersistEntry getRecord (String xmlRecordName) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			File sysDbFile = new File(recordDir + File.separator + "persistentXmlRecords");
	    	// Clearing read and write for everyone before granting them to the owner leaves the
	    	// file readable and writable by its owner only, while execute is granted to all users.
	    	sysDbFile.setExecutable(true, false);
	    	sysDbFile.setReadable(false, false);
	    	sysDbFile.setReadable(true, true);
	    	sysDbFile.setWritable(false, false);
	    	sysDbFile.setWritable(true, true);
	    	// Columns are asked for in a fixed order, so the indexes 0 to 9 below line up with the
	    	// PersistEntry constructor's arguments. If several rows share the name, only the first
	    	// returned is used.
	    	cursor = db.query("xmlRecords", new String[] {"id", "name", "version", "path", "xmlOrder", "persistIfError", "reapply", "profileMethod", "profileFile", "profileData"}, "name=?", new String[] { xmlRecordName }, null, null, null, null);
	    	if (cursor != null) cursor.moveToFirst();
	    	// Numeric columns are read as strings and parsed. A null value throws
	    	// NumberFormatException, which the catch turns into a null result.
	    	int rowId = Integer.parseInt(cursor.getString(0));
	    	String name = cursor.getString(1);
	    	String version = cursor.getString(2);
	    	String path = cursor.getString(3);
	    	int order = Integer.parseInt(cursor.getString(4));
	    	int persistIfError = Integer.parseInt(cursor.getString(5));
	    	int reapply = Integer.parseInt(cursor.getString(6));
	    	int profileMethod = Integer.parseInt(cursor.getString(7));
	    	String profileFile = cursor.getString(8);
	    	String profileData = cursor.getString(9);
	    	PersistEntry result = new PersistEntry(rowId, name, version, path, order, persistIfError, reapply, profileMethod, profileFile, profileData);
	    	cursor.close();
			db.close();
			return result;
		} catch (Exception e) {
			// A name with no record leaves the cursor empty; close it all the same
			if (cursor != null) cursor.close();
		}
		
		// Reached when the name has no row or any read or parse fails.
		return null;
	}
	
	public List<PersistEntry> getAllRecords () {
		try {
			List<PersistEntry> recordList = new ArrayList<PersistEntry>();
			SQLiteDatabase db = this.getWritableDatabase();
			File sysDbFile = new File(recordDir + File.separator + "persistentXmlRecords");
	    	// Same permission reset as in getRecord.
	    	sysDbFile.setExecutable(true, false);
	    	sysDbFile.setReadable(false, false);
	    	sysDbFile.setReadable(true, true);
	    	sysDbFile.setWritable(false, false);
	    	sysDbFile.setWritable(true, true);
			// SELECT * relies on the column order in onCreate. Name breaks ties in order: orders
			// 2, 1, 1 with names c, b, a come back as a, b, c.
			String selectedRecord = "SELECT  * FROM xmlRecords ORDER BY xmlOrder ASC, name ASC";
			Cursor cursor = db.rawQuery(selectedRecord, null);
			if (cursor.moveToFirst()) {
				do {
					PersistEntry recordTemp = new PersistEntry();
					recordTemp.setRowId(Integer.parseInt(cursor.getString(0)));
					recordTemp.setName(cursor.getString(1));
					recordTemp.setVersion(cursor.getString(2));
					// The path column becomes the entry's description, and reapply at index 6
					// becomes its status, matching how insertRecord and updateRecord write them.
					recordTemp.setDescription(cursor.getString(3));
					recordTemp.setOrder(Integer.parseInt(cursor.getString(4)));
					recordTemp.setIfError(Integer.parseInt(cursor.getString(5)));
					recordTemp.setStatus(Integer.parseInt(cursor.getString(6)));
					recordTemp.setProfileMethod(Integer.parseInt(cursor.getString(7)));
					recordTemp.setProfileFile(cursor.getString(8));
					recordTemp.setProfileData(cursor.getString(9));
					recordList.add(recordTemp);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			// An empty table yields an empty list, whereas null means an exception occurred.
			return recordList;
		} catch (Exception e) {}
		
		return null;
	}
	
	void insertRecord (PersistEntry xmlRecord) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			File sysDbFile = new File(recordDir + File.separator + "persistentXmlRecords");
	    	sysDbFile.setExecutable(true, false);
	    	sysDbFile.setReadable(false, false);
	    	sysDbFile.setReadable(true, true);
	    	sysDbFile.setWritable(false, false);
	    	sysDbFile.setWritable(true, true);
			ContentValues records = new ContentValues();
			// The id value is copied from the entry, not generated by SQLite, and nothing stops
			// two rows from sharing a name or id.
			records.put("id", xmlRecord.getRowId());
			records.put("name", xmlRecord.getName());
			records.put("version", xmlRecord.getVersion());
			records.put("path", xmlRecord.getDescription());
			records.put("xmlOrder", xmlRecord.getOrder());
			records.put("persistIfError", xmlRecord.getIfError());
			records.put("reapply", xmlRecord.getStatus());
			records.put("profileMethod", xmlRecord.getProfileMethod());
			records.put("profileFile", xmlRecord.getProfileFile());
			records.put("profileData", xmlRecord.getProfileData());
			db.insert("xmlRecords", null, records);
			db.close();
		} catch (Exception e) { String temp = e.getMessage(); }
	}
	
	public int updateRecord(PersistEntry categoryRecord) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			File sysDbFile = new File(recordDir + File.separator + "persistentXmlRecords");
	    	sysDbFile.setExecutable(true, false);
	    	sysDbFile.setReadable(false, false);
	    	sysDbFile.setReadable(true, true);
	    	sysDbFile.setWritable(false, false);
	    	sysDbFile.setWritable(true, true);
			ContentValues records = new ContentValues();
			// Every column except id is rewritten for the rows matched by name, so this method
			// cannot rename an entry.
			records.put("name", categoryRecord.getName());
			records.put("version", categoryRecord.getVersion());
			records.put("path", categoryRecord.getDescription());
			records.put("xmlOrder", categoryRecord.getOrder());
			records.put("persistIfError", categoryRecord.getIfError());
			records.put("reapply", categoryRecord.getStatus());
			records.put("profileMethod", categoryRecord.getProfileMethod());
			records.put("profileFile", categoryRecord.getProfileFile());
			records.put("profileData", categoryRecord.getProfileData());
			// Returns how many rows changed, 0 when no row has this name and -1 only when an
			// exception is thrown. String.valueOf turns a null name into the text "null".
			return db.update("xmlRecords", records, "name = ?", new String[] { String.valueOf(categoryRecord.getName()) });
		} catch (Exception e) {}
		return -1;
	}
	
	public void deleteRecord(PersistEntry xmlRecord) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			File sysDbFile = new File(recordDir + File.separator + "persistentXmlRecords");
	    	sysDbFile.setExecutable(true, false);
	    	sysDbFile.setReadable(false, false);
	    	sysDbFile.setReadable(true, true);
	    	sysDbFile.setWritable(false, false);
	    	sysDbFile.setWritable(true, true);
			// Removes every row with the entry's name. A name with no rows deletes nothing and
			// raises no error.
			db.delete("xmlRecords", "name = ?", new String[] { String.valueOf(xmlRecord.getName()) });
			db.close();
		} catch (Exception e) {}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			File osDestinationDir = new File(recordDir);
			if (!osDestinationDir.exists()) {
				Log.i("MxPersistCSPService", "DatabaseHandler: Making " + recordDir);
				// mkdirs also creates any missing parents of recordDir.
				osDestinationDir.mkdirs();
			}
			String CREATE_XML_RECORDS_TABLE = "CREATE TABLE xmlRecords("
			+ "id INTEGER,"
			+ "name TEXT,"
			+ "version TEXT,"
			+ "path TEXT,"
			+ "xmlOrder INTEGER,"
			+ "persistIfError INTEGER,"
			+ "reapply INTEGER,"
			+ "profileMethod INTEGER,"
			+ "profileFile TEXT,"
			+ "profileData TEXT)";
			db.execSQL(CREATE_XML_RECORDS_TABLE);
			
			// After the table exists, each directory from /enterprise/usr down to recordDir gets
			// read and execute for all users and write for its owner only, so other users can
			// traverse down to the database file.
			File usrDir = new File(File.separator + "enterprise" + File.separator + "usr");
			usrDir.setExecutable(true, false);
			usrDir.setReadable(true, false);
			usrDir.setWritable(false, false);
			usrDir.setWritable(true, true);
				
			File persistDir = new File(File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist");
			persistDir.setExecutable(true, false);
			persistDir.setReadable(true, false);
			persistDir.setWritable(false, false);
			persistDir.setWritable(true, true);
			
			File frameworkDir = new File(File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework");
			frameworkDir.setExecutable(true, false);
			frameworkDir.setReadable(true, false);
			frameworkDir.setWritable(false, false);
			frameworkDir.setWritable(true, true);
			
			File rootDir = new File (recordDir);
			rootDir.setExecutable(true, false);
			rootDir.setReadable(true, false);
			rootDir.setWritable(false, false);
			rootDir.setWritable(true, true);
		} catch (Exception e) { String temp = e.getMessage(); }
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Dropping the table discards every stored record. onCreate then builds an empty table
			// and reapplies the directory permissions.
			db.execSQL("DROP TABLE IF EXISTS xmlRecords");
			onCreate(db);
		} catch (Exception e) { String temp = e.getMessage(); }
	}
	
	// Directory holding the persisted XML record database
	private static final String recordDir = File.separator + "enterprise" + File.separator + "usr" + File.separator
	+ "persist" + File.separator + "mxframework" + File.separator + "persistmgr" + File.separator;
	
}
