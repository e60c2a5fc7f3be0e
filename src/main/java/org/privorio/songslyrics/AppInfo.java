/*
 * Static helpers that read the installed version, check the active network, convert dp to pixels
 * and show a long toast naming a failed server status.
 */
package org.privorio.songslyrics;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import org.privorio.songslyrics.t.ServerStatus;

/** Facts about the app and the device, and the error toast for failed server requests. */
public final class AppInfo {

    /** The versionCode of the manifest, or 0 if the package manager does not know the app. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any exception, not only an unknown package, is logged and turns into 0.
            DebugLog.logException(e);
            return 0;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the lack of an active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, so 18 dp at density 2.0 gives 36 px; the result is
        // rounded to the nearest pixel.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showError(Context context, ServerStatus status) {
        Toast.makeText(context, context.getString(R.string.server_error, status.name()), Toast.LENGTH_LONG).show();
    }
}
