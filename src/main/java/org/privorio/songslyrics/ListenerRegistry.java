/*
 * A lazily created, process-wide registry maps each event name to its listeners; every access is
 * synchronized on the registry.
 */
package org.privorio.songslyrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the listeners registered under each event name. */
public final class ListenerRegistry {
    private static ListenerRegistry instance;

    private final Map<String, List<Listener>> listeners = new HashMap<>();

    public static synchronized ListenerRegistry getInstance() {
        if (instance == null)
            instance = new ListenerRegistry();
        return instance;
    }

    public synchronized void register(String event, Listener listener) {
        List<Listener> list = listeners.get(event);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(event, list);
        }
        // Registering the same listener twice under one event keeps a single entry.
        if (!list.contains(listener))
            list.add(listener);
    }

    public synchronized void unregister(String event, Listener listener) {
        List<Listener> list = listeners.get(event);
        // Unknown events and absent listeners are ignored; an emptied list stays in the map.
        if (list != null)
            list.remove(listener);
    }
}
