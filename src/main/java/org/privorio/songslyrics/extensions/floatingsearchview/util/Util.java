/*
 * Resolves drawables and colors through ContextCompat, which chooses the right lookup for the
 * running API level.
 */
package org.privorio.songslyrics.extensions.floatingsearchview.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class Util {

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }
}
