/*
 * Reads the pref_theme preference, stored as a numeric string, and maps it to a Theme. "1" or a
 * missing value gives LIGHT, any other number gives DARK, and a non-numeric string makes parseInt
 * throw.
 */
package org.privorio.songslyrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class ThemeHelper {
    public enum Theme {
        LIGHT(1), DARK(2);

        Theme(int i) {
        }
    }

    public static Theme getTheme(Context ac) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ac);
        int theme = Integer.parseInt(sp.getString("pref_theme", "1"));

        switch (theme) {
            case 1:
                return Theme.LIGHT;
        }

        return Theme.DARK;
    }
}
