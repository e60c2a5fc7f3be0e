/*
 * Searches artist names in a read-only "artists" database that SQLiteAssetHelper supplies from the
 * app's assets. getInstance creates one shared instance on its first call, using the given
 * context, and returns that instance from then on. searchArtists runs its substring match on that
 * instance.
 */
package org.privorio.songslyrics.p;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class ArtistDatabase extends SQLiteAssetHelper
{

	private static ArtistDatabase instance;

	private ArtistDatabase(Context c)
	{
		super(c, "artists", null, 1);
	}
	
	public static ArtistDatabase getInstance(Context context)
	{
		if (instance == null)
			instance = new ArtistDatabase(context);
		
		return instance;
	}
	
    /**
     * Queries artist names containing the input text.
     * @param text input text, or null for all artists
     * @return cursor to matching artist names
     */
    public Cursor searchArtists(String text)
    {
        String query = "SELECT name FROM artists";

        if (text != null)
        {
            query += " WHERE name LIKE ?";
            // Trims the text and wraps it for a substring match, e.g. " abba " becomes "%abba%".
            // It is bound to the placeholder rather than spliced into the SQL.
            text = "%" + text.trim() + "%";
        }

        String[] selectionArgs = {text};

        // A query without a placeholder must get no arguments, so the array holding null is
        // dropped.
        if (text == null)
            selectionArgs = null;

        try
        {
            Cursor c = this.getReadableDatabase().rawQuery(query, selectionArgs);
            if (c != null)
            {
                // The cursor is returned on its first row and left open for the caller to close; a
                // failed query yields null.
                c.moveToFirst();
                return c;
            }
        }
        catch (SQLException e)
        {
        }

        return null;
    }

}
