/*
 * Starts a short eased scroll of the toolbar's WebView, posted after a D-pad key press, by
 * creating the toolbar's starter timer with a ScrollTask that fires every 5 ms. While one starter
 * timer exists, further starters do nothing, so presses made during a running glide are dropped.
 */
package org.privorio.songslyrics.reader;

import java.util.Timer;

class ScrollStarter implements Runnable {

    final int step;
    final ToolbarController toolbar;
    /**
     * Phase on the sine curve in radians; it starts at 0 for each new starter and ScrollStep
     * advances it.
     */
    float angle;

    ScrollStarter(ToolbarController tool, int step) {

        toolbar = tool;
        this.step = step;
        angle = 0;

    }

    @Override
    public void run() {

        if (toolbar.starterTimer == null) {

            toolbar.starterTimer = new Timer();
            toolbar.starterTask = new ScrollTask(this);
            // Records the current zoom.
            toolbar.lastScale = toolbar.webView.getScale();

            // No initial delay and a 5 ms period.
            toolbar.starterTimer.schedule(toolbar.starterTask, 0, 5);

        }

    }

}
