/*
 * Moves the WebView by one step of the eased scroll on the UI thread and ends the glide after half
 * a sine period. Each run shifts the page by step times sin(angle), truncated to whole pixels,
 * then advances the angle by 0.02.
 */
package org.privorio.songslyrics.reader;

import android.webkit.WebView;

class ScrollStep implements Runnable {

    final ScrollTask task;

    ScrollStep(ScrollTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        ScrollStarter starter = task.starter;

        // Moving down is allowed only while scrollY is above the bottom limit, which is the scaled
        // content height minus the view height.
        if (starter.step > 0 && starter.toolbar.webView.getScrollY() < (int) Math.floor(starter.toolbar.webView.getContentHeight() * starter.toolbar.webView.getScale()) - starter.toolbar.webView.getHeight()) {

            // With step 6, the shift stays at 0 px until sin(angle) reaches 1/6, near angle 0.17
            // (about 9 ticks), then peaks at 6 px at angle π/2.
            starter.toolbar.webView.scrollTo(starter.toolbar.webView.getScrollX(),
                    (int) (starter.toolbar.webView.getScrollY() + starter.step * Math.sin(starter.angle)));

        } else if (starter.step < 0 && starter.toolbar.webView.getScrollY() > 0) {

            starter.toolbar.webView.scrollTo(starter.toolbar.webView.getScrollX(),
                    (int) (starter.toolbar.webView.getScrollY() + starter.step * (Math.sin(starter.angle))));

        } else {

            // At either edge, jumping the angle past π ends the glide on this same tick.
            starter.angle += Math.PI;

        }

        // advance along the sine curve and stop after half a period
        starter.angle += 0.02;

        // At 0.02 rad per 5 ms tick, π is passed after about 157 ticks, close to 0.8 s.
        if (starter.angle > Math.PI) {

            if (starter.toolbar.starterTimer != null) {

                starter.toolbar.starterTimer.cancel();
                // Clearing the field lets the next ScrollStarter create a fresh timer.
                starter.toolbar.starterTimer = null;

            }

        }

    }

}
