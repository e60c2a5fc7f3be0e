/*
 * Shows one song in a WebView and hosts the song's menu actions. onCreateView inflates the layout
 * and sets up the WebView, its ToolbarController and the sl_js_interface bridge. onActivityCreated
 * then reads the "song" argument into the static currentSong, loads the page from buildPageHtml,
 * titles the action bar and adds the song to history. The favorite, share, print and size menu
 * items all act on currentSong, so they rely on onActivityCreated having run. buildPageHtml and
 * onTextSizeChanged read the same "new_text_size" preference with the same default of 42, so a
 * live size change matches the size a reload would give.
 */
package org.privorio.songslyrics.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Date;

import org.privorio.songslyrics.AdFragment;
import org.privorio.songslyrics.ChordSizeDialog;
import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.MainFragmentActivity;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.ThemeHelper;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.FavoritesTable;
import org.privorio.songslyrics.p.HistoryTable;
import org.privorio.songslyrics.reader.PrintHelper;
import org.privorio.songslyrics.reader.ToolbarController;
import org.privorio.songslyrics.s.SongEntry;

public class SongViewFragment extends AdFragment implements ChordSizeDialog.ChordSizeListener {

    /**
     * Static, so one value is shared by every instance of the fragment; the instance that last ran
     * onActivityCreated sets it, and the menu code reads it from there.
     */
    public static SongEntry currentSong = null;
    private WebView webView;
    /**
     * Receives the auto-scroll, fullscreen, scroll saving, scroll speed and resizing calls made by
     * the lifecycle and menu methods below.
     */
    private ToolbarController webController;
    private RelativeLayout rootLayout;
    private FavoritesTable favorites;

    /**
     * Sends the song as HTML through a chooser. The space replacement runs first, so the tag with
     * a class attribute has to be matched as <sup&nbsp;class="u">; if that step ran later, the
     * pattern would no longer match the tag.
     */
    private void shareSong(String subject, String text) {
        // Spaces become &nbsp; and newlines become <br>, so the lyric layout survives as HTML.
        // Superscript chord tags turn into parentheses, so "C<sup>7</sup>" becomes "C(7)". The
        // (?s) flag lets a style block be removed even when it spans several lines.
        String html = text
                .replaceAll(" ", "&nbsp;")
                .replaceAll("\n", "<br>")
                .replaceAll("</sup>", ")")
                .replaceAll("<sup>", "(")
                .replaceAll("<sup&nbsp;class=\"u\">", "(")
                .replaceAll("(?s)<style[^>]*>.*?</style>", "");
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
        builder.setType("text/html");
        // The converted text is wrapped in a single div and sent as the HTML extra.
        builder.setHtmlText("<div>" + html + "</div>");
        builder.setSubject(subject);
        startActivity(Intent.createChooser(builder.getIntent(), "Share via"));
    }

    /**
     * Build base HTML page for WebView
     */
    public static String buildPageHtml(Activity activity, SongEntry entry) {
        // Static so it can be called with any Activity. A stored size of 30 gives the rule
        // font-size:30px; if the key is absent, the default 42 gives 42px.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        int textSize = prefs != null ? prefs.getInt("new_text_size", 42) : 42;
        // The song body is kept in the text field. It is inserted into the page as raw HTML, so
        // it can carry its own <sup> chord markup.
        String content = entry.getText();

        // The rules target the xte-view div that wraps the song below, so they style only the song
        // body.
        String css = "";
        css += "<style type=\"text/css\">";
        css += "#xte-view {";
        css += "text-align:center;";
        css += "font-size:" + textSize + "px;";
        css += "}";

        ThemeHelper.Theme theme = ThemeHelper.getTheme(activity.getApplicationContext());
        // Dark theme draws light grey text on black; any other theme draws black text on white,
        // with darker grey paragraphs.
        if (theme == ThemeHelper.Theme.DARK) {
            css += "#xte-view{color:#ccc;background:#000;};#xte-view p{color:#ccc;}";
        } else {
            css += "#xte-view{color:#000;background:#fff;};#xte-view p{color:#333;}";
        }
        css += "</style>";

        // script.js is loaded from the app's assets after the xte-view div, so the song markup is
        // already in the document by the time the script runs.
        return "<!DOCTYPE html>" +
                "<html><head>" + css + "</head>" +
                "<body>" +
                "<div id='xte-view'>" + content + "</div>" +
                "<script src=\"file:///android_asset/script.js\"></script>" +
                "</body></html>";
    }


    /**
     * Exposed to page JavaScript as sl_js_interface; a page script that calls
     * sl_js_interface.bodyClick() toggles auto-scroll on the toolbar controller.
     */
    public class ScriptBridge {


        public ScriptBridge(final Context context) {
        }

        /**
         * Only methods with this annotation can be called from JavaScript, and such calls arrive
         * on a WebView thread rather than the UI thread.
         */
        @JavascriptInterface
        public void bodyClick() {
            webController.toggleAutoScroll();
        }
    }
    /**
     * Builds JavaScript that sets one style property on every element with the given tag. For
     * ("div", "fontSize", "42px") it assigns e[i].style.fontSize = '42px' to each div. The values
     * go into the script as written, inside single quotes.
     */
    private String buildStyleScript(String tag, String property, String value) {
        return "e = document.getElementsByTagName('"+tag+"');" +
                "for (var i = 0; i < e.length; i++)" +
                "e[i].style."+property+" = '"+value+"';";
    }
    /**
     * Filled icon with the remove title when the song is a favorite, outline icon with the add
     * title otherwise, so the item offers the opposite of the current state.
     */
    private void updateFavoriteIcon(MenuItem favoriteMenuItem, boolean isFavorite) {
        if(isFavorite) {
            favoriteMenuItem.setIcon(R.drawable.ic_menu_fav);
            favoriteMenuItem.setTitle(R.string.action_bar_remove_favorites_icon);
        } else {
            favoriteMenuItem.setIcon(R.drawable.ic_menu_fav_no);
            favoriteMenuItem.setTitle(R.string.action_bar_add_favorites_icon);
        }
    }
    private void refreshTheme() {
        ThemeHelper.Theme theme = ThemeHelper.getTheme(getActivity().getApplicationContext());
        if(theme == ThemeHelper.Theme.DARK) {
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_view_song, container, false);

        rootLayout = rootView;
        favorites = new FavoritesTable();

        // Init Main WebView
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        webView = rootView.findViewById(R.id.webView);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        // 100 sets the initial zoom to 100 percent.
        webView.setInitialScale(100);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                }
            });
        }

        webController = new ToolbarController(activity);
        webController.attach(rootView, webView);

        // The name must match the object the page script calls; the bridge only forwards clicks to
        // webController.
        webView.addJavascriptInterface(new ScriptBridge(getActivity()), "sl_js_interface");
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // JavaScript is needed for script.js and for the size script run in onTextSizeChanged.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Network loads are refused, so the page relies only on its inline HTML and on local files
        // such as the asset script.
        webSettings.setBlockNetworkLoads(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        refreshTheme();
        webController = new ToolbarController(activity);
        webController.attach(rootView, webView);

        setupBanner(rootView, "ca-app-pub-0000000000000000/0000000000");

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SQLiteDatabase db = null;
        int id = item.getItemId();

        switch(id) {
            case R.id.chord_add_favorite:
                // The toggle is skipped when no song is loaded. The icon turns filled only if
                // addFavorite reports success, while removal switches it back at once.
                if(currentSong != null && favorites != null) {
                    try {
                        db = DatabaseHelper.getDatabase(getActivity());

                        // Favorites are keyed by the song's id, not by its title.
                        if(favorites.isFavorite(db, currentSong.getId())) {
                            favorites.removeFavorite(db, currentSong.getId(), true);
                            updateFavoriteIcon(item, false);
                        } else {
                            if(favorites.addFavorite(db, getActivity(),  currentSong, true)) {
                                updateFavoriteIcon(item, true);
                            }
                        }
                    } catch(Exception e) {
                        // Database errors are logged, not rethrown; the finally block still closes
                        // the database and the left menu is still refreshed.
                        DebugLog.logException(e);
                    } finally {
                        DatabaseHelper.closeDatabase(db);
                    }
                    ((MainFragmentActivity) getActivity()).refreshLeftMenu();
                }
                break;
            case R.id.chord_share:
                // The subject is the display title, and the body is the raw song text, which
                // shareSong converts to HTML.
                shareSong(currentSong.getDisplayTitle(), currentSong.getText());
                break;
            case R.id.menu_customize_interface:
                ChordSizeDialog dialog = new ChordSizeDialog();

                // This fragment is passed as the listener, so the dialog's callbacks come back to
                // this object.
                dialog.show(getActivity(), this);
                break;
            case R.id.print_text:
                // Artist "A" and title "B" give the file name "A B.pdf"; the WebView's current
                // page is what gets printed.
                String pdfName = currentSong.getArtist() + " " + currentSong.getTitle() + ".pdf";
                PrintHelper printHelper = new PrintHelper();
                printHelper.printPage(getActivity(), webView, pdfName);
                break;

        }

        // Returns true for every item, including ids the switch does not handle.
        return true;
    }

    @Override
    public void onDialogDismissed() {

    }


    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so it is kept when the fragment stops.
        webController.saveScrollToDatabase();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Auto-scroll is resumed here, pairing with the save done in onPause.
        webController.resumeAutoScroll();
        // The controls are sized from getView(), which may have changed while the fragment was
        // paused.
        webController.resizeControls(this.getView());
    }
    /**
     * Reads preferences and lets the controller toggle fullscreen and update the button; any error
     * is logged rather than passed to the caller.
     */
    public void updateFullscreenButton() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            ImageView button = rootLayout.findViewById(R.id.buttonFullscreen);
            webController.toggleFullscreen(prefs, button);
        } catch(Exception e) {
            DebugLog.logException(e);
        }
    }

    public ToolbarController getWebController() {
        return webController;
    }

    @Override
    public void onRightPanelSizeChanged() {
        // Same resize as in onResume, run when the right panel changes size.
        webController.resizeControls(getView());
    }

    @Override
    public void onTextSizeChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Uses the same key and default as buildPageHtml. With 50 stored, every div, the xte-view
        // wrapper included, gets an inline font-size of 50px, which takes precedence over the
        // stylesheet rule.
        String js = buildStyleScript("div", "fontSize", prefs.getInt("new_text_size", 42)+"px");
        // The generated script is wrapped in an immediately invoked function so e stays local to
        // it; the callback ignores the returned value.
        webView.evaluateJavascript(String.format("(function() { var e = %s })();", js), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes such as rotation to the controller.
        webController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The song must be passed as a Serializable under "song"; it replaces the static
        // currentSong for every instance.
        currentSong = (SongEntry) getArguments().getSerializable("song");

        // The page is built from currentSong only after it has been read above.
        webView.loadDataWithBaseURL("", buildPageHtml(getActivity(), currentSong), "text/html", "UTF-8", "");

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // The artist becomes the title and the song title the subtitle, when the activity has an
        // action bar.
        if(supportActionBar != null) {
            supportActionBar.setTitle(currentSong.getArtist());
            supportActionBar.setSubtitle(currentSong.getTitle());
        }

        webController.restoreSavedSpeed();

        ((MainFragmentActivity) getActivity()).refreshLeftMenu();

        // Rebuilds the options menu now that currentSong is set, so onCreateOptionsMenu can enable
        // the favorite item and show its state.
        getActivity().invalidateOptionsMenu();

        // History
        HistoryTable history = new HistoryTable();
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getDatabase(getActivity());
            // The view time in milliseconds is stored on the song before it goes into history.
            currentSong.setUpdatedAt(new Date().getTime());
            history.addToHistory(db, currentSong, true);
        }catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            DatabaseHelper.closeDatabase(db);
        }
        ((MainFragmentActivity) getActivity()).refreshLeftMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(currentSong != null) {
            // Restores the activity title to the song's display title when returning from another
            // activity.
            getActivity().setTitle(currentSong.getDisplayTitle());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.view_chord_menu, menu);

        // The favorite item is enabled only when a song is loaded. It gets the filled icon only
        // when the song is already a favorite; otherwise it keeps the icon from the menu resource.
        if(isAdded() && getActivity() != null) {
            MenuItem menuFavouriteItem = menu.findItem(R.id.chord_add_favorite);
            menuFavouriteItem.setEnabled(currentSong != null);
            if(favorites != null) {
                SQLiteDatabase db = null;
                try {
                    db = DatabaseHelper.getDatabase(getActivity());
                    if(favorites.isFavorite(db, currentSong.getId())) {
                        this.updateFavoriteIcon(menuFavouriteItem, true);
                    }
                } catch(Exception e) {
                    DebugLog.logException(e);
                } finally {
                    DatabaseHelper.closeDatabase(db);
                }
            }
        }
    }
}
