/*
 * Wraps a ProgressDialog that back presses and outside taps cannot cancel, so it stays up until
 * dismiss is called; its messages come from string resources.
 */
package org.privorio.songslyrics.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/** The progress dialog shown while a request runs. */
public class LoadingDialog {
    private final ProgressDialog dialog;

    public LoadingDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void setMessage(int resId) {
        dialog.setMessage(dialog.getContext().getString(resId));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
