package org.privorio.songslyrics.view;

import org.privorio.songslyrics.extensions.floatingsearchview.suggestions.SuggestionsAdapter;

/** Shared suggestion bind callback for the search view. */
public final class SuggestionBinder implements SuggestionsAdapter.SuggestionBindCallback {

    /**
     * The only instance; the private constructor below prevents any other.
     */
    public static final SuggestionBinder INSTANCE = new SuggestionBinder();

    private SuggestionBinder() {
        // prevent external instantiation
    }
}
