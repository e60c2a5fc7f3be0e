package org.privorio.songslyrics.util.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/** A read-only database shipped with the app as assets/databases/<name>. */
public class SongDatabase extends SQLiteAssetHelper {

    public SongDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, factory, version);
    }
}
