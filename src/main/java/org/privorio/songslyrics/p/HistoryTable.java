/*
 * Keeps a list of viewed songs in the history table, capped at the 200 most recent by add_time,
 * and logs changes as source type 1. addToHistory either refreshes add_time on an existing row or
 * inserts a new row and prunes the overflow. listHistory returns entries newest first.
 */
package org.privorio.songslyrics.p;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONObject;
import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.SongStats;
import org.privorio.songslyrics.s.SongEntry;

public class HistoryTable extends BaseTable implements ChangeSource
{
	private ChangeLog changeLog = new ChangeLog(this);
	
	public static void createTable(SQLiteDatabase db)
	{
		try
		{
			db.rawQuery("SELECT _id FROM history WHERE _id < 1", null).close();
		}
		catch(Exception e)
		{
			String query = "CREATE TABLE IF NOT EXISTS history ( _id INT PRIMARY KEY," 
							+ " artist VARCHAR(256), song VARCHAR(512), type INT, add_time INT);";
			DatabaseHelper.execSilently(db, query);
		}
	}

	public boolean addToHistory(SQLiteDatabase db, SongEntry se, boolean changeLog)
	{
		try
		{
			ContentValues chord = new ContentValues();

			if(isInHistory(db, se.getId()))
			{
				// A repeat visit only moves add_time; artist and song stay as first stored.
				chord.put("add_time", se.getUpdatedAt());
				db.update("history", chord, "_id=" + se.getId(), null);
				
				// With logging on, a delete change is recorded here and the insert change at the
				// end of the method, so a re-add shows up as a delete followed by an insert.
				if (changeLog)
					this.changeLog.addChangeDelete(db, String.valueOf(se.getId()));
			}
			else
			{
				chord.put("_id", se.getId());
				chord.put("artist", se.getArtist());
				chord.put("song", se.getTitle());
				chord.put("add_time", se.getUpdatedAt());

				db.insert("history", null, chord);

				SongStats.getInstance().addHistory(1);
				
				// drop entries beyond the 200 most recent ones
				Cursor c = db.rawQuery("SELECT _id FROM history ORDER BY add_time DESC LIMIT 200, 250", null);
				// The query skips the 200 newest rows and returns up to 250 older ones; with 201
				// rows, only the oldest is deleted.
				c.moveToFirst();
				
				while(!c.isAfterLast())
				{
					db.delete("history", "_id = " + c.getInt(0), null);
					// Pruned rows are logged as deletes whatever the changeLog flag says.
					this.changeLog.addChangeDelete(db, String.valueOf(c.getInt(0)));
					c.moveToNext();
				}
				
				c.close();
			}
			
			if (changeLog)
				logChange(db, se);
		}
		catch(Exception e)
		{
			DebugLog.logException(e);
			return false;
		}

		return true;
	}

	public void removeFromHistory(SQLiteDatabase db, int id, boolean changeLog)
	{
		// Errors here are not caught and reach the caller, unlike in addToHistory.
		if (db.delete("history", "_id = " + id, null) > 0)
			SongStats.getInstance().addHistory(-1);
		if (changeLog)
			this.changeLog.addChangeDelete(db, String.valueOf(id));
	}
	
	public boolean isInHistory(SQLiteDatabase db, long id)
	{
		String[] columns = { "_id" };
		Cursor c = db.query("history", columns, "_id = " + id, null, null, null, null);

		// Query errors also propagate from isInHistory; addToHistory catches them.
		boolean inhistory = c.getCount() > 0 ? true : false;
		c.close();

		return inhistory;
	}

	public ArrayList<SongEntry> listHistory(SQLiteDatabase db)
	{
		ArrayList<SongEntry> al = new ArrayList<SongEntry>();

		try
		{
			Cursor c = db.rawQuery("SELECT _id,artist,song,type,add_time FROM history ORDER BY add_time DESC", null);
			c.moveToFirst();

			while(!c.isAfterLast())
			{
				// Only id, artist and title are filled in on each entry.
				SongEntry se = new SongEntry(1);
				se.setId(c.getInt(c.getColumnIndex("_id")));
				se.setArtist(c.getString(c.getColumnIndex("artist")));
				se.setTitle(c.getString(c.getColumnIndex("song")));
				al.add(se);
				c.moveToNext();
			}

			c.close();
		}
		catch(Exception e)
		{
			DebugLog.logException(e);
		}

		return al;
	}
	
	public int count(SQLiteDatabase db) {
		Cursor c = null;
		int count = 0;
		try {
			c = db.rawQuery("SELECT COUNT(*) FROM history", null);
			c.moveToFirst();
			// Stays zero when the query fails.
			count = c.getInt(0);
		} catch (Exception e) {
			DebugLog.logException(e);
		} finally {
			if (c != null)
				c.close();
		}
		return count;
	}

	@Override
	public int getType() {
		// Type 1, the history code listed by ChangeSource.
		return 1;
	}
	
	public void logChange(SQLiteDatabase db, SongEntry entry) {
		try {
			JSONObject data = new JSONObject();
			data.put("_id", entry.getId());
			changeLog.addChangeInsert(db, data);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}
}
