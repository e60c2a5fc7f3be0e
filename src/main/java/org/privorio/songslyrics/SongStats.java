/*
 * One lazily created instance keeps two running totals; each add method changes its total by the
 * given count, and a negative count lowers it.
 */
package org.privorio.songslyrics;

/** Counts the songs added to and removed from favorites and history while the app runs. */
public final class SongStats {
    private static SongStats instance;

    private int favorites;
    private int history;

    public static synchronized SongStats getInstance() {
        if (instance == null)
            instance = new SongStats();
        return instance;
    }

    public void addFavorites(int count) {
        favorites += count;
    }

    public void addHistory(int count) {
        history += count;
    }
}
