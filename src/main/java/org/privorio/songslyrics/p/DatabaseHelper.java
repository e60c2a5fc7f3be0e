/*
 * Owns the app's writable "data.db" through one synchronized singleton built on the application
 * context. onCreate lays out the favorites, history and changes tables on first open. getDatabase
 * and closeDatabase bracket a unit of work and log matching markers. The schema stays at version
 * 1, and upgrade and downgrade do nothing.
 */
package org.privorio.songslyrics.p;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import org.privorio.songslyrics.DebugLog;

public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseErrorHandler
{
	private static DatabaseHelper instance;
	private Context context;

	private DatabaseHelper(Context context)
	{
		super(context, "data.db", null, 1);

		this.context = context;
	}

	public static synchronized DatabaseHelper getInstance(Context context)
	{
		// Using the application context keeps the singleton from holding on to an activity.
		if(instance == null)
			instance = new DatabaseHelper(context.getApplicationContext());

		return instance;
	}

	public static synchronized SQLiteDatabase getDatabase(Context context)
	{
		DebugLog.logMessage("DB {");
		return DatabaseHelper.getInstance(context).getWritableDatabase();
	}
	
	public static boolean execSilently(SQLiteDatabase db, String query) {
		if (db == null) {
			return false;
		}
		try {
			db.execSQL(query);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		// Returns true whenever db is non-null, even when the statement threw; the exception is
		// only logged.
		return true;
	}

	public static synchronized void closeDatabase(SQLiteDatabase db)
	{
		DebugLog.logMessage("} DB");

		if(db != null) {
			db.close();
		}
	}

	@Override
	public void onCorruption(SQLiteDatabase dbObj) {
		Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		FavoritesTable.createTable(db);
		HistoryTable.createTable(db);
		ChangeLog.ensureTable(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
