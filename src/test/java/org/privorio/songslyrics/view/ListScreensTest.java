package org.privorio.songslyrics.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privorio.songslyrics.AppHarness;
import org.privorio.songslyrics.FavoriteAdapter;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.FavoritesTable;
import org.privorio.songslyrics.p.HistoryTable;
import org.privorio.songslyrics.s.SongEntry;
import org.robolectric.RobolectricTestRunner;

/** The Favorites and History screens, each opened from the left menu. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest extends AppHarness {

    private BaseListFragment open(int row) {
        ((ViewGroup) activity.findViewById(R.id.left_menu)).getChildAt(row).performClick();
        idle();
        return (BaseListFragment) screen();
    }

    private List<String> rows(BaseListFragment list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.recyclerView.getChildCount(); i++)
            rows.add(((TextView) list.recyclerView.getChildAt(i).findViewById(R.id.song_name)).getText().toString());
        return rows;
    }

    @Test
    public void favoritesListByArtistSelectAndRemove() throws Exception {
        launch();
        FavoritesFragment favorites = (FavoritesFragment) open(1);
        assertEquals(View.VISIBLE, favorites.emptyView.getVisibility());

        SQLiteDatabase db = db();
        FavoritesTable table = new FavoritesTable();
        table.addFavorite(db, app, song(7, "The Quiet Engines", "Slow Machines", "text"), true);
        table.addFavorite(db, app, song(3, "Paper Comets", "Cardboard Sky", "text"), true);
        table.addFavorite(db, app, song(9, "Dusty Lanterns", "Porch Light Waltz", "text"), true);
        DatabaseHelper.closeDatabase(db);
        favorites = (FavoritesFragment) open(1);
        assertEquals(View.GONE, favorites.emptyView.getVisibility());
        assertEquals(List.of("Dusty Lanterns - Porch Light Waltz", "Paper Comets - Cardboard Sky",
                "The Quiet Engines - Slow Machines"), rows(favorites));

        longPress(favorites.recyclerView, 0);
        ActionMode mode = favorites.actionMode;
        assertEquals("1 selected", mode.getTitle());
        tap(favorites.recyclerView, 2);
        assertEquals("2 selected", mode.getTitle());
        // Select all keeps the rows already selected.
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("3 selected", mode.getTitle());
        tap(favorites.recyclerView, 1);
        assertEquals("2 selected", mode.getTitle());

        mode.getMenu().performIdentifierAction(R.id.action_remove, 0);
        idle();
        assertNull(favorites.actionMode);
        assertEquals(List.of("Paper Comets - Cardboard Sky"), rows(favorites));
        assertEquals("Favorites (1)", leftMenuRow(1));
        assertEquals(2, changes(0, 2));
    }

    @Test
    public void anAdapterBuiltWithoutSongsBindsOnceTheyAreSet() throws Exception {
        launch();
        FavoriteAdapter adapter = new FavoriteAdapter(open(1), null, true, false);
        adapter.setSongs(List.of(song(3, "Paper Comets", "Cardboard Sky", "text")), false);
        RecyclerView list = ((BaseListFragment) screen()).recyclerView;
        FavoriteAdapter.FavoriteViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.toggleSelection(0);
        adapter.onBindViewHolder(holder, 0);
        assertTrue(holder.itemView.isSelected());
        assertEquals("Paper Comets - Cardboard Sky", ((TextView) holder.itemView.findViewById(R.id.song_name)).getText().toString());
    }

    @Test
    public void historyNewestFirstOpenSelectAndRemove() throws Exception {
        SQLiteDatabase db = db();
        HistoryTable table = new HistoryTable();
        SongEntry older = song(2, "Velvet Harbor", "Northern Tide", "");
        older.setUpdatedAt(1000);
        table.addToHistory(db, older, true);
        SongEntry newer = song(6, "Mira Solenne", "Orchard Rain", "");
        newer.setUpdatedAt(2000);
        table.addToHistory(db, newer, true);
        DatabaseHelper.closeDatabase(db);

        launch();
        HistoryFragment history = (HistoryFragment) open(3);
        assertEquals(View.GONE, history.emptyView.getVisibility());
        assertEquals(List.of("Mira Solenne - Orchard Rain", "Velvet Harbor - Northern Tide"), rows(history));

        tap(history.recyclerView, 1);
        waitUntil(() -> screen() instanceof SongViewFragment);
        assertEquals("Northern Tide", activity.getSupportActionBar().getSubtitle());
        activity.onBackPressed();
        idle();
        history = (HistoryFragment) screen();
        assertEquals(List.of("Velvet Harbor - Northern Tide", "Mira Solenne - Orchard Rain"), rows(history));

        longPress(history.recyclerView, 0);
        ActionMode mode = history.actionMode;
        assertEquals("1 selected", mode.getTitle());
        tap(history.recyclerView, 0);
        assertEquals("0 selected", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("2 selected", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.action_remove, 0);
        idle();
        assertEquals(0, history.recyclerView.getAdapter().getItemCount());
        assertEquals("History (0)", leftMenuRow(3));
        assertEquals(View.VISIBLE, history.emptyView.getVisibility());
    }
}
