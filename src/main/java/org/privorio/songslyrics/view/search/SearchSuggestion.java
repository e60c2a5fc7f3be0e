/*
 * A search suggestion that holds a single string body and can be passed through a Parcel.
 * writeToParcel writes only body, and the Parcel constructor reads it back, so both sides must
 * stay in step if fields are added.
 */
package org.privorio.songslyrics.view.search;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchSuggestion implements org.privorio.songslyrics.extensions.floatingsearchview.suggestions.model.SearchSuggestion {
    private String body;

    public SearchSuggestion(String body) {
        this.body = body;
    }

    @Override
    public String getBody() {
        return body;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.body);
    }

    public SearchSuggestion(Parcel in) {
        this.body = in.readString();
    }

    /**
     * Android uses this to rebuild suggestions from a Parcel; it calls the Parcel constructor.
     */
    public static final Parcelable.Creator<SearchSuggestion> CREATOR = new Parcelable.Creator<SearchSuggestion>() {
        @Override
        public SearchSuggestion createFromParcel(Parcel source) {
            return new SearchSuggestion(source);
        }

        @Override
        public SearchSuggestion[] newArray(int size) {
            return new SearchSuggestion[size];
        }
    };
}
