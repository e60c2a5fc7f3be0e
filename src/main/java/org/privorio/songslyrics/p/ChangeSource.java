package org.privorio.songslyrics.p;

/**
 * Implemented by tables whose edits are recorded as rows in the changes table.
 */
public interface ChangeSource {
	/**
	 * <ul>
	 * 	<li>0 = Favorites
	 * 	<li>1 = History
	 * </ul>
	 * @return source type of the recorded changes
	 */
	public int getType();
}
