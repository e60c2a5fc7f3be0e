/*
 * Runs the reader's overlay controls for a song WebView: the fullscreen toggle, the sliding tools
 * panel, the auto-scroll speed bar with its play/pause button, D-pad glide scrolling and the
 * saving of scroll speed. attach must be called first: it stores the views, restores the saved
 * panel and fullscreen state, sizes the controls and calls setupControls, which creates the speed
 * bar that later calls use. Auto-scroll runs on a Timer whose ticks post scrollWebView to the UI
 * thread, moving one pixel per tick in the direction held by scrollState. The tick period comes
 * from the speed bar and the current zoom. The package-private fields are shared with
 * ScrollStarter, ScrollTask and ScrollStep, which run the separate D-pad glide.
 */
package org.privorio.songslyrics.reader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.privorio.songslyrics.AppInfo;
import org.privorio.songslyrics.DebugLog;
import org.privorio.songslyrics.R;
import org.privorio.songslyrics.ThemeHelper;
import org.privorio.songslyrics.p.DatabaseHelper;
import org.privorio.songslyrics.p.FavoritesTable;
import org.privorio.songslyrics.view.SongViewFragment;

public class ToolbarController {

    WebView webView;
    Activity activity;
    private View rootView;

    private ImageView autoScrollButton;
    private Timer scrollTimer;
    private TimerTask scrollTask;

    /**
     * Non-null only while a D-pad glide is running; ScrollStep cancels and clears it.
     */
    Timer starterTimer;
    TimerTask starterTask;

    private Handler hideHandler;

    /**
     * Speed bar position divided by 50, so 0 to 1 for the bar's maximum of 50.
     */
    private float scrollSpeed;
    private SeekBar speedBar;
    private TextView speedLabel;

    private ScrollState scrollState;
    private PanelState panelState;
    private PanelState popupState;

    /**
     * WebView zoom at the time the current scroll timer was scheduled; a different zoom on a later
     * tick causes the timer to be rescheduled.
     */
    float lastScale;

    /**
     * False while a start posted by startAutoScroll is pending, which blocks repeated starts in
     * that window.
     */
    private boolean autoScrollEnabled;

    public ToolbarController(Activity activity) {

        this.activity = activity;

    }

    private void scheduleScrollStart(int step) {
        // The Handler is bound to the calling thread's looper, and the starter runs 100 ms later.
        new Handler().postDelayed(new ScrollStarter(this, step), 100);
    }

    private RotateAnimation createRotation(int start, int end) {
        RotateAnimation rotate = new RotateAnimation(start, end,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Rotation is about the view's centre; fill-after keeps the end angle once the 1 s
        // animation is done.
        rotate.setDuration(1000);
        rotate.setFillAfter(true);
        rotate.setFillEnabled(true);
        rotate.setRepeatCount(0);
        return rotate;
    }

    private void hidePopup() {

        if (popupState == PanelState.ON) {

            // The state changes before the animation starts, so a second call during the fade-out
            // does nothing; the view is hidden only when the animation ends.
            popupState = PanelState.OFF;

            Animation animate = AnimationUtils.loadAnimation(activity, R.anim.popup_hide);

            animate.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                    setPopupVisible(false);

                }

            });

            autoScrollButton.startAnimation(animate);

        }

    }

    private void setupControls() {

        // Must be true before the first startAutoScroll, or that call would return at once.
        autoScrollEnabled = true;

        autoScrollButton = rootView.findViewById(R.id.startStopAutoscroll);

        autoScrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoScroll();
            }
        });

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        int val = prefs.getInt("AUTOSCROLL_POS", 0);

        speedLabel = rootView.findViewById(R.id.shortToast);

        // Runs before the listener is attached, so the stored speed is applied without saving it
        // again or starting the timer.
        setSpeed(val);

        speedBar = rootView.findViewById(R.id.verticalSeekbar);
        speedBar.setMax(50);
        speedBar.setProgress(val);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

                hideHandler = new Handler();

                // Hides the speed label 2 s after the finger lifts; onStartTrackingTouch removes
                // this callback if dragging starts again sooner.
                hideHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        speedLabel.setVisibility(View.GONE);
                    }

                }, 2000);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

                if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                }

                speedLabel.setVisibility(View.VISIBLE);

            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {

                setSpeed(i);

                prefs.edit().putInt("AUTOSCROLL_POS", i).commit();

                // The timer is stopped on every change because its period is fixed when it is
                // scheduled; startAutoScroll creates it again with the new speed.
                cancelScrollTimer();

                if (i == 0) {

                    // Resets the start guard, so a start still pending with progress 0 cannot
                    // block the next nonzero position.
                    autoScrollEnabled = true;
                    hidePopup();
                    webView.setScrollbarFadingEnabled(true);

                } else {

                    showPopup();
                    startAutoScroll();
                    webView.setScrollbarFadingEnabled(false);

                }

                speedLabel.setText(seekbar.getProgress() + "x");

            }

        });

        // Applies the saved speed: the play button is shown only for a nonzero speed, and
        // scrolling starts paused.
        setPopupVisible(val > 0);
        pauseAutoScroll();

    }

    /**
     * Clicks made while the panel is ANIMATED match neither branch and are ignored until the slide
     * ends.
     */
    private void toggleRightPanel(final SharedPreferences prefs, final LinearLayout toolsPanel, final ImageView btn, View v) {

        RotateAnimation rotate;
        TranslateAnimation move;

        if (panelState == PanelState.ON) {

            prefs.edit().putBoolean("show_rightpanel", false).apply();

            // Slides the panel 220 px to the right over 1 s and keeps it there.
            move = new TranslateAnimation(Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 220F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F);
            move.setFillAfter(true);
            move.setFillEnabled(true);
            move.setDuration(1000);

            rotate = createRotation(180, 0);

            // The speed bar is disabled at once when hiding, but when showing it is enabled only
            // after the slide ends.
            setSpeedBarEnabled(false);

            move.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                    panelState = PanelState.ANIMATED;
                    toolsPanel.setVisibility(View.VISIBLE);

                }

                public void onAnimationEnd(Animation animation) {

                    panelState = PanelState.OFF;

                }

                public void onAnimationRepeat(Animation animation) {

                }
            });

            toolsPanel.startAnimation(move);
            btn.startAnimation(rotate);

        } else if (panelState == PanelState.OFF) {

            prefs.edit().putBoolean("show_rightpanel", true).apply();

            move = new TranslateAnimation(Animation.ABSOLUTE, 220F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F);
            move.setFillAfter(true);
            move.setFillEnabled(true);
            move.setDuration(1000);

            rotate = createRotation(0, 180);

            move.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                    panelState = PanelState.ANIMATED;
                    toolsPanel.setVisibility(View.VISIBLE);

                }

                public void onAnimationEnd(Animation animation) {

                    setSpeedBarEnabled(true);
                    panelState = PanelState.ON;

                }

                public void onAnimationRepeat(Animation animation) {

                }

            });

            toolsPanel.startAnimation(move);
            btn.startAnimation(rotate);

        }

    }

    private void scrollWebView() {

        try {

            // The bottom limit is floor(contentHeight × scale) − view height; for example 1000 ×
            // 1.5 = 1500 minus 800 gives 700, and scrolling down stops at scrollY 700.
            if (scrollState == ScrollState.DOWN && webView.getScrollY() < (int) Math.floor(webView.getContentHeight() * webView.getScale()) - webView.getHeight()) {

                // The tick period depends on the zoom, so a zoom change reschedules the timer and
                // updates lastScale, which makes this happen once per change.
                if (lastScale != webView.getScale()) {

                    cancelScrollTimer();
                    startAutoScroll();

                    lastScale = webView.getScale();

                }

                webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);

            } else if (scrollState == ScrollState.UP && webView.getScrollY() > 0) {

                if (lastScale != webView.getScale()) {

                    cancelScrollTimer();
                    startAutoScroll();

                    lastScale = webView.getScale();

                }

                webView.scrollTo(webView.getScrollX(), webView.getScrollY() - 1);

            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }

    }

    /**
     * The state goes to PAUSED and the play icon is shown, while the timer keeps running.
     */
    private void pauseAutoScroll() {

        setScrollState(ScrollState.PAUSED);

    }

    private void setScrollState(ScrollState sc) {

        scrollState = sc;

        updatePlayIcon(autoScrollButton, sc == ScrollState.PAUSED);

    }

    private void updatePlayIcon(ImageView btn, boolean show_play) {

        // Only the DARK and LIGHT themes set an icon; any other theme value leaves the current
        // image in place.
        if (show_play) {

            if (ThemeHelper.getTheme(activity) == ThemeHelper.Theme.DARK)
                btn.setImageResource(R.drawable.ic_menu_play_dark);
            else if (ThemeHelper.getTheme(activity) == ThemeHelper.Theme.LIGHT)
                btn.setImageResource(R.drawable.ic_menu_play_light);


        } else {

            if (ThemeHelper.getTheme(activity) == ThemeHelper.Theme.DARK)
                btn.setImageResource(R.drawable.ic_menu_pause_dark);
            else if (ThemeHelper.getTheme(activity) == ThemeHelper.Theme.LIGHT)
                btn.setImageResource(R.drawable.ic_menu_pause_light);

        }

    }

    private void setSpeed(int pos) {

        scrollSpeed = pos;
        // For example, position 10 gives 0.2; the raw position, not the fraction, is stored on the
        // current song.
        scrollSpeed /= 50;

        if (SongViewFragment.currentSong != null)
            SongViewFragment.currentSong.setScrollSpeed(pos);
    }

    private void setSpeedBarEnabled(boolean enabled) {

        speedBar.setEnabled(enabled);

    }

    private void updateFullscreenIcon(ImageView btn, boolean show_fullscreen) {

        if (show_fullscreen) {

            if (ThemeHelper.getTheme(activity) == ThemeHelper.Theme.DARK)
                btn.setImageResource(R.drawable.ic_menu_close_fullscreen_dark);
            else if (ThemeHelper.getTheme(activity) == ThemeHelper.Theme.LIGHT)
                btn.setImageResource(R.drawable.ic_menu_close_fullscreen_light);

        } else {

            if (ThemeHelper.getTheme(activity) == ThemeHelper.Theme.DARK)
                btn.setImageResource(R.drawable.ic_menu_fullscreen_dark);
            else if (ThemeHelper.getTheme(activity) == ThemeHelper.Theme.LIGHT)
                btn.setImageResource(R.drawable.ic_menu_fullscreen_light);

        }

    }

    private void showPopup() {

        // Runs only from OFF; the state becomes ON before the animation, and the view is made
        // visible when the animation ends.
        if (popupState == PanelState.OFF) {

            popupState = PanelState.ON;

            Animation animate = AnimationUtils.loadAnimation(activity, R.anim.popup_show);

            animate.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                    setPopupVisible(true);

                }

            });

            autoScrollButton.startAnimation(animate);

        }

    }

    private void setPopupVisible(boolean visible) {

        popupState = visible ? PanelState.ON : PanelState.OFF;

        autoScrollButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

    }

    private void startAutoScroll() {

        if (!autoScrollEnabled)
            return;

        // The timer is created 200 ms later on the calling thread's looper; the progress check
        // covers a bar that reached 0 in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (speedBar.getProgress() == 0) {

                    return;

                }

                // An existing timer is left alone, so callers cancel it first to reschedule.
                if (scrollTimer == null) {

                    scrollTimer = new Timer();

                    final Runnable scrollRunnable = new Runnable() {

                        @Override
                        public void run() {

                            scrollWebView();

                        }

                    };

                    if (scrollTask != null) {

                        scrollTask.cancel();
                        scrollTask = null;

                    }

                    scrollTask = new TimerTask() {

                        @Override
                        public void run() {

                            activity.runOnUiThread(scrollRunnable);

                        }

                    };

                    lastScale = webView.getScale();

                    // The period is scaled by 4 divided by the zoom, so a zoom of 2 doubles the
                    // base period.
                    final float factor = 4 / webView.getScale();

                    // The base period is (0.105 − scrollSpeed/10) s; for example, position 10
                    // gives scrollSpeed 0.2, so 0.085 s × factor 2 = 170 ms per pixel, and
                    // position 50 gives 5 ms × 2 = 10 ms.
                    scrollTimer.schedule(scrollTask, 0, (int) (((0.105 - (scrollSpeed / 10)) * 1000) * factor));

                    autoScrollEnabled = true;

                }

            }
        }, 200);

        // Runs straight after posting, so the guard is closed until the delayed runnable has
        // created a timer.
        autoScrollEnabled = false;

    }

    private void cancelScrollTimer() {

        if (scrollTimer != null) {

            scrollTimer.cancel();
            scrollTimer = null;

        }

    }

    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Flips the stored fullscreen preference, fades the button out, switches the
     * window flags and action bar, then fades the button back in with the new icon.
     *
     * @param prefs An instance of the preferences holding the fullscreen state
     * @param btn   An instance of the fullscreen button
     */
    public void toggleFullscreen(final SharedPreferences prefs, final ImageView btn) {

        // The new state is the inverse of the stored one and is saved at once, before any
        // animation has run.
        final boolean fullscreen = !prefs.getBoolean("fullscreen", false);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setFillEnabled(true);

        prefs.edit().putBoolean("fullscreen", fullscreen).apply();

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            // The window flags and action bar change as the fade-out starts, while the button is
            // still visible.
            public void onAnimationStart(Animation animation) {

                if (fullscreen) {

                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    ((AppCompatActivity) activity).getSupportActionBar().hide();

                } else {

                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    ((AppCompatActivity) activity).getSupportActionBar().show();

                }

            }

            public void onAnimationEnd(Animation animation) {

                // The icon is swapped while the button is fully transparent, then faded back in.
                updateFullscreenIcon(btn, fullscreen);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.1f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillEnabled(true);

                btn.startAnimation(alphaAnimation);

            }

            public void onAnimationRepeat(Animation animation) {

            }

        });

        btn.startAnimation(alphaAnimation);


    }

    public void handleDpadKey(int keyAction, int keyCode) {

        // Only the key-down action starts a glide; up keys scroll by −6 and down keys by +6 px at
        // peak.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            if (keyAction == KeyEvent.ACTION_DOWN) {

                scheduleScrollStart(-6);

            }

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            if (keyAction == KeyEvent.ACTION_DOWN) {

                scheduleScrollStart(6);

            }

        }

    }

    public void restoreSavedSpeed() {

        // A negative stored speed means nothing was saved. currentSong must not be null here.
        if (SongViewFragment.currentSong.getScrollSpeed() < 0) {
            return;
        }
        // Setting the bar fires its change listener when the value differs, which saves the
        // preference and starts or stops the timer.
        setSpeedProgress(SongViewFragment.currentSong.getScrollSpeed());
    }
    
    public void saveScrollToDatabase() {

        if (SongViewFragment.currentSong == null) {
            return;
        }

        final FavoritesTable favorites = new FavoritesTable();

        SQLiteDatabase dbh = null;

        // The timer is stopped before the write, so no scroll tick runs while the speed is saved.
        pauseAutoScroll();
        cancelScrollTimer();

        try {

            dbh = DatabaseHelper.getDatabase(activity);

            favorites.updateScroll(dbh, SongViewFragment.currentSong.getId(), SongViewFragment.currentSong.getScrollSpeed(), true);

        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {

            // Runs whether or not the update throws; failures are logged and not rethrown.
            DatabaseHelper.closeDatabase(dbh);

        }
    }

    public void resumeAutoScroll() {

        if (speedBar.getProgress() > 0) {

            // The old timer is cancelled first because startAutoScroll keeps any existing timer;
            // the scroll state is not changed here.
            cancelScrollTimer();
            startAutoScroll();

        }

    }

    public void toggleAutoScroll() {

        // With speed 0 the button does nothing; otherwise it only switches between PAUSED and
        // DOWN.
        if (scrollSpeed > 0) {

            if (scrollState == ScrollState.PAUSED)
                setScrollState(ScrollState.DOWN);
            else
                pauseAutoScroll();

        }

    }

    public void setSpeedProgress(int progress) {

        setSpeed(progress);
        speedBar.setProgress(progress);

    }

    public void resizeControls(View rootView) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        // The stored size is divided by 50 and added to 1; the default 5 gives 1.1, so buttons
        // become 33 dp and the speed container 165 dp.
        final float resizeFactor = (1.0f + (prefs.getInt("new_rightpanel_size", 5) / 50f));

        ImageView fullscreenButton = rootView.findViewById(R.id.buttonFullscreen);
        ImageView leftPanelButton = rootView.findViewById(R.id.buttonLeftPanel);
        ImageView autoscrollButton = rootView.findViewById(R.id.startStopAutoscroll);
        FrameLayout panelSpeedContainer = rootView.findViewById(R.id.verticalSeekbarWrapper);
        ImageView youtubeButton = rootView.findViewById(R.id.youtubeButton);

        // The same params object is given to all four buttons, so they all get the same size.
        ViewGroup.LayoutParams params = fullscreenButton.getLayoutParams();
        params.width = AppInfo.dpToPx((int) (30 * resizeFactor));
        params.height = AppInfo.dpToPx((int) (30 * resizeFactor));

        fullscreenButton.setLayoutParams(params);
        leftPanelButton.setLayoutParams(params);
        autoscrollButton.setLayoutParams(params);
        youtubeButton.setLayoutParams(params);

        params = panelSpeedContainer.getLayoutParams();
        params.height = AppInfo.dpToPx((int) (150 * resizeFactor));

        panelSpeedContainer.setLayoutParams(params);

        fullscreenButton.forceLayout();
        leftPanelButton.forceLayout();
        panelSpeedContainer.forceLayout();
        youtubeButton.forceLayout();

        if (prefs.getBoolean("show_rightpanel", true)) {

            // A 180-to-180 rotation holds the button turned over with no visible motion, matching
            // an open panel.
            RotateAnimation rotate = createRotation(180, 180);
            leftPanelButton.startAnimation(rotate);

        }

        FrameLayout frameLayoutYoutube = rootView.findViewById(R.id.frameLayoutYoutube);
        // The video container width is taken from the stored value in dp, 300 by default.
        int video_size = prefs.getInt("video_size", 300);

        params = frameLayoutYoutube.getLayoutParams();
        params.width = AppInfo.dpToPx(video_size);
        frameLayoutYoutube.setLayoutParams(params);
        frameLayoutYoutube.forceLayout();

    }

    private void onFullscreenClicked(SharedPreferences prefs, ImageView btnFullscreen, View view) {

        toggleFullscreen(prefs, btnFullscreen);

    }

    public void attach(View rootView, WebView webView) {

        this.rootView = rootView;
        this.webView = webView;

        // The speed starts at 0 until setupControls reads the stored bar position.
        scrollSpeed = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        ImageView fullscreenButton = rootView.findViewById(R.id.buttonFullscreen);

        if (prefs.getBoolean("fullscreen", false)) {

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((AppCompatActivity) activity).getSupportActionBar().hide();
            updateFullscreenIcon(fullscreenButton, true);

        }

        fullscreenButton.setOnClickListener(v -> onFullscreenClicked(prefs, fullscreenButton, v));

        final ImageView leftPanelButton = rootView.findViewById(R.id.buttonLeftPanel);
        final LinearLayout toolsPanel = rootView.findViewById(R.id.toolsPanel);

        // The panel's saved state is restored without animation; panelState must be set here,
        // because toggleRightPanel ignores any other value.
        if (!prefs.getBoolean("show_rightpanel", true)) {

            toolsPanel.setVisibility(View.GONE);
            panelState = PanelState.OFF;

        } else {

            toolsPanel.setVisibility(View.VISIBLE);
            panelState = PanelState.ON;

            RotateAnimation rotate = createRotation(180, 180);
            leftPanelButton.startAnimation(rotate);

        }

        resizeControls(rootView);

        leftPanelButton.setOnClickListener(v -> toggleRightPanel(prefs, toolsPanel, leftPanelButton, v));

        // Called last; it sets up the speed bar and play button, which resumeAutoScroll,
        // setSpeedProgress and restoreSavedSpeed need.
        setupControls();
    }

    /**
     * ANIMATED marks the tools panel while it is sliding; the popup state uses only ON and OFF.
     */
    private enum PanelState {ON, OFF, ANIMATED}

    private enum ScrollState {PAUSED, DOWN, UP}
}
