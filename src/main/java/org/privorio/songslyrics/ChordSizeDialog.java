/*
 * Builds an alert dialog with two seek bars over the default shared preferences; every bar move
 * writes its key at once and calls the matching listener method, and any dismissal calls
 * onDialogDismissed.
 */
package org.privorio.songslyrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The "customize interface" dialog: one bar for the reader's text size (new_text_size) and one
 * for the right panel's size (new_rightpanel_size). Each change is saved and reported at once.
 */
public class ChordSizeDialog {

    public interface ChordSizeListener {
        void onTextSizeChanged();

        void onRightPanelSizeChanged();

        void onDialogDismissed();
    }

    /** Lowest text size in px; the bar adds its position to it. */
    private static final int MIN_TEXT_SIZE = 10;

    public void show(Activity activity, final ChordSizeListener listener) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView textSizeLabel = new TextView(activity);
        textSizeLabel.setText(R.string.text_size);
        layout.addView(textSizeLabel);
        SeekBar textSize = new SeekBar(activity);
        textSize.setMax(90);
        // The bar holds size minus 10, so the default 42 puts it at 32 and its 0..90 range covers
        // sizes 10..100; the bar clamps a saved size outside that range.
        textSize.setProgress(prefs.getInt("new_text_size", 42) - MIN_TEXT_SIZE);
        layout.addView(textSize);

        TextView panelSizeLabel = new TextView(activity);
        panelSizeLabel.setText(R.string.right_panel_size);
        layout.addView(panelSizeLabel);
        SeekBar panelSize = new SeekBar(activity);
        panelSize.setMax(50);
        // Unlike the text bar, the panel bar stores its position as it is, 0..50, with a default
        // of 5.
        panelSize.setProgress(prefs.getInt("new_rightpanel_size", 5));
        layout.addView(panelSize);

        // The listeners are attached after setProgress, so opening the dialog neither writes the
        // preferences nor calls the listener.
        textSize.setOnSeekBarChangeListener(new SizeChange() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // apply writes to disk in the background, but the in-memory preferences already
                // hold the new value when the listener reads it.
                prefs.edit().putInt("new_text_size", progress + MIN_TEXT_SIZE).apply();
                listener.onTextSizeChanged();
            }
        });
        panelSize.setOnSeekBarChangeListener(new SizeChange() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("new_rightpanel_size", progress).apply();
                listener.onRightPanelSizeChanged();
            }
        });

        // The OK button has no handler and only closes the dialog; closing it in any way reaches
        // the dismiss listener.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.customize_interface)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> listener.onDialogDismissed())
                .show();
    }

    /**
     * Leaves only onProgressChanged for each bar's anonymous subclass to supply.
     */
    private abstract static class SizeChange implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
