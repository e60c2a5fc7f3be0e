package org.privorio.songslyrics.view;

/** Callback for moving a list item from one position to another. */
public interface ItemMoveListener {
    /**
     * Both arguments are list positions. The item at fromPosition moves to toPosition.
     */
    public void onItemMove(int fromPosition, int toPosition);
}
