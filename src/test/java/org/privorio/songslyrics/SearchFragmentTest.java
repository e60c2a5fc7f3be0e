/*
 * Drives the search screen end to end against the stub and fake servers: typed and voice searches
 * fill the results list, typed text drives artist suggestions, and failures, offline state and
 * empty input end in the expected toast or in no request at all. The helpers read the suggestion
 * adapter and the visible result rows after letting background work finish.
 */
package org.privorio.songslyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privorio.songslyrics.extensions.floatingsearchview.suggestions.SuggestionsAdapter;
import org.privorio.songslyrics.extensions.floatingsearchview.suggestions.model.SearchSuggestion;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest extends AppHarness {

    private ViewGroup searchView() {
        return activity.findViewById(R.id.floating_search_view);
    }

    private RecyclerView suggestionList() {
        // The suggestion list is the search view's second child, below the bar.
        return (RecyclerView) searchView().getChildAt(1);
    }

    private List<String> suggestions() throws InterruptedException {
        idle();
        // The real sleep lets background suggestion work finish, and the idles around it run what
        // that work posts back.
        Thread.sleep(200);
        idle();
        List<String> bodies = new ArrayList<>();
        for (SearchSuggestion suggestion : ((SuggestionsAdapter) suggestionList().getAdapter()).getItems())
            bodies.add(suggestion.getBody());
        return bodies;
    }

    /** The rows of the results list, as the list shows them, once loading has finished. */
    private List<String> results(int expected) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.searchedSongsList);
        // Waits for the adapter to hold the expected count, then reads only the rows already laid
        // out as children.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expected);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.song_name)).getText().toString());
        return rows;
    }

    private String toast() throws InterruptedException {
        // Waits for any toast at all; tests that expect a new one reset ShadowToast first.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void lyricsSearchFillsTheList() throws Exception {
        launch();
        // The stub server's answer for LANTERN gives three rows, in this order.
        search("LANTERN");
        assertEquals(Arrays.asList("Velvet Harbor - Salt on the Window", "Mira Solenne - Lantern Song",
                "The Quiet Engines - Midnight Freight"), results(3));
    }

    @Test
    public void artistSuggestionsFollowTheTextAndATapSearchesByTitle() throws Exception {
        launch();
        searchBox().setText("pa");
        // pa finds no artist and ine finds one; clearing the field empties the list.
        assertEquals(Arrays.asList(), suggestions());
        searchBox().setText("ine");
        assertEquals(Arrays.asList("The Quiet Engines"), suggestions());
        searchBox().setText("");
        assertEquals(Arrays.asList(), suggestions());

        searchBox().setText("lant");
        assertEquals(Arrays.asList("Dusty Lanterns"), suggestions());
        // Tapping the single suggestion starts a search whose results are that artist's songs.
        suggestionList().getChildAt(0).performClick();
        assertEquals(Arrays.asList("Dusty Lanterns - Porch Light Waltz", "Dusty Lanterns - Gravel Road"), results(2));
    }

    @Test
    public void voiceSearchStartsTheRecognizerAndSearchesItsResult() throws Exception {
        launch();
        // The action menu is the bar's second child, beside the text field.
        ActionMenuView menu = (ActionMenuView) ((ViewGroup) searchView().getChildAt(0)).getChildAt(1);
        menu.getMenu().performIdentifierAction(R.id.action_voice_rec, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        // 50 is the request code that MainFragmentActivity checks in onActivityResult.
        assertEquals(50, started.requestCode);

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("northern tide", "other")));
        // Only the first recognizer result is searched.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("northern tide", searchBox().getText().toString());
        assertEquals(Arrays.asList("Velvet Harbor - Northern Tide"), results(1));

        // With activity checks on, the recognizer intent has no handler, so starting it fails and
        // the app shows the not-available toast.
        shadowOf(app).checkActivities(true);
        menu.getMenu().performIdentifierAction(R.id.action_voice_rec, 0);
        assertEquals("Speech recognition is not available", toast());
    }

    @Test
    public void noMatchShowsNothingFound() throws Exception {
        launch();
        search("accordion");
        // accordion matches nothing on the stub server.
        assertEquals("Nothing found", toast());
    }

    @Test
    public void serverFailuresReachShowError() throws Exception {
        launch();
        AtomicInteger requests = new AtomicInteger();
        HttpServer down = fakeServer(200, "", requests);
        // Stopping the server leaves its port closed, so the request fails to connect.
        down.stop(0);
        pointAt(down);
        search("lantern");
        assertEquals("The lyrics server failed: SERVER_ERROR", toast());

        // A 500 reply and an empty 200 reply each map to their own status name in the toast.
        for (Object[] answer : new Object[][] {{500, "SERVER_ERROR_500"}, {200, "UNKNOWN_SERVER_ERROR"}}) {
            // Clears the last toast so that toast() waits for the next search's message.
            ShadowToast.reset();
            HttpServer failing = fakeServer((Integer) answer[0], "", requests);
            pointAt(failing);
            search("lantern");
            assertEquals("The lyrics server failed: " + answer[1], toast());
            failing.stop(0);
        }
        // A search has no post parameters, so it is sent as a GET.
        assertEquals("GET", lastMethod);
    }

    @Test
    public void offlineOrEmptySearchSendsNothing() throws Exception {
        launch();
        AtomicInteger requests = new AtomicInteger();
        HttpServer counting = fakeServer(200, "[]", requests);
        pointAt(counting);

        // An empty query sends nothing and shows no toast, even after 300 ms.
        search("");
        Thread.sleep(300);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, AppInfo.isOnline returns false.
        shadowOf(cm).setActiveNetworkInfo(null);
        search("lantern");
        assertEquals("No internet connection", toast());
        Thread.sleep(300);
        // Neither search reached the counting server.
        assertEquals(0, requests.get());
        counting.stop(0);
    }
}
