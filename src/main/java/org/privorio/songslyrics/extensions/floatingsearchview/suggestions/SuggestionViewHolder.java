/*
 * Holds one suggestion row's text view and reports a tap anywhere on the row to an
 * ItemClickListener as the row's adapter position.
 */
package org.privorio.songslyrics.extensions.floatingsearchview.suggestions;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.privorio.songslyrics.R;

public class SuggestionViewHolder extends RecyclerView.ViewHolder {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public TextView body;
    private ItemClickListener listener;

    public SuggestionViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        body = itemView.findViewById(R.id.body);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so that it matches the current data.
                // NO_POSITION, returned while the row has no adapter position, is ignored, and so
                // is a null listener.
                int pos = getAdapterPosition();
                if (SuggestionViewHolder.this.listener != null && pos != RecyclerView.NO_POSITION) {
                    SuggestionViewHolder.this.listener.onItemClick(pos);
                }
            }
        });
    }
}
