/*
 * Runs a song search by title or by lyrics off the main thread and hands the results to a
 * ResultListener. searchByTitle and searchByLyrics choose the search by making one query field
 * empty, then start a SearchTask. Its background step calls fetchSongs, which sends the request,
 * parses the JSON into the shared songs list and returns a status. The UI step then closes the
 * loading dialog and either passes the songs on, shows nothing_found, or shows the error. The
 * query fields and the songs list are shared by every task started from one loader.
 */
package org.privorio.songslyrics;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.privorio.songslyrics.s.SongEntry;
import org.privorio.songslyrics.dialog.LoadingDialog;
import org.privorio.songslyrics.t.HttpClient;
import org.privorio.songslyrics.t.ServerResponse;
import org.privorio.songslyrics.t.ServerStatus;

public final class SongListLoader {
    private Context context;
    private ResultListener callback;
    private String lyricsQuery;
    private String titleQuery;
    /**
     * Passed back to the callback unchanged, whichever kind of search ran.
     */
    private String query;

    /**
     * Written on the background thread in fetchSongs and read on the main thread in onPostExecute.
     * It is reused across searches.
     */
    private List<SongEntry> songs = new ArrayList<>();

    public SongListLoader(Context context, ResultListener callback) {
        this.context = context;
        this.callback = callback;
    }

    private class SearchTask extends AsyncTask<String, Void, ServerStatus> {
        private LoadingDialog dialog = new LoadingDialog(context);

        protected ServerStatus doInBackground(String... param) {
            return fetchSongs();
        }

        protected void onPostExecute(ServerStatus result) {
            // With no context, neither the dialog nor any result is handled.
            if(context == null) {
                return;
            }

            // Any exception from dismissing is logged, so the result below is still handled.
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            if(result == ServerStatus.OK) {
                // A successful search with zero rows shows the nothing_found message instead of
                // calling the callback.
                if(songs.size() > 0) {
                    callback.onResults(query, songs);
                } else {
                    Toast.makeText(context, R.string.nothing_found, Toast.LENGTH_LONG).show();
                }
            } else {
                AppInfo.showError(context, result);
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(R.string.loading);
            dialog.show();
        }
    }

    public void searchByTitle(String searchKey) {
        this.query = searchKey;
        // Emptying lyricsQuery sends fetchSongs into the title branch, which is checked first.
        this.lyricsQuery = "";
        this.titleQuery = searchKey;
        new SearchTask().execute();
    }

    public void searchByLyrics(String searchKey) {
        this.query = searchKey;
        this.lyricsQuery = searchKey;
        this.titleQuery = "";
        new SearchTask().execute();
    }

    private ServerStatus fetchSongs() {
        HashMap<String, String> map = new HashMap<>();

        try {
            //jika query kosong
            ServerResponse response;
            // The title query goes to HttpClient.artistQuery and the lyrics query to
            // HttpClient.songQuery, both under key "a". If both are empty the request is not sent.
            if(!titleQuery.isEmpty()) {
                map.put("a", titleQuery);
                response = HttpClient.sendLyricsRequest(context, HttpClient.artistQuery, map, null);
            } else if(!lyricsQuery.isEmpty()) {
                map.put("a", lyricsQuery);
                response = HttpClient.sendLyricsRequest(context, HttpClient.songQuery, map, null);
            } else {
                return ServerStatus.UNKNOWN_ERROR;
            }

            if(response.getStatus() == ServerStatus.OK) {
                // An OK status with an empty body counts as UNKNOWN_SERVER_ERROR, and songs keeps
                // its earlier contents.
                if(response.getBody().isEmpty()) {
                    return ServerStatus.UNKNOWN_SERVER_ERROR;
                }

                // The list is cleared only after the status and body checks pass. If parsing fails
                // partway, the rows added so far stay in the list while UNKNOWN_ERROR is returned.
                songs.clear();
                JSONArray jArray = new JSONArray(response.getBody());
                // Each element is an array of [id int, artist, title], for example [3,
                // "Artist", "Title"].
                for(int i = 0; i < jArray.length(); i++) {
                    JSONArray content = jArray.getJSONArray(i);
                    SongEntry entry = new SongEntry(1);
                    entry.setId(content.getInt(0));
                    entry.setArtist(content.getString(1));
                    entry.setTitle(content.getString(2));
                    songs.add(entry);
                }
            } else {
                return response.getStatus();
            }
        } catch (Exception e) {
            // Any exception, including a malformed JSON element, becomes UNKNOWN_ERROR.
            DebugLog.logException(e);
            return ServerStatus.UNKNOWN_ERROR;
        }

        return ServerStatus.OK;
    }
}
