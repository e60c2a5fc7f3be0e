/*
 * Stores favorite songs in the savedchords table and, when the caller's changeLog flag is set,
 * mirrors each edit into the change log as source type 0. Entries carry a pos value for custom
 * ordering. addFavorite uses the entry's own position or one past the current maximum from
 * nextPosition, and listFavorites sorts through orderClause. Failures are logged and turned into
 * false, null, zero or an empty list rather than thrown. Toasts and SongStats counters are updated
 * alongside the writes.
 */
package org.privorio.songslyrics.p;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.SongStats;
import org.privorio.songslyrics.s.SongEntry;

public class FavoritesTable extends BaseTable implements ChangeSource
{
	/**
	 * Passes this object as the change source, so every logged row carries the type from getType.
	 */
	private ChangeLog changeLog = new ChangeLog(this);
	
	/**
	 * <p>Move favorites entry to specific position.</p>
	 * @param posnew new position
	 */
	private void updatePosition(SQLiteDatabase db, int id, int posnew, boolean changeLog) {
		try {
			ContentValues args = new ContentValues();
			args.put("pos", posnew);
			// The int id is concatenated into the where clause; an unknown id updates zero rows
			// without error.
			db.update("savedchords", args, "_id=" + id, null);
			
			// Logged as an update change holding only the id and the new pos.
			if (changeLog) {
				JSONObject data = new JSONObject();
				data.put("_id", id);
				data.put("pos", posnew);
				this.changeLog.addChangeUpdate(db, data);
			}
		} catch (JSONException e) {
			DebugLog.logException(e);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}
	
	/**
	 * Maps a sort order to an ORDER BY clause. CUSTOM sorts by pos first, then by artist and song;
	 * SONG_NAME_ASC by song, then artist; ARTIST_ASC and null fall through to artist,song.
	 */
	private String orderClause(SortOrder order) {
		if (order == SortOrder.CUSTOM) {
			return "pos, artist,song";
		} else if(order == SortOrder.SONG_NAME_ASC) {
			return "song,artist";
		} else if(order == SortOrder.DATE_ASC) {
			return "add_time ASC";
		} else if(order == SortOrder.DATE_DESC) {
			return "add_time DESC";
		} else if(order == SortOrder.TYPE_ASC) {
			// Gives the same ordering as the default artist,song.
			return "artist ASC,song ASC";
		}
		return "artist,song";
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		try
		{
			// This probe reads no rows; a missing table makes it throw, and the catch issues the
			// CREATE.
			db.rawQuery("SELECT _id FROM savedchords WHERE _id < 1", null).close();
		}
		catch(Exception e)
		{
			String query = "CREATE TABLE IF NOT EXISTS savedchords(_id INT PRIMARY KEY,"
						+ " artist VARCHAR(256),song VARCHAR(512),text TEXT,add_time INT,"
						+ "cleanname VARCHAR(256),category VARCHAR(32),pos INT DEFAULT -1,"
						+ "scroll INT DEFAULT 0,video_link VARCHAR(256),data TEXT);";
			
			DatabaseHelper.execSilently(db, query);
		}
	}

	public boolean addFavorite(SQLiteDatabase db, Context context, SongEntry entry, boolean changeLog)
	{
		try
		{
			ContentValues chord = new ContentValues();

			// An existing id is never overwritten. With logging on, an insert change is still
			// recorded, then a toast reports the duplicate and false is returned.
			if(isFavorite(db, entry.getId()))
			{
				if (changeLog) {
					logChange(db, entry);
				}
				
				Toast.makeText(context, 
							context.getString(R.string.exist_favorite, entry.getDisplayTitle()), 
							Toast.LENGTH_LONG).show();
				return false;
			}
			
			// The entry's position is stored as pos. Values below 1 mean none, so the entry
			// goes after the current maximum.
			int pos = entry.getPosition();
			if (pos < 1) {
				pos = nextPosition(db);
			}
			
			chord.put("_id", entry.getId());
			chord.put("artist", entry.getArtist());
			chord.put("song", entry.getTitle());
			chord.put("text", entry.getText());
			chord.put("add_time", entry.getUpdatedAt());
			chord.put("category", entry.getCategory());
			chord.put("pos", pos);
			chord.put("scroll", entry.getScrollSpeed());
			chord.put("video_link", entry.getVideoLink());
			chord.put("data", entry.getLyrics());

			// insert returns -1 on failure, which is reported with the full-disc message and a
			// false result.
			if(db.insert("savedchords", null, chord) > -1){
				String msg = context.getString(R.string.added_favorite, entry.getDisplayTitle());
				
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.full_disc_fav, Toast.LENGTH_LONG).show();
				return false;
			}
			
			// check if log states or we should
			// write the log ourselves
			if (changeLog)
				logChange(db, entry);
			
			// The counter is bumped only after a successful insert. updatePosition then writes the
			// same pos again without adding a second log row.
			SongStats.getInstance().addFavorites(1);
			updatePosition(db, entry.getId(), pos, false);
		} 
		catch (Exception e)
		{
			DebugLog.logException(e);
			Toast.makeText(context, R.string.error_favorite, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}
	
	/**
	 * <p>Set the saved auto-scroll speed of a favorite.</p>
	 * @param id {@code int} database favorite entry id
	 * @param scroll {@code int} speed bar position
	 */
	public void updateScroll(SQLiteDatabase db, int id, int scroll, boolean changeLog) {
		try {
			// Ids that are not favorites are skipped quietly, so no update and no log row is
			// written for them.
			if (!isFavorite(db, id))
				return;

			ContentValues chord = new ContentValues();
			chord.put("scroll", scroll);

			db.update("savedchords", chord, "_id=" + id, null);
			if (changeLog) {
				JSONObject data = new JSONObject();
				data.put("_id", id);
				data.put("scroll", scroll);
				this.changeLog.addChangeUpdate(db, data);
			}
		} catch (JSONException e) {
			DebugLog.logException(e);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public void removeFavorite(SQLiteDatabase db, int id, boolean changeLog){
		try
		{
			// The counter drops only when a row was actually deleted, but the delete change is
			// logged whenever requested, even for an unknown id.
			if (db.delete("savedchords", "_id = " + id, null) > 0)
				SongStats.getInstance().addFavorites(-1);
			if (changeLog)
				this.changeLog.addChangeDelete(db, String.valueOf(id));
		}
		catch(Exception e)
		{
			DebugLog.logException(e);
		}
	}

	/**
	 * Returns false both for a missing row and for a query error.
	 */
	public boolean isFavorite(SQLiteDatabase db, long id)
	{
		String[] columns = { "_id" };
		boolean favorite = false;
		
		try
		{
			Cursor c = db.query("savedchords", columns, "_id = " + id, null, null, null, null);
			if (c.getCount() > 0)
				favorite = true;
			c.close();
		}
		catch(Exception e)
		{
			DebugLog.logException(e);
		}

		return favorite;
	}
	
	public SongEntry getFavorite(SQLiteDatabase db, long id)
	{
		SongEntry se = null;
		
		try
		{
			Cursor c = db.query("savedchords", null, "_id = " + id, null, null, null, null);
			c.moveToFirst();
			
			// Any result other than exactly one row leaves the return value null.
			if(c.getCount() == 1)
			{
				se = new SongEntry(1);
				se.setId(c.getInt(c.getColumnIndex("_id")));
				se.setArtist(c.getString(c.getColumnIndex("artist")));
				se.setTitle(c.getString(c.getColumnIndex("song")));
				se.setText(c.getString(c.getColumnIndex("text")));
				se.setUpdatedAt(c.getLong(c.getColumnIndex("add_time")));
				se.setVideoLink(c.getString(c.getColumnIndex("video_link")));
				se.setCategory(c.getString(c.getColumnIndex("category")));
				se.setPosition(c.getInt(c.getColumnIndex("pos")));
				se.setScrollSpeed(c.getInt(c.getColumnIndex("scroll")));
				se.setLyrics(c.getString(c.getColumnIndex("data")));
			}
			
			c.close();
		}
		catch(Exception e)
		{
			DebugLog.logException(e);
		}

		return se;
	}
	
	/**
	 * <p>Return number of favorites.</p>
	 * @return {@code int} number of favorite entries
	 */
	public int count(SQLiteDatabase db) {
		Cursor c = null;
		int k = 0;
		try {
			c = db.rawQuery("SELECT COUNT(*) FROM savedchords", null);
			c.moveToFirst();
			// Stays zero when the query fails.
			k = c.getInt(0);
		} catch (Exception e) {
			DebugLog.logException(e);
		} finally {
			if (c != null)
				c.close();
		}
		return k;
	}

	public ArrayList<SongEntry> listFavorites(SQLiteDatabase db, String category, SortOrder order)
	{
		ArrayList<SongEntry> al = new ArrayList<SongEntry>();
		Cursor c;

		try {
			// Null, empty or any letter case of "All" means no category filter; any other category
			// is bound as a parameter.
			if (category == null 
					|| category.compareToIgnoreCase("All") == 0 
					|| category.length() == 0) {
				c = db.query("savedchords", null, null, null, null, null, orderClause(order));
			} else {
				c = db.query("savedchords", null, "category = ?", new String[] { category }, null, null, orderClause(order));
			}

			c.moveToFirst();

			while(!c.isAfterLast())
			{
				// List entries leave out add_time, category, video link and lyrics; getFavorite
				// loads the full row.
				SongEntry se = new SongEntry(1);
				se.setId(c.getInt(c.getColumnIndex("_id")));
				se.setArtist(c.getString(c.getColumnIndex("artist")));
				se.setTitle(c.getString(c.getColumnIndex("song")));
				se.setText(c.getString(c.getColumnIndex("text")));
				se.setPosition(c.getInt(c.getColumnIndex("pos")));
				se.setScrollSpeed(c.getInt(c.getColumnIndex("scroll")));
				al.add(se);
				c.moveToNext();
			}

			c.close();
		}
		catch(Exception e)
		{
			// On an error partway through the loop, the entries read so far are still returned.
			DebugLog.logException(e);
		}

		return al;
	}
	
	public int nextPosition(SQLiteDatabase db)
	{
		// This value is returned when the query fails.
		int posnew = 1;
		
		try
		{
			Cursor c = db.rawQuery("SELECT MAX(pos) FROM savedchords", null);
			
			if(c.getCount() == 1)
			{
				c.moveToFirst();
				// One past the highest stored pos, e.g. a maximum of 4 gives 5.
				posnew = c.getInt(0) + 1;
			}
			
			c.close();
		}
		catch(Exception e)
		{
			DebugLog.logException(e);
		}
		
		return posnew;
	}

	@Override
	public int getType() {
		// Type 0, the favorites code listed by ChangeSource.
		return 0;
	}
	
	/**
	 * Records an insert change carrying only the entry's id; addFavorite calls it both after a
	 * successful insert and when the id already exists.
	 */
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
