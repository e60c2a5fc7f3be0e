/*
 * Base for Robolectric tests of the whole app: before each test it clears the app's static state,
 * starts the stub lyrics server and writes its URL into the preferences, and after each test it
 * stops the server. Tests then launch the main activity and drive it through the helpers, which
 * find views by their fixed child positions, read the database and move the main looper while
 * background requests run on real threads.
 */
package org.privorio.songslyrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import lyricsserver.LyricsServer;

import org.junit.After;
import org.junit.Before;
import org.privorio.songslyrics.p.ArtistDatabase;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.s.SongEntry;
import org.privorio.songslyrics.view.SearchFragment;
import org.privorio.songslyrics.view.SongViewFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stub lyrics server on a free local port, points the app at it and launches the app
 * through its launcher intent; helpers to wait for background work and touch list rows.
 */
public abstract class AppHarness {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected HttpServer server;
    protected MainFragmentActivity activity;
    /** The method of the last request that a fake server got. */
    protected volatile String lastMethod;

    @Before
    public void startServer() throws Exception {
        // The app's singletons and static caches live as long as its process, here one test.
        setStatic(DatabaseHelper.class, "instance", null);
        // Each of these would otherwise keep a database handle, artist data, search results or an
        // open song from the previous test.
        setStatic(ArtistDatabase.class, "instance", null);
        setStatic(SearchFragment.class, "searchResults", new ArrayList<SongEntry>());
        SongViewFragment.currentSong = null;
        // Port 0 lets the system choose a free port, which is read back through the server's
        // address.
        server = LyricsServer.start(0);
        pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the reset reach private fields; a renamed field fails the setup with
        // NoSuchFieldException.
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void pointAt(HttpServer target) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_server_url", "http://127.0.0.1:" + target.getAddress().getPort() + "/slyr/")
                .commit();
    }

    /** A server that answers every request with the given status and body, counting them. */
    protected HttpServer fakeServer(int status, String body, AtomicInteger requests) throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            requests.incrementAndGet();
            lastMethod = exchange.getRequestMethod();
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer that no body follows, so an empty body gives a bare
            // response, while "[]" is sent with length 2.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        return fake;
    }

    protected MainFragmentActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, resume and visible, with the launcher
        // intent as its starting intent.
        activity = Robolectric.buildActivity(MainFragmentActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    protected SQLiteDatabase db() {
        return DatabaseHelper.getDatabase(app);
    }

    protected static SongEntry song(int id, String artist, String title, String text) {
        SongEntry entry = new SongEntry(1);
        entry.setId(id);
        entry.setArtist(artist);
        entry.setTitle(title);
        entry.setText(text);
        return entry;
    }

    protected String leftMenuRow(int index) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.left_menu)).getChildAt(index)).getText().toString();
    }

    /** Change rows of a source (0 favorites, 1 history) and type (0 insert, 2 delete). */
    protected int changes(int source, int type) {
        SQLiteDatabase db = db();
        // Counts rows of the changes table; source 0 with type 2 counts favorites deletions.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM changes WHERE source = ? AND changetype = ?",
                new String[] {String.valueOf(source), String.valueOf(type)});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        DatabaseHelper.closeDatabase(db);
        return count;
    }

    protected EditText searchBox() {
        ViewGroup searchView = activity.findViewById(R.id.floating_search_view);
        // Child 0 of the search view is the bar, and the bar's child 0 is the text field.
        return (EditText) ((ViewGroup) searchView.getChildAt(0)).getChildAt(0);
    }

    protected void search(String text) {
        searchBox().setText(text);
        // onEditorAction with the search action reaches the field's editor action listener just as
        // a keyboard search would.
        searchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static void idle() {
        // Advances the paused main looper by 100 ms and runs whatever is posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s in all; if the condition never holds it simply
        // returns, and the caller's assertion then fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    protected static void tap(RecyclerView list, int row) {
        touch(list, row, 0);
    }

    protected static void longPress(RecyclerView list, int row) {
        touch(list, row, 1000);
    }

    private static void touch(RecyclerView list, int row, int holdMillis) {
        View view = list.getLayoutManager().findViewByPosition(row);
        // Touches the centre of the row's bounds; a row at top 0 with height 120 gets y 60.
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Waiting 500 ms after the up lets the click handlers, and whatever they post, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
