/*
 * Timer task that runs on the timer's background thread and posts a ScrollStep to the UI thread,
 * where the WebView is moved.
 */
package org.privorio.songslyrics.reader;

import java.util.TimerTask;

class ScrollTask extends TimerTask {

    final ScrollStarter starter;

    ScrollTask(ScrollStarter starter) {

        this.starter = starter;

    }

    @Override
    public void run() {

        starter.toolbar.activity.runOnUiThread(new ScrollStep(this));

    }
}
