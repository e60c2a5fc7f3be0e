/*
 * Sort choices for the favorites list, each tied to a fixed integer code.
 */
package org.privorio.songslyrics.p;

import java.util.HashMap;
import java.util.Map;

public enum SortOrder {
	CUSTOM(0), ARTIST_ASC(1), DATE_ASC(2), DATE_DESC(3), TYPE_ASC(4), SONG_NAME_ASC(5);
	
	private int code;
	
	SortOrder(int code){
		this.code = code;
	}

	private static Map byCode = new HashMap();
	
    static {
	    // Fills byCode, mapping each code to its constant, once all constants exist.
	    for (SortOrder sortOrder: SortOrder.values()) {
	        byCode.put(sortOrder.code, sortOrder);
	    }
	}
}
