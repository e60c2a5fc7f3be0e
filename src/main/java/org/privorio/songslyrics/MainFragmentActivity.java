/*
 * Hosts the drawer and the content frame: each left menu row click replaces the content with a new
 * screen and clears any pushed song views, while the menu labels show favorite and history counts
 * read from the database. Voice search results and key events are routed to the screen that is
 * currently in the frame.
 */
package org.privorio.songslyrics;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.FavoritesTable;
import org.privorio.songslyrics.p.HistoryTable;
import org.privorio.songslyrics.view.FavoritesFragment;
import org.privorio.songslyrics.view.HistoryFragment;
import org.privorio.songslyrics.view.SearchFragment;
import org.privorio.songslyrics.view.SongViewFragment;

/**
 * The launcher activity: one screen at a time in the content frame, and the left menu whose rows
 * are 0 Search, 1 Favorites, 2 a divider and 3 History.
 */
public class MainFragmentActivity extends AppCompatActivity {
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private ViewGroup leftMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        leftMenu = findViewById(R.id.left_menu);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.open_menu, R.string.close_menu);
        // The toggle listens to the drawer so the home icon follows its open and closed state;
        // syncState sets that icon to match the drawer's current state.
        drawer.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        for (int i = 0; i < leftMenu.getChildCount(); i++) {
            final int index = i;
            // The row's position is the screen index; any index other than 1 or 3, the divider row
            // 2 included, opens Search.
            leftMenu.getChildAt(i).setOnClickListener(v -> showScreen(index));
        }

        // On recreation the fragment manager restores the shown screen, so a fresh Search screen
        // is added only on first start.
        if (savedInstanceState == null) {
            showScreen(0);
        }
        refreshLeftMenu();
    }

    private void showScreen(int index) {
        Fragment screen = index == 1 ? new FavoritesFragment()
                : index == 3 ? new HistoryFragment() : new SearchFragment();
        FragmentManager fm = getSupportFragmentManager();
        // Popping the whole back stack removes song views pushed with addToBackStack before the
        // new screen goes in.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.content_frame, screen).commit();
        drawer.closeDrawer(GravityCompat.START);
    }

    /** Highlights the left menu's row of the screen that is shown. */
    public void selectNavigationItem(int index) {
        for (int i = 0; i < leftMenu.getChildCount(); i++) {
            // Only the row at index gets the highlight color; every other row is made transparent,
            // and so is every row when the index is out of range.
            leftMenu.getChildAt(i).setBackgroundColor(
                    i == index ? ContextCompat.getColor(this, R.color.nav_selected) : Color.TRANSPARENT);
        }
    }

    public void refreshLeftMenu() {
        SQLiteDatabase db = DatabaseHelper.getDatabase(this);
        int favorites = new FavoritesTable().count(db);
        int history = new HistoryTable().count(db);
        // The database is closed before the labels are set; rows 1 and 3 must be TextViews, and
        // they get count-formatted strings such as Favorites (1).
        DatabaseHelper.closeDatabase(db);

        ((TextView) leftMenu.getChildAt(1)).setText(getString(R.string.menu_favorites, favorites));
        ((TextView) leftMenu.getChildAt(3)).setText(getString(R.string.menu_history, history));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first, so the home button opens or closes the drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Request code 50 belongs to the voice recognizer; only a successful result on the Search
        // screen is used, and only its first entry is searched.
        if (requestCode == 50 && resultCode == RESULT_OK && data != null && screen instanceof SearchFragment) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty())
                ((SearchFragment) screen).setQueryAndSearch(results.get(0));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Every key event is also handed to the song view's web controller, and normal dispatch
        // still follows whatever it does.
        if (screen instanceof SongViewFragment)
            ((SongViewFragment) screen).getWebController().handleDpadKey(event.getAction(), event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }
}
