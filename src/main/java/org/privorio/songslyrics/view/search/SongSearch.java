/*
 * Looks up artist names for a search query through an Android Filter, so the database query runs
 * on a worker thread and the list reaches the listener on the UI thread. Each call builds its own
 * Filter, so a new search does not cancel one that is still running.
 */
package org.privorio.songslyrics.view.search;

import android.content.Context;
import android.database.Cursor;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import org.privorio.songslyrics.p.ArtistDatabase;

public class SongSearch {

    public interface ResultListener {
        void onResults(List<SearchSuggestion> results);
    }

    public static void search(final Context context, String query, int limit, long timeoutMs, final ResultListener listener) {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                List<SearchSuggestion> suggestions = new ArrayList<>();
                // Queries of two characters or fewer skip the database; for "ab", an empty list is
                // still published to the listener.
                if(query != null && query.length() > 2) {
                    // Создаём подключение к БД и берём данные
                    Cursor cursor = ArtistDatabase.getInstance(context).searchArtists(query.toString());
                    // Парсим выборку
                    cursor.moveToFirst();
                    // On an empty cursor moveToFirst leaves it after the last row, so the loop
                    // does not run. At most limit names are taken.
                    while(!cursor.isAfterLast() && suggestions.size() < limit) {
                        String name =cursor.getString(cursor.getColumnIndexOrThrow("name"));;
                        suggestions.add(new SearchSuggestion(name));
                        cursor.moveToNext();
                    }
                    // The cursor is closed once at most limit names have been copied out.
                    cursor.close();
                }

                FilterResults results = new FilterResults();
                results.values = suggestions;
                results.count = suggestions.size();


                return results;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (listener != null && results != null) {
                    // performFiltering set values to a List of SearchSuggestion, so this cast
                    // holds.
                    List<SearchSuggestion> suggestions = (List<SearchSuggestion>) results.values;
                    listener.onResults(suggestions);
                }
            }
        };

        filter.filter(query);
    }
}
