/*
 * Shows SearchSuggestion bodies in a RecyclerView using SuggestionViewHolder rows. A tap is turned
 * into the suggestion at that position and passed to the SuggestionClickListener. Items and
 * display settings are set through setters that rebind every row, and the setters other than
 * setItems do so only when the value changes. The text size is fixed at construction and applied
 * in pixels when each row is created.
 */
package org.privorio.songslyrics.extensions.floatingsearchview.suggestions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.privorio.songslyrics.R;
import org.privorio.songslyrics.extensions.floatingsearchview.suggestions.model.SearchSuggestion;
import org.privorio.songslyrics.extensions.floatingsearchview.util.Util;

public class SuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so the count is 0 before setItems. setItems stores the caller's list itself, so
     * reverseItems reorders that same list object.
     */
    private List<? extends SearchSuggestion> items = new ArrayList<>();
    private Context context;
    private Drawable icon;
    private boolean highlightEnabled = false;
    private int textColor = Color.WHITE;
    private int highlightedPosition = -1;
    private SuggestionClickListener listener;
    private int textSize;

    public interface SuggestionBindCallback {}

    public SuggestionsAdapter(Context context, int textSize, SuggestionClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.textSize = textSize;
        icon = Util.getDrawable(context, R.drawable.ic_arrow_back_black_24dp);
        DrawableCompat.setTint(icon, Util.getColor(this.context, R.color.gray_active_icon));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder) holder;
        SearchSuggestion item = items.get(position);

        suggestionViewHolder.body.setText(item.getBody());
        // Color.WHITE equals -1 as an int. With the default colour the text therefore keeps the
        // colour set by the layout, and any other colour is applied.
        if (textColor != -1) {
            suggestionViewHolder.body.setTextColor(textColor);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_suggestion_item, parent, false);
        SuggestionViewHolder holder = new SuggestionViewHolder(view, new SuggestionViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The suggestion is looked up at click time, so it comes from whatever list is set
                // at that moment.
                if(listener != null)
                    listener.onSuggestionClicked(items.get(position));
            }
        });

        // textSize is taken as pixels, not sp.
        holder.body.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return holder;
    }

    public List<? extends SearchSuggestion> getItems() {
        return items;
    }

    public void reverseItems() {
        Collections.reverse(items);
        notifyDataSetChanged();
    }

    public void setHighlightedPosition(int position) {

        // The same pattern is used by the setters below: a full rebind happens only when the
        // stored value actually changes.
        boolean update = this.highlightedPosition != position;
        this.highlightedPosition = position;

        if (update) {
            notifyDataSetChanged();
        }
    }

    public void setHighlightEnabled(boolean enabled) {
        boolean update = this.highlightEnabled != enabled;
        this.highlightEnabled = enabled;

        if (update) {
            notifyDataSetChanged();
        }
    }

    public void setTextColor(int textColor) {
        boolean update = this.textColor != textColor;
        this.textColor = textColor;
        if (update) {
            notifyDataSetChanged();
        }
    }

    public void setItems(List<? extends SearchSuggestion> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void onItemBound(SuggestionBindCallback callback) {

    }

    @Override
    public int getItemCount() {
        // A null list passed to setItems counts as empty here.
        return items != null ? items.size() : 0;
    }
}
