/*
 * Gives the app's screens a base Fragment whose setupBanner only writes the given ad unit id to
 * the debug log and shows nothing.
 */
package org.privorio.songslyrics;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the ad service: the screens call setupBanner with their ad unit, and this plain
 * Fragment shows no banner and calls no ad network.
 */
public class AdFragment extends Fragment {

    protected void setupBanner(View rootView, String adUnitId) {
        DebugLog.logMessage("no ad service: " + adUnitId);
    }
}
