/*
 * Records changes to the favorites and history tables as rows of a "changes" table, each tagged
 * with the numeric type of the ChangeSource given to the constructor. ensureTable must have
 * created the table before the add methods run. Each add method picks its change type code and
 * passes to insertChange, which timestamps and inserts the row.
 */
package org.privorio.songslyrics.p;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONObject;
import org.privorio.songslyrics.DebugLog;

public class ChangeLog {
	private ChangeSource source;
	
	public ChangeLog(ChangeSource source) {
		this.source = source;
	}
	
	
	public static void ensureTable(SQLiteDatabase db) {
		try {
			// This probe reads no rows; if the table is missing the query throws and the catch
			// creates it.
			db.rawQuery("SELECT _id FROM changes WHERE _id < 1", null).close();
		} catch (Exception e) {
			String query = "CREATE TABLE IF NOT EXISTS changes ( " 
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," 
							+ "source INT, changeid INT, changetype INT, " 
							+ "date_created DATETIME, changedata VARCHAR(256));";
			DatabaseHelper.execSilently(db, query);
		}
	}
	
	// change types: 0 = insert, 1 = update, 2 = delete
	public boolean addChangeDelete(SQLiteDatabase db, String data) {
		// Deletes store the raw id string, while inserts and updates store a JSON object's text.
		return insertChange(db, data, 2);
	}
	
	public boolean addChangeInsert(SQLiteDatabase db, JSONObject data) {
		DebugLog.logMessage("addChangeInsert -> " + data + "," + source.getType());
		return insertChange(db, data.toString(), 0);
	}
	
	public boolean addChangeUpdate(SQLiteDatabase db, JSONObject data) {
		DebugLog.logMessage("addChangeUpdate -> " + data + "," + source.getType());
		return insertChange(db, data.toString(), 1);
	}
	
	/**
	 * One row per change, tagged with the source type. changeid is left unset; returns false when
	 * building or inserting the row throws or the insert fails.
	 */
	private boolean insertChange(SQLiteDatabase db, String data, int changeType) {
		try {
			Date time = new Date();
			ContentValues content = new ContentValues();
			content.put("source", source.getType());
			content.put("changedata", data);
			content.put("changetype", changeType);
			// Stored as epoch milliseconds, not as a formatted date, even though the column is
			// declared DATETIME.
			content.put("date_created", time.getTime());
			return db.insert("changes", null, content) != -1;
		} catch (Exception e) {
			return false;
		}
	}
}
