package org.privorio.songslyrics;

/** A screen that ListenerRegistry keeps under an event name while it is shown. */
public interface Listener {
}
