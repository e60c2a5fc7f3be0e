/*
 * Checks that the app opens on the Search screen, that the left menu labels show the seeded
 * favorite and history counts, and that each labelled row switches the content screen.
 */
package org.privorio.songslyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.FavoritesTable;
import org.privorio.songslyrics.p.HistoryTable;
import org.privorio.songslyrics.view.FavoritesFragment;
import org.privorio.songslyrics.view.HistoryFragment;
import org.privorio.songslyrics.view.SearchFragment;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs the Android framework on the JVM, so the activity and the database work without
 * a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest extends AppHarness {

    @Test
    public void startsOnSearchAndTheLeftMenuSwitchesScreensWithCounts() {
        SQLiteDatabase db = db();
        // One favorite and two history rows lead to the expected labels Favorites (1) and History
        // (2).
        new FavoritesTable().addFavorite(db, app, song(3, "Paper Comets", "Cardboard Sky", "text"), true);
        new HistoryTable().addToHistory(db, song(3, "Paper Comets", "Cardboard Sky", "text"), true);
        new HistoryTable().addToHistory(db, song(7, "The Quiet Engines", "Slow Machines", "text"), true);
        DatabaseHelper.closeDatabase(db);

        // The database is filled before launch because onCreate reads the counts when the activity
        // starts.
        launch();
        assertTrue(screen() instanceof SearchFragment);
        assertEquals("Songs Lyrics", activity.getSupportActionBar().getTitle());
        assertEquals("Search", leftMenuRow(0));
        assertEquals("Favorites (1)", leftMenuRow(1));
        assertEquals("History (2)", leftMenuRow(3));

        ((ViewGroup) activity.findViewById(R.id.left_menu)).getChildAt(1).performClick();
        // idle lets the committed fragment transaction run before the screen is checked.
        idle();
        assertTrue(screen() instanceof FavoritesFragment);
        assertEquals("Favorites", activity.getSupportActionBar().getTitle());

        ((ViewGroup) activity.findViewById(R.id.left_menu)).getChildAt(3).performClick();
        idle();
        assertTrue(screen() instanceof HistoryFragment);
        assertEquals("History", activity.getSupportActionBar().getTitle());

        ((ViewGroup) activity.findViewById(R.id.left_menu)).getChildAt(0).performClick();
        idle();
        // Row 0 brings back a new Search screen.
        assertTrue(screen() instanceof SearchFragment);
    }
}
