/*
 * Keeps one row per persisted XML configuration in the SQLite table xmlRecords, with the database
 * file at a fixed absolute path on the device. When the table is first created, onCreate fills it
 * from the .xml files already in that directory, taking order, name and version from each file
 * name. Every public read or write opens the database, resets the file's permissions to
 * owner-only, and then runs its query. Failures are caught inside each method, so callers see
 * null, -1 or nothing instead of an exception.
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

public class PersistDatabaseHelper extends SQLiteOpenHelper {
	// Database directory
	private static final String DATABASE_DIR = File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework" + File.separator + "persistmgr" + File.separator;
	
	public PersistDatabaseHelper(Context context) {
		// The name is an absolute path, so the file lives in the persist directory rather than the
		// app's own database directory; raising the version 1 makes SQLiteOpenHelper call
		// onUpgrade.
		super(context, DATABASE_DIR + "persistentXmlRecords", null, 1);
	}
	
	/**
	 * Returns the first row whose name matches, or null when none does or any step fails; when
	 * names repeat, only the first row the query returns is used.
	 */
	PersistEntry getRecordByName(String name){
		PersistEntry persistInfo;
		SQLiteDatabase db;
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();

			// Make the database file readable and writable by its owner only
			final File f = new File(DATABASE_DIR + File.separator + "persistentXmlRecords");
			f.setExecutable(true, false);
			// Read and write are first cleared for everyone, then granted back to the owner alone;
			// the file stays executable by all.
			f.setReadable(false, false);
			f.setReadable(true, true);
			f.setWritable(false, false);
			f.setWritable(true, true);
			
		    // The column order here fixes the cursor indexes 0 to 6 used below; reordering this
		    // array changes which field each index fills.
		    cursor = db.query("xmlRecords", new String[] { "id", "name", "version", "path", "xmlOrder", "persistIfError", "reapply" }, "name=?",
		            new String[] { name }, null, null, null, null);
		    if (cursor != null)
		      cursor.moveToFirst();
		    
		    persistInfo = new PersistEntry(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2), cursor.getString(3), Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)), Integer.parseInt(cursor.getString(6)));
		    cursor.close();
		} catch (Exception e) {
			// A name with no record leaves the cursor empty; close it all the same
			if (cursor != null)
				cursor.close();
			persistInfo = null;
		}
	    return persistInfo;
	}
	
	/**
	 * Returns the rows sorted by xmlOrder and then by name, an empty list when the table is empty,
	 * and null if anything throws.
	 */
	public List getAllRecords() {
		List persistArray;
		
		try {
			persistArray = new ArrayList();

			// Select All Query
			final String selectQuery = "SELECT  * FROM xmlRecords ORDER BY xmlOrder ASC, name ASC";

			final SQLiteDatabase db = this.getWritableDatabase();

			// Make the database file readable and writable by its owner only
			final File f = new File(DATABASE_DIR + File.separator + "persistentXmlRecords");
			f.setExecutable(true, false);
			f.setReadable(false, false);
			f.setReadable(true, true);
			f.setWritable(false, false);
			f.setWritable(true, true);
			
			final Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {

					final PersistEntry persistInfo = new PersistEntry();
					persistInfo.setRowId(Integer.parseInt(cursor.getString(0)));
					persistInfo.setName(cursor.getString(1));
					persistInfo.setVersion(cursor.getString(2));
					// The path column is carried in the entry's description field.
					persistInfo.setDescription(cursor.getString(3));
					persistInfo.setOrder(Integer.parseInt(cursor.getString(4)));
					persistInfo.setIfError(Integer.parseInt(cursor.getString(5)));
					persistInfo.setStatus(Integer.parseInt(cursor.getString(6)));

					// Adding record to list
					persistArray.add(persistInfo);
				} while (cursor.moveToNext());
			}
			
			
			cursor.close();
			// close db connection
			db.close();
		} catch (Exception e) {
			persistArray = null;
		}
		return persistArray;
	}
	
	/**
	 * SQLiteOpenHelper calls this once, when the database has no schema yet, and again from
	 * onUpgrade after the table is dropped.
	 */
	public void onCreate(final SQLiteDatabase db) {

		try {
			File file = new File(DATABASE_DIR);
			if (!file.exists()) {
				Log.i("MxPersistCSPService", "DatabaseHandler: Making " + DATABASE_DIR);
				file.mkdirs();
			}
			
			// There is no key or unique constraint, so rows with the same name or id can coexist,
			// and the update and delete by name below touch all of them.
			db.execSQL("CREATE TABLE xmlRecords(id INTEGER,name TEXT,version TEXT,path TEXT,xmlOrder INTEGER,persistIfError INTEGER,reapply INTEGER)");

			// Make the directories readable by all users, writable by their owner only
			final File persistMgrDir = new File(File.separator + "enterprise" + File.separator + "usr");
			// Each directory from /enterprise/usr down to persistmgr is made readable and
			// enterable by everyone and writable only by its owner; write is cleared for all
			// before it is granted back to the owner.
			persistMgrDir.setExecutable(true, false);
			persistMgrDir.setReadable(true, false);
			persistMgrDir.setWritable(false, false);
			persistMgrDir.setWritable(true, true);

			final File enterpriseDir = new File(File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist");
			enterpriseDir.setExecutable(true, false);
			enterpriseDir.setReadable(true, false);
			enterpriseDir.setWritable(false, false);
			enterpriseDir.setWritable(true, true);
			
			final File mxframeworkDir = new File(File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework");
			mxframeworkDir.setExecutable(true, false);
			mxframeworkDir.setReadable(true, false);
			mxframeworkDir.setWritable(false, false);
			mxframeworkDir.setWritable(true, true);
			
			final File persistmgrDir = new File(File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "mxframework" + File.separator + "persistmgr" + File.separator);
			persistmgrDir.setExecutable(true, false);
			persistmgrDir.setReadable(true, false);
			persistmgrDir.setWritable(false, false);
			persistmgrDir.setWritable(true, true);

			// If the directory cannot be listed, the null array makes the next line throw and the
			// catch ends onCreate with the table created but empty.
			final File rootFiles[] = file.listFiles();
			String PNAME;
			String PDESCRIPTION;
			String PVERSION;
			int PORDER;

			final String[] fileTokens = new String[rootFiles.length];

			for (int i = 0; i < rootFiles.length; i++) {

				// Make the file readable by all users, writable by its owner only
				rootFiles[i].setExecutable(true, false);
				rootFiles[i].setReadable(true, false);
				rootFiles[i].setWritable(false, false);
				rootFiles[i].setWritable(true, true);

				fileTokens[i] = rootFiles[i].getName();
				// File names look like "<order>-<name>-<version>...xml"
				if (fileTokens[i].endsWith(".xml") && !fileTokens[i].equals("MxFrameworkResults.xml")) {
					// For "10-Wifi-42.xml", indexA is 2 and indexB is 7, giving order 10, name
					// "Wifi" and version "42"; a name such as "5-a-b-12.xml" keeps the inner dash,
					// giving name "a-b".
					final int indexA = fileTokens[i].indexOf("-");

					final int indexB = fileTokens[i].lastIndexOf("-");

					// A file name with no dash or a non-numeric order throws here, and the outer
					// catch stops seeding for all remaining files.
					PORDER = Integer.parseInt(fileTokens[i].substring(0, indexA));

					PNAME = fileTokens[i].substring(indexA + 1, indexB);

					// The version is always the two characters after the last dash, so a longer
					// version is cut to two characters.
					PVERSION = fileTokens[i].substring(indexB + 1, (indexB + 1) + 2);

					PDESCRIPTION = "";

					// The row id is the file's position in the directory listing, so ids can skip
					// numbers where files were not seeded; each seeded row starts with an empty
					// path, persistIfError 0 and reapply 1.
					insertRecordInto(db, new PersistEntry(i, PNAME, PVERSION, PDESCRIPTION, PORDER, 0, 1));
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * Takes the database from its caller instead of opening it, because calling
	 * getWritableDatabase inside onCreate would reopen the database while it is still being
	 * created.
	 */
	void insertRecordInto(SQLiteDatabase db,PersistEntry newRecord) {

		try {
			final ContentValues cv = new ContentValues();
			cv.put("id", newRecord.getRowId());
			cv.put("name", newRecord.getName());
			cv.put("version", newRecord.getVersion());
			cv.put("path", newRecord.getDescription());
			cv.put("xmlOrder", newRecord.getOrder());
			cv.put("persistIfError", newRecord.getIfError());
			cv.put("reapply", newRecord.getStatus());

			db.insert("xmlRecords", null, cv);
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * Standalone insert: opens the database, sets owner-only permissions, adds one row and closes
	 * the database again.
	 */
	void insertRecord(PersistEntry newRecord) {

		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			// Make the database file readable and writable by its owner only
			final File f = new File(DATABASE_DIR + File.separator + "persistentXmlRecords");
			f.setExecutable(true, false);
			f.setReadable(false, false);
			f.setReadable(true, true);
			f.setWritable(false, false);
			f.setWritable(true, true);

			final ContentValues cv = new ContentValues();
			cv.put("id", newRecord.getRowId());
			cv.put("name", newRecord.getName());
			cv.put("version", newRecord.getVersion());
			cv.put("path", newRecord.getDescription());
			cv.put("xmlOrder", newRecord.getOrder());
			cv.put("persistIfError", newRecord.getIfError());
			cv.put("reapply", newRecord.getStatus());

			db.insert("xmlRecords", null, cv);
			db.close();
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	/**
	 * Matches rows by name and rewrites every column except id; returns the number of rows
	 * changed, 0 when no row has that name, or -1 if anything throws.
	 */
	public int updateRecord(PersistEntry persistEntry) {
		int rowsUpdated;
	 
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			
			// Make the database file readable and writable by its owner only
			final File f = new File(DATABASE_DIR + File.separator + "persistentXmlRecords");
			f.setExecutable(true, false);
			f.setReadable(false, false);
			f.setReadable(true, true);
			f.setWritable(false, false);
			f.setWritable(true, true);
			
			final ContentValues values = new ContentValues();
			values.put("name", persistEntry.getName());
			values.put("version", persistEntry.getVersion());
			values.put("path", persistEntry.getDescription());
			values.put("xmlOrder", persistEntry.getOrder());
			values.put("persistIfError", persistEntry.getIfError());
			values.put("reapply", persistEntry.getStatus());	
			
			// updating row
			rowsUpdated = db.update("xmlRecords", values, "name = ?",new String[] { String.valueOf(persistEntry.getName()) });
		} catch (Exception e) {
			rowsUpdated = -1;
		}
		
		return rowsUpdated;
	}
	 
	/**
	 * Removes every row with the entry's name; any failure is silently ignored.
	 */
	public void deleteRecord(PersistEntry persistEntry) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Make the database file readable and writable by its owner only
			final File f = new File(DATABASE_DIR + File.separator + "persistentXmlRecords");
			f.setExecutable(true, false);
			f.setReadable(false, false);
			f.setReadable(true, true);
			f.setWritable(false, false);
			f.setWritable(true, true);
			
			db.delete("xmlRecords", "name = ?", new String[] { String.valueOf(persistEntry.getName()) });
	 		db.close();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Dropping the table and running onCreate again rebuilds the rows from the .xml files alone,
	 * so reapply, persistIfError and path values stored in the database are lost.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			// Drop older table if existed
			db.execSQL("DROP TABLE IF EXISTS xmlRecords");
			// Create tables again
			onCreate(db);
		} catch (Exception e) {
			e.getMessage();
		}
	}
	

}
