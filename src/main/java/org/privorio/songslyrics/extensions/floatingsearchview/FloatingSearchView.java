/*
 * Builds the search widget in code: a horizontal bar holding the text field and an inflated action
 * menu, with a RecyclerView of suggestions below it. Text edits, the keyboard's search key, menu
 * clicks and suggestion taps are each forwarded to a listener that the owner sets, and events that
 * arrive while no listener is set are dropped. The child order is fixed: the bar is at 0, with the
 * field at 0 and the menu at 1, and the list is at 1.
 */
package org.privorio.songslyrics.extensions.floatingsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.privorio.songslyrics.AppInfo;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.extensions.floatingsearchview.suggestions.SuggestionsAdapter;
import org.privorio.songslyrics.extensions.floatingsearchview.suggestions.model.SearchSuggestion;

/**
 * A search box: a text field with a small menu beside it, and the list of suggestions below.
 */
public class FloatingSearchView extends LinearLayout {

    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnSearchListener {
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }

    public interface OnMenuItemClickListener {
        void onActionMenuItemSelected(MenuItem item);
    }

    private final EditText searchInput;
    private final SuggestionsAdapter suggestionsAdapter;
    /**
     * Starts empty, so the first edit reports an empty old query.
     */
    private String oldQuery = "";
    private OnQueryChangeListener queryListener;
    private OnSearchListener searchListener;
    private OnMenuItemClickListener menuItemListener;

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        searchInput = new EditText(context);
        searchInput.setSingleLine(true);
        searchInput.setHint(R.string.search_hint);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 lets the field take all the width the menu leaves.
        bar.addView(searchInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ActionMenuView menuView = new ActionMenuView(context);
        new MenuInflater(context).inflate(R.menu.floating_search_menu, menuView.getMenu());
        menuView.setOnMenuItemClickListener(item -> {
            if (menuItemListener != null)
                menuItemListener.onActionMenuItemSelected(item);
            // Clicks are reported as handled even when no listener is set.
            return true;
        });
        bar.addView(menuView);
        addView(bar);

        // The adapter gets 18 dp in pixels, 36 on a 2.0 density screen, and a click callback that
        // forwards a tapped suggestion.
        suggestionsAdapter = new SuggestionsAdapter(context, AppInfo.dpToPx(18), suggestion -> {
            if (searchListener != null)
                searchListener.onSuggestionClicked(suggestion);
        });
        RecyclerView suggestionsList = new RecyclerView(context);
        suggestionsList.setLayoutManager(new LinearLayoutManager(context));
        suggestionsList.setAdapter(suggestionsAdapter);
        addView(suggestionsList);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, setSearchText included, so text filled in by code also
                // reaches the query listener.
                String newQuery = s.toString();
                if (queryListener != null)
                    queryListener.onSearchTextChanged(oldQuery, newQuery);
                // Updated after the call so the listener sees the previous text as oldQuery;
                // typing b after a reports a, then ab.
                oldQuery = newQuery;
            }
        });
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Other actions, or a missing search listener, return false and leave the key to the
            // field's default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH || searchListener == null)
                return false;
            searchListener.onSearchAction(searchInput.getText().toString());
            return true;
        });
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        queryListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemListener = listener;
    }

    public void setOnBindSuggestionCallback(SuggestionsAdapter.SuggestionBindCallback callback) {
        suggestionsAdapter.onItemBound(callback);
    }

    public void setSuggestions(List<? extends SearchSuggestion> suggestions) {
        suggestionsAdapter.setItems(suggestions);
    }

    public void clearSuggestions() {
        // An empty list replaces the adapter's items.
        setSuggestions(new ArrayList<SearchSuggestion>());
    }

    public void setSearchText(CharSequence text) {
        searchInput.setText(text);
    }

    public void setSearchFocusable(boolean focusable) {
        // Both flags are set so the field is focusable by keys and by touch alike.
        searchInput.setFocusable(focusable);
        searchInput.setFocusableInTouchMode(focusable);
    }

    public void setSearchEnabled(boolean enabled) {
        searchInput.setEnabled(enabled);
    }
}
