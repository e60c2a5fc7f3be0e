/*
 * Sends debug text and exceptions to the Android log under one tag; String.valueOf makes a null
 * message log as the text null.
 */
package org.privorio.songslyrics;

import android.util.Log;

/** Writes the app's debug messages and caught exceptions to the Android log. */
public final class DebugLog {
    private static final String TAG = "SongsLyrics";

    public static void logMessage(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
