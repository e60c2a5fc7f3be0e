/*
 * Checks the local favorites table for the song id first and, failing that, runs a background
 * request against the lyrics server; either way the song ends up in a new SongViewFragment pushed
 * onto the back stack. The request shows a progress dialog that cannot be cancelled, and failures
 * are reported as a toast naming the server status.
 */
package org.privorio.songslyrics.lyrics;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.privorio.songslyrics.AppInfo;
import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.dialog.LoadingDialog;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.FavoritesTable;
import org.privorio.songslyrics.s.SongEntry;
import org.privorio.songslyrics.t.HttpClient;
import org.privorio.songslyrics.t.ServerResponse;
import org.privorio.songslyrics.t.ServerStatus;
import org.privorio.songslyrics.view.SongViewFragment;

/**
 * Opens a song in the reader: a favorite from data.db, any other song from the lyrics server.
 */
public class LyricsLoader {
    private final FragmentActivity activity;

    public LyricsLoader(FragmentActivity activity) {
        this.activity = activity;
    }

    public void load(int id) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(activity);
        SongEntry favorite = new FavoritesTable().getFavorite(db, id);
        // The database is closed before the view is shown or the task starts.
        DatabaseHelper.closeDatabase(db);

        if (favorite != null) {
            show(favorite);
        } else {
            // Each call starts a new task, so repeated loads run separate requests.
            new LyricsTask(id).execute();
        }
    }

    private void show(SongEntry entry) {
        SongViewFragment fragment = new SongViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("song", entry);
        fragment.setArguments(args);
        // Added to the back stack so Back returns to the previous screen; switching screens from
        // the left menu clears it.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** Fetches {"id", "artist", "title", "text"} of one song; the text goes to the text field. */
    private class LyricsTask extends AsyncTask<Void, Void, ServerStatus> {
        private final int id;
        private final LoadingDialog dialog = new LoadingDialog(activity);
        private SongEntry entry;

        LyricsTask(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(R.string.loading);
            dialog.show();
        }

        @Override
        protected ServerStatus doInBackground(Void... params) {
            // The request carries only the song id, as a string: id 7 is sent as 7.
            HashMap<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(id));
            try {
                ServerResponse response = HttpClient.sendLyricsRequest(activity, HttpClient.lyricsQuery, map, null);
                // Transport or HTTP failures come back as their own status and are passed straight
                // to onPostExecute.
                if (response.getStatus() != ServerStatus.OK) {
                    return response.getStatus();
                }
                // An OK reply without a body still counts as a server error.
                if (response.getBody().isEmpty()) {
                    return ServerStatus.UNKNOWN_SERVER_ERROR;
                }
                JSONObject song = new JSONObject(response.getBody());
                entry = new SongEntry(1);
                entry.setId(song.getInt("id"));
                entry.setArtist(song.getString("artist"));
                entry.setTitle(song.getString("title"));
                entry.setText(song.getString("text"));
            } catch (Exception e) {
                DebugLog.logException(e);
                return ServerStatus.UNKNOWN_ERROR;
            }
            return ServerStatus.OK;
        }

        @Override
        protected void onPostExecute(ServerStatus result) {
            // The dialog goes first, so neither the song view nor the error toast appears under
            // it.
            dialog.dismiss();
            if (result == ServerStatus.OK) {
                show(entry);
            } else {
                AppInfo.showError(activity, result);
            }
        }
    }
}
