/*
 * Runs song searches from a floating search view, lists the results and opens a song's lyrics when
 * it is tapped. Typed text fetches suggestions through SongSearch. Submitting a query searches by
 * lyrics, and picking a suggestion searches by title; both go through SongListLoader, which
 * reports back to onResults. Results are kept in a static list shared by all instances, so a
 * recreated fragment shows the last results again, and each display builds a new adapter. Both
 * search paths first check that the device is online and show a toast if it is not.
 */
package org.privorio.songslyrics.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.GestureDetectorCompat;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.List;

import org.privorio.songslyrics.AdFragment;
import org.privorio.songslyrics.AppInfo;
import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.FavoriteAdapter;
import org.privorio.songslyrics.MainFragmentActivity;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.ResultListener;
import org.privorio.songslyrics.SongListLoader;
import org.privorio.songslyrics.p.ArtistDatabase;
import org.privorio.songslyrics.extensions.floatingsearchview.FloatingSearchView;
import org.privorio.songslyrics.extensions.floatingsearchview.suggestions.model.SearchSuggestion;
import org.privorio.songslyrics.lyrics.LyricsLoader;
import org.privorio.songslyrics.s.SongEntry;
import org.privorio.songslyrics.util.ListDividerDecoration;
import org.privorio.songslyrics.view.search.SongSearch;

/**
 * Fragment for starting a query and opening songs.
 */
public class SearchFragment extends AdFragment
        implements ResultListener, RecyclerView.OnItemTouchListener {
    /**
     * Last search results, kept across fragment instances.
     */
    private static List<SongEntry> searchResults = new ArrayList<>();
    private FloatingSearchView searchView;
    private LyricsLoader lyricsOpener;

    private FavoriteAdapter resultsAdapter;
    private GestureDetectorCompat gestureDetector;
    private RecyclerView resultsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        resultsList = view.findViewById(R.id.searchedSongsList);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        llm.scrollToPosition(0);
        resultsList.setLayoutManager(llm);
        resultsList.setHasFixedSize(true); // Optimize

        ListDividerDecoration itemDecoration = new ListDividerDecoration(getActivity(),
                LinearLayoutManager.VERTICAL);
        resultsList.addItemDecoration(itemDecoration);
        resultsList.setItemAnimator(new DefaultItemAnimator());

        // Touches reach the fragment through onInterceptTouchEvent, which feeds the gesture
        // detector created next.
        resultsList.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getActivity(), new SearchGestureListener());

        searchView = view.findViewById(R.id.floating_search_view);

        searchView.setOnQueryChangeListener((oldQuery, newQuery) -> {
            onQueryChanged(oldQuery, newQuery);
        });
        searchView.setOnSearchListener(
                new FloatingSearchView.OnSearchListener() {
                    @Override
                    public void onSearchAction(String currentQuery) {
                        // With no connection the toast is shown and no search is started.
                        if (!AppInfo.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        performSearch(currentQuery);
                    }

                    @Override
                    public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                        if (!AppInfo.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        // This fragment is the ResultListener, so the loader's results arrive in
                        // onResults.
                        SongListLoader listLoader = new SongListLoader(getActivity(), SearchFragment.this);
                        // A picked suggestion is searched by its body text as a title, while the
                        // search action searches by lyrics.
                        listLoader.searchByTitle(searchSuggestion.getBody());
                    }
                });

        searchView.setOnMenuItemClickListener(item -> {
            onMenuItemSelected(item);
        });
        // One shared binder object serves every instance.
        searchView.setOnBindSuggestionCallback(SuggestionBinder.INSTANCE);

        searchView.setSearchFocusable(true);
        searchView.setSearchEnabled(true);

        Bundle args = getArguments();
        // Arguments holding both "title" and "data" replace the shared results with the passed
        // list. Otherwise the results left from an earlier search are shown again.
        if (args != null && args.containsKey("title") && args.containsKey("data")) {
            searchResults = (List<SongEntry>) args.getSerializable("data");
            showCachedResults();
        } else if (searchResults != null) {
            showCachedResults();
        }

        this.setHasOptionsMenu(true);
        setupBanner(view, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the shared ArtistDatabase helper when the fragment is destroyed; a null helper is
        // skipped.
        SQLiteAssetHelper db = ArtistDatabase.getInstance(getActivity().getApplicationContext());
        if (db != null) {
            db.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((MainFragmentActivity) getActivity()).selectNavigationItem(0);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves the touches to the rows; the detector only observes them.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    @SuppressLint("NewApi")
    public void onResults(String query, List<SongEntry> searchedSongs) {
        // Results can arrive after the fragment has gone. They are applied only while isAdded() is true
        // and getActivity() is non-null.
        if (this.isAdded() && getActivity() != null) {
            // Hiding the keyboard is best effort: any failure is only logged, and the results are
            // still shown.
            try {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getView().getWindowToken(), 0);
            } catch (Exception exc) {
                DebugLog.logException(exc);
            }

            // Stored statically so that later instances of this fragment can show these results.
            searchResults = searchedSongs;
            showCachedResults();

            // Asks the activity to rebuild its options menu after new results arrive.
            getActivity().invalidateOptionsMenu();
        }
    }

    public void setQueryAndSearch(String str) {
        try {
            // The text is shown in the field first and then searched by lyrics; a failure in
            // either step is only logged.
            searchView.setSearchText(str);
            performSearch(str);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
    }

    private void performSearch(String query) {
        if (!AppInfo.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
            return;
        }

        // After the online check, an empty query does nothing: "" starts no loader, while "love"
        // calls searchByLyrics.
        if (query.length() > 0) {
            SongListLoader listLoader = new SongListLoader(getActivity(), this);
            listLoader.searchByLyrics(query);
        }
    }

    private void startVoiceSearch() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Started through the activity with request code 50, so the recognition result goes to
            // the activity's onActivityResult, not to this fragment.
            getActivity().startActivityForResult(intent, 50);
        } catch (Exception anfe) {
            // A failure to start the recognizer, for example when no app can handle the intent,
            // shows a toast instead.
            Toast.makeText(getActivity(), R.string.speech_recognizer_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showCachedResults() {
        try {
            if (searchResults != null) {
                // A new adapter is built from the current static results on every call.
                resultsAdapter = new FavoriteAdapter(this, searchResults, true, false);
                resultsList.setAdapter(resultsAdapter);
            }
        } catch (IndexOutOfBoundsException exc) {
            // An IndexOutOfBoundsException while building or setting the adapter shows a generic
            // problem toast.
            Toast.makeText(getActivity(), R.string.problem, Toast.LENGTH_LONG).show();
        }
    }

    private void showSuggestions(List suggestions) {
        // A null list leaves the current suggestions in place.
        if (suggestions != null) {
            searchView.setSuggestions(suggestions);
        }
    }

    private void onQueryChanged(String oldQuery, String newQuery) {
        // Only a change from non-empty to empty text clears the panel, as with "ab" to "". A
        // change such as "a" to "ab", or "" to "", asks SongSearch for suggestions.
        if (!oldQuery.equals("") && newQuery.equals("")) {
            searchView.clearSuggestions();
        } else {

            SongSearch.search(
                    getActivity().getApplicationContext(),
                    newQuery,
                    5,
                    0L,
                    list -> {
                        // The callback passes the list to showSuggestions, which ignores null.
                        showSuggestions(list);
                    });
        }
    }

    private void onMenuItemSelected(MenuItem item) {
        // Only the voice item has an action; other menu ids are ignored.
        if (item.getItemId() == R.id.action_voice_rec) {
            startVoiceSearch();
        }
    }

    private class SearchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            // A long press has no effect in this list.
            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            View view = resultsList.findChildViewUnder(event.getX(), event.getY());
            int idx = resultsList.getChildAdapterPosition(view);
            // NO_POSITION is treated as no row, and the tap is not consumed.
            if (idx == RecyclerView.NO_POSITION) {
                return false;
            }

            // A new loader is made for each tap; this list has no selection mode, so every tap on
            // a row opens its song.
            lyricsOpener = new LyricsLoader(getActivity());
            // Opens the song by its entry's id. This list has no selection mode.
            lyricsOpener.load(resultsAdapter.getItem(idx).getId());

            return super.onSingleTapConfirmed(event);
        }
    }
}
