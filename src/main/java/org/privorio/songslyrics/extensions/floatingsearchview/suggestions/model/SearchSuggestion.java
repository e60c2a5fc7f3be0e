package org.privorio.songslyrics.extensions.floatingsearchview.suggestions.model;

import android.os.Parcelable;

/** One entry of the search box's suggestion list. */
public interface SearchSuggestion extends Parcelable {

    /** The text shown for the suggestion. */
    String getBody();
}
