/*
 * Receives the SearchSuggestion that the user tapped in the suggestion list.
 */
package org.privorio.songslyrics.extensions.floatingsearchview.suggestions;

import org.privorio.songslyrics.extensions.floatingsearchview.suggestions.model.SearchSuggestion;

public interface SuggestionClickListener {
    void onSuggestionClicked(SearchSuggestion searchSuggestion);
}
