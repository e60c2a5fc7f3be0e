package org.privorio.songslyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.FavoritesTable;
import org.privorio.songslyrics.p.HistoryTable;
import org.privorio.songslyrics.s.SongEntry;
import org.privorio.songslyrics.view.FavoritesFragment;
import org.privorio.songslyrics.view.SearchFragment;
import org.privorio.songslyrics.view.SongViewFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SongViewFragmentTest.TallPage.class)
public class SongViewFragmentTest extends AppHarness {

    /** Robolectric draws no page: this one is 5000 px tall at scale 1, as a long song is. */
    @Implements(WebView.class)
    public static class TallPage extends ShadowWebView {
        @Implementation
        protected int getContentHeight() {
            return 5000;
        }

        @Implementation
        protected float getScale() {
            return 1f;
        }
    }

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void openSearchResult(String query) throws InterruptedException {
        launch();
        search(query);
        RecyclerView list = activity.findViewById(R.id.searchedSongsList);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        tap(list, 0);
        waitUntil(() -> screen() instanceof SongViewFragment);
        idle();
    }

    private WebView page() {
        return activity.findViewById(R.id.webView);
    }

    private String html() {
        return shadowOf(page()).getLastLoadDataWithBaseURL().data;
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private void clickMenu(int id) {
        menu().performIdentifierAction(id, 0);
        idle();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensASearchResultFromTheServer() throws Exception {
        openSearchResult("tide");
        assertTrue(html().contains("<div id='xte-view'>The northern tide is pulling at my coat<br>"));
        assertTrue(html().contains("background:#fff"));
        assertEquals("Velvet Harbor", activity.getSupportActionBar().getTitle());
        assertEquals("Northern Tide", activity.getSupportActionBar().getSubtitle());
        SQLiteDatabase db = db();
        List<SongEntry> history = new HistoryTable().listHistory(db);
        DatabaseHelper.closeDatabase(db);
        assertEquals(1, history.size());
        assertEquals(2, history.get(0).getId());
        assertEquals("History (1)", leftMenuRow(3));

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof SearchFragment);
    }

    @Test
    public void aFavoriteOpensOfflineAndKeepsItsSpeed() throws Exception {
        SongEntry favorite = song(5, "Mira Solenne", "Lantern Song", "Carry a lantern through the rain");
        favorite.setScrollSpeed(20);
        SQLiteDatabase db = db();
        new FavoritesTable().addFavorite(db, app, favorite, true);
        DatabaseHelper.closeDatabase(db);
        AtomicInteger requests = new AtomicInteger();
        pointAt(fakeServer(500, "", requests));

        launch();
        ((ViewGroup) activity.findViewById(R.id.left_menu)).getChildAt(1).performClick();
        idle();
        tap(activity.findViewById(R.id.favoriteListView), 0);
        assertTrue(screen() instanceof SongViewFragment);
        assertTrue(html().contains("Carry a lantern through the rain"));
        SeekBar speed = activity.findViewById(R.id.verticalSeekbar);
        assertEquals(20, speed.getProgress());

        speed.setProgress(35);
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof FavoritesFragment);
        db = db();
        assertEquals(35, new FavoritesTable().getFavorite(db, 5).getScrollSpeed());
        DatabaseHelper.closeDatabase(db);

        tap(activity.findViewById(R.id.favoriteListView), 0);
        assertEquals(35, ((SeekBar) activity.findViewById(R.id.verticalSeekbar)).getProgress());
        assertEquals(0, requests.get());
    }

    @Test
    public void theMenuAddsAndRemovesTheFavorite() throws Exception {
        openSearchResult("tide");
        clickMenu(R.id.chord_add_favorite);
        assertEquals("Velvet Harbor - Northern Tide added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals("Remove from favorites", menu().findItem(R.id.chord_add_favorite).getTitle());
        assertEquals("Favorites (1)", leftMenuRow(1));
        assertEquals(1, changes(0, 0));

        clickMenu(R.id.chord_add_favorite);
        assertEquals("Add to favorites", menu().findItem(R.id.chord_add_favorite).getTitle());
        assertEquals("Favorites (0)", leftMenuRow(1));
        assertEquals(1, changes(0, 2));
    }

    @Test
    public void theSpeedBarAndPlayButtonDriveTheAutoScroll() throws Exception {
        openSearchResult("tide");
        assertEquals(R.drawable.ic_menu_play_light, icon(R.id.startStopAutoscroll));
        ((SeekBar) activity.findViewById(R.id.verticalSeekbar)).setProgress(50);
        assertEquals(50, prefs.getInt("AUTOSCROLL_POS", 0));
        idle();

        activity.findViewById(R.id.startStopAutoscroll).performClick();
        assertEquals(R.drawable.ic_menu_pause_light, icon(R.id.startStopAutoscroll));
        waitUntil(() -> page().getScrollY() > 3);
        assertTrue(page().getScrollY() > 3);

        // A tap on the page pauses it, through script.js's bridge.
        ((SongViewFragment.ScriptBridge) shadowOf(page()).getJavascriptInterface("sl_js_interface")).bodyClick();
        assertEquals(R.drawable.ic_menu_play_light, icon(R.id.startStopAutoscroll));
        idle();
        int stopped = page().getScrollY();
        Thread.sleep(200);
        idle();
        assertEquals(stopped, page().getScrollY());
    }

    @Test
    public void dpadDownThroughTheActivityScrolls() throws Exception {
        openSearchResult("tide");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitUntil(() -> page().getScrollY() > 100);
        assertTrue(page().getScrollY() > 100);
    }

    @Test
    public void fullscreenAndPanelButtonsFlipTheirPreferences() throws Exception {
        openSearchResult("tide");
        activity.findViewById(R.id.buttonFullscreen).performClick();
        idle();
        assertTrue(prefs.getBoolean("fullscreen", false));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(R.drawable.ic_menu_close_fullscreen_light, icon(R.id.buttonFullscreen));
        activity.findViewById(R.id.buttonFullscreen).performClick();
        idle();
        assertFalse(prefs.getBoolean("fullscreen", true));
        assertTrue(activity.getSupportActionBar().isShowing());

        activity.findViewById(R.id.buttonLeftPanel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(prefs.getBoolean("show_rightpanel", true));
        assertFalse(activity.findViewById(R.id.verticalSeekbar).isEnabled());
        activity.findViewById(R.id.buttonLeftPanel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(prefs.getBoolean("show_rightpanel", false));
        assertTrue(activity.findViewById(R.id.verticalSeekbar).isEnabled());
    }

    @Test
    public void customizeShareAndPrint() throws Exception {
        openSearchResult("tide");
        clickMenu(R.id.menu_customize_interface);
        ViewGroup bars = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((SeekBar) bars.getChildAt(1)).setProgress(50);
        assertEquals(60, prefs.getInt("new_text_size", 0));
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("fontSize = '60px'"));
        ((SeekBar) bars.getChildAt(3)).setProgress(50);
        assertEquals(50, prefs.getInt("new_rightpanel_size", 0));
        assertEquals(AppInfo.dpToPx(60), activity.findViewById(R.id.buttonFullscreen).getLayoutParams().width);

        clickMenu(R.id.chord_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Velvet Harbor - Northern Tide", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_HTML_TEXT).startsWith("<div>The&nbsp;northern&nbsp;tide"));

        clickMenu(R.id.print_text);
        assertTrue(screen() instanceof SongViewFragment);
    }

    @Test
    public void theDarkThemeGivesDarkColoursAndIcons() throws Exception {
        prefs.edit().putString("pref_theme", "2").commit();
        openSearchResult("tide");
        assertTrue(html().contains("color:#ccc;background:#000"));
        assertEquals(R.drawable.ic_menu_play_dark, icon(R.id.startStopAutoscroll));
    }
}
