package org.privorio.songslyrics.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privorio.songslyrics.s.SongEntry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules of the favorites and history tables that the list screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FavoritesTable favorites = new FavoritesTable();
    private final HistoryTable history = new HistoryTable();
    private SQLiteDatabase db;

    @Before
    public void createTables() {
        db = SQLiteDatabase.create(null);
        FavoritesTable.createTable(db);
        HistoryTable.createTable(db);
        ChangeLog.ensureTable(db);
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    private static SongEntry song(int id, String artist, String category, long time) {
        SongEntry entry = new SongEntry(1);
        entry.setId(id);
        entry.setArtist(artist);
        entry.setTitle("Song " + id);
        entry.setText("text " + id);
        entry.setCategory(category);
        entry.setUpdatedAt(time);
        return entry;
    }

    private List<Integer> ids(List<SongEntry> songs) {
        List<Integer> ids = new ArrayList<>();
        for (SongEntry entry : songs)
            ids.add(entry.getId());
        return ids;
    }

    private int changes(int source, int type) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM changes WHERE source = ? AND changetype = ?",
                new String[] {String.valueOf(source), String.valueOf(type)});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void countsOnEmptyTablesAreZero() {
        assertEquals(0, favorites.count(db));
        assertEquals(0, history.count(db));
    }

    @Test
    public void aSecondAddOfOneSongIsRefused() {
        assertTrue(favorites.addFavorite(db, context, song(4, "A", "", 0), false));
        assertFalse(favorites.addFavorite(db, context, song(4, "A", "", 0), false));
        assertEquals("A - Song 4 is already a favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(1, favorites.count(db));
    }

    @Test
    public void aNewFavoriteGoesAfterTheHighestPosition() {
        favorites.addFavorite(db, context, song(1, "A", "", 0), false);
        SongEntry placed = song(2, "B", "", 0);
        placed.setPosition(7);
        favorites.addFavorite(db, context, placed, false);
        favorites.addFavorite(db, context, song(3, "C", "", 0), false);
        assertEquals(1, favorites.getFavorite(db, 1).getPosition());
        assertEquals(7, favorites.getFavorite(db, 2).getPosition());
        assertEquals(8, favorites.getFavorite(db, 3).getPosition());
    }

    @Test
    public void aFavoriteReadsBackItsLyrics() {
        SongEntry entry = song(5, "A", "", 0);
        entry.setLyrics("first line");
        favorites.addFavorite(db, context, entry, false);
        assertEquals("first line", favorites.getFavorite(db, 5).getLyrics());
    }

    @Test
    public void listFavoritesFiltersByCategoryUnlessAllOrEmptyAndSorts() {
        favorites.addFavorite(db, context, song(1, "B", "rock", 0), false);
        favorites.addFavorite(db, context, song(2, "A", "folk", 0), false);
        assertEquals(List.of(2, 1), ids(favorites.listFavorites(db, "All", SortOrder.ARTIST_ASC)));
        assertEquals(List.of(2, 1), ids(favorites.listFavorites(db, "", SortOrder.ARTIST_ASC)));
        assertEquals(List.of(1), ids(favorites.listFavorites(db, "rock", SortOrder.ARTIST_ASC)));
        assertEquals(List.of(1, 2), ids(favorites.listFavorites(db, "", SortOrder.SONG_NAME_ASC)));
    }

    @Test
    public void entriesCompareWithMissingFieldsAndEqualOnesHashAlike() {
        SongEntry plain = new SongEntry(1);
        assertNotEquals(plain, song(1, "A", "", 0));
        Parcel parcel = Parcel.obtain();
        parcel.writeString("Song 1");
        parcel.writeString("A");
        parcel.writeString("http://songs.example/1");
        parcel.writeString("text 1");
        parcel.writeByte((byte) 0);
        parcel.writeInt(1);
        parcel.setDataPosition(0);
        SongEntry withUrl = SongEntry.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(withUrl, song(1, "A", "", 0));
        assertEquals(withUrl.hashCode(), song(1, "A", "", 0).hashCode());
    }

    @Test
    public void aRevisitMovesTheHistoryRowToTheTop() {
        assertTrue(history.addToHistory(db, song(1, "A", "", 100), false));
        history.addToHistory(db, song(2, "B", "", 200), false);
        assertTrue(history.addToHistory(db, song(1, "A", "", 300), false));
        assertEquals(List.of(1, 2), ids(history.listHistory(db)));
        assertEquals(2, history.count(db));
    }

    @Test
    public void theHistoryKeepsTheNewest200AndLogsEachTrimmedRow() {
        for (int i = 1; i <= 205; i++)
            history.addToHistory(db, song(i, "A", "", i), false);
        assertEquals(200, history.count(db));
        assertEquals(6, (int) ids(history.listHistory(db)).get(199));
        assertEquals(5, changes(1, 2));
    }
}
