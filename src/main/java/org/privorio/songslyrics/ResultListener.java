/*
 * Callback contract through which a song list loader hands back the query together with its
 * matching songs.
 */
package org.privorio.songslyrics;

import java.util.List;

import org.privorio.songslyrics.s.SongEntry;

/** Receives the songs that SongListLoader found for a query. */
public interface ResultListener {
    void onResults(String query, List<SongEntry> songs);
}
