/*
 * Passes the context and orientation to the stock RecyclerView divider, which draws the theme's
 * list divider between rows.
 */
package org.privorio.songslyrics.util;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/** The divider line between the rows of the song lists. */
public class ListDividerDecoration extends DividerItemDecoration {

    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
