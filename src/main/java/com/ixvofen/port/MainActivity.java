package com.ixvofen.port;

import android.app.GameManager;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * The game's activity: hands the native side its environment, keeps
 * the game full screen, picks the display mode for the game's rate and
 * tells the native side about pauses and calls.
 */
public class MainActivity extends UnityPlayerActivity
{
    private static final String TAG = "wod-java";

    /** The refresh rate the game's loop needs. */
    private static volatile int rate = 60;
    /**
     * Lets the static panelRate() reach the live activity. It is cleared in onDestroy only while
     * it still points there.
     */
    private static volatile MainActivity self;

    private static final String PREF_RATE = "rate";

    /**
     * voteTries counts the retries while no SurfaceView exists. voted is the latest requested
     * rate, read again by every retry and surface callback.
     */
    private int voteTries;
    private float voted;
    private SurfaceView votedView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // hand the native side its paths, language, currency and rate
        // through the environment
        try {
            // All the variables are set before super.onCreate, which starts the Unity player, so
            // native code reading them at startup finds them.
            Os.setenv(
                "WOD_FILES",
                getFilesDir().getAbsolutePath(), true);
            File ext =
                getExternalFilesDir(null);
            // getExternalFilesDir gives null when shared storage is unavailable. WOD_EXTFILES then
            // stays unset.
            if (ext != null)
                Os.setenv(
                    "WOD_EXTFILES",
                    ext.getAbsolutePath(), true);
            Os.setenv(
                "WOD_APK",
                getApplicationInfo().sourceDir, true);
            // The tag of the first preferred language, for example "en-US".
            Os.setenv(
                "WOD_LANGUAGE",
                LocaleList.getDefault()
                    .get(0).toLanguageTag(), true);
            try {
                // A locale without a country, such as plain "en", has no currency, and getInstance
                // throws.
                Os.setenv(
                    "WOD_CURRENCY",
                    Currency.getInstance(Locale.getDefault())
                        .getCurrencyCode(), true);
            } catch (Exception e) {
                // no currency for this locale: the variable stays unset
            }
            // the rate remembered from the last run
            rate = getPreferences(MODE_PRIVATE)
                .getInt(PREF_RATE, rate);
            // With no saved value, the default is the current rate, 60 at first start.
            Os.setenv(
                "WOD_RATE", Integer.toString(rate), true);

        } catch (Throwable e) {
            // Any failure leaves the remaining variables unset, but the game still starts.
            Log.e(TAG, "cannot prepare the game", e);
        }
        // a test build's diagnostics: the log opens before the player starts, so that WOD_LOGFD
        // is set with the other variables; the rest needs the window
        if (BuildConfig.WOD_TEST)
            Diag.open(this, getExternalFilesDir(null));
        super.onCreate(savedInstanceState);
        if (BuildConfig.WOD_TEST)
            Diag.start(this, getExternalFilesDir(null));

        // draw into the display cutout: always from Android 11 on,
        // on the short edges before that
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp =
                getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                Build.VERSION.SDK_INT >= 30
                    ? WindowManager.LayoutParams
                        .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams
                        .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Called again on every focus gain, because the system may bring the bars back.
        hideBars();

        // a game instead of an app: the screen stays on
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // pick the game's rate among the same-size modes and ask for
        // the pin and the vote
        self = this;
        // Runs after self is set, so a panelRate() call arriving later finds this activity.
        panelAt(rate);

        if (Build.VERSION.SDK_INT >= 31) {
            // the platform's own notion of what this app is
            GameManager gm = getSystemService(GameManager.class);
            if (gm != null)
                Log.i(TAG, "game mode " + gm.getGameMode());
        }
    }

    /**
     * Pins the display mode for the requested rate: the slowest mode of
     * the current size whose rate is a whole multiple of it, otherwise
     * the fastest mode of that size. Then votes for the rate on the
     * game's surface.
     */
    private void panelAt(int want)
    {
        Display d = getWindowManager().getDefaultDisplay();
        if (d == null)
            return;
        Display.Mode cur = d.getMode();
        StringBuilder list = new StringBuilder();
        Display.Mode same = null;     // slowest mode that divides
        Display.Mode fastest = null;
        for (Display.Mode m : d.getSupportedModes()) {
            list.append(' ').append(m.getModeId())
                .append(':').append(m.getPhysicalWidth())
                .append('x').append(m.getPhysicalHeight())
                .append('@').append(m.getRefreshRate());
            // Only modes of the current resolution count, so pinning never changes the size.
            if (m.getPhysicalWidth() != cur.getPhysicalWidth() ||
                m.getPhysicalHeight() != cur.getPhysicalHeight())
                continue;
            float v = m.getRefreshRate();
            float div = v / want;
            // within 1 %, a whole-number multiple of the wanted rate
            // (90 Hz fits 30: three refreshes per frame)
            boolean exact = !(div < 0.99f) &&
                !(Math.abs(div - Math.round(div)) > 0.01f * div);
            if (fastest == null || v > fastest.getRefreshRate())
                fastest = m;
            if (exact && (same == null ||
                          v < same.getRefreshRate()))
                same = m;
        }
        // When a mode divides, the vote carries the game's own rate: 30 on a 60 Hz mode, two
        // refreshes per frame.
        Display.Mode hit = same;
        String why = "divides";
        if (hit == null) {
            hit = fastest;
            why = "none divides: the fastest";
        }
        // Null only when no supported mode has the current size.
        if (hit == null)
            return;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.preferredDisplayModeId = hit.getModeId();
        getWindow().setAttributes(lp);
        note("display: mode " + hit.getModeId() + " " + hit.getRefreshRate() +
             " Hz for the game's " + want + " (" + why + "; now " +
             cur.getModeId() + " " + cur.getRefreshRate() + " Hz; modes"
             + list + ")");

        // vote for the game's own rate when the mode divides it,
        // otherwise for the mode's rate
        voteRate(why.equals("divides") ? want : hit.getRefreshRate());

        // Logs whether the system actually switched; d is captured from above.
        getWindow().getDecorView().postDelayed(() -> {
            Display.Mode after = d.getMode();
            note("display: a second later mode " + after.getModeId() + " " +
                 after.getRefreshRate() + " Hz");
        }, 1000);
    }

    /**
     * Asks Android (11 and above) for the given frame rate on the
     * game's surface, and again whenever the surface is created or
     * changes.
     */
    private void voteRate(float requestedHz)
    {
        if (Build.VERSION.SDK_INT < 30)
            return;
        voted = requestedHz;
        final View root = getWindow().getDecorView();
        SurfaceView sv = surfaceView(root);
        if (sv == null) {
            // no surface yet: look again shortly, at most 50 times
            if (voteTries++ < 50)
                root.postDelayed(() -> voteRate(voted), 200);
            return;
        }
        voteTries = 0;
        // one callback per surface view
        if (sv != votedView) {
            votedView = sv;
            sv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder h)
                { applyVote(h.getSurface()); }
                @Override public void surfaceChanged(SurfaceHolder h,
                                                     int f, int w, int hh)
                { applyVote(h.getSurface()); }
                @Override public void surfaceDestroyed(SurfaceHolder h)
                {}
            });
        }
        applyVote(sv.getHolder().getSurface());
    }

    /**
     * Sets the voted frame rate on the surface; an invalid surface or
     * no vote does nothing.
     */
    private void applyVote(Surface s)
    {
        // voted <= 0 means no rate has been voted yet.
        if (Build.VERSION.SDK_INT < 30 || s == null ||
            !s.isValid() || voted <= 0)
            return;
        try {
            // CHANGE_FRAME_RATE_ALWAYS, from API 31, allows a switch even when it is not seamless.
            if (Build.VERSION.SDK_INT >= 31)
                s.setFrameRate(voted,
                    Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                    Surface.CHANGE_FRAME_RATE_ALWAYS);
            else
                s.setFrameRate(voted,
                    Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            note("display: the game's surface asks for " + voted + " fps");
        } catch (Throwable e) {
            note("display: setFrameRate " + voted + ": " + e);
        }
    }

    private static SurfaceView surfaceView(View v)
    {
        if (v instanceof SurfaceView)
            return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SurfaceView sv = surfaceView(g.getChildAt(i));
                if (sv != null)
                    return sv;
            }
        }
        return null;
    }

    private static void note(String line)
    {
        Log.i(TAG, line);
    }

    /**
     * The game's new rate: remember it, pin it, ask for it.
     */
    private static void panelRate(int hz)
    {
        // Without an activity only the static changes. A later onCreate prefers the saved value
        // when one exists.
        rate = hz;
        MainActivity a = self;
        if (a != null)
            a.runOnUiThread(() -> {
                a.getPreferences(MODE_PRIVATE)
                    .edit().putInt(PREF_RATE, hz).apply();
                a.panelAt(hz);
            });
    }

    private void hideBars()
    {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c =
                getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(
                    WindowInsetsController
                        .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideBars();
    }

    /**
     * The back key only reaches the game from a gamepad or a joystick;
     * from anything else it is swallowed. Every other key goes on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() ==
                KeyEvent.KEYCODE_BACK) {
            int src = event.getSource();
            // Each source constant includes its class bits, so all of its bits must be present. A
            // back key from touch, keyboard or the navigation bar returns true here, so the
            // activity never finishes on it.
            if ((src & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD &&
                (src & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Tells the native side whether the activity is paused. */
    private static native void nativeLifecycle(boolean paused);

    private AudioManager audio;
    private boolean inCall;
    private Object modeListener;

    /**
     * Notices when a call starts or ends and tells the native side,
     * once per change.
     */
    private void checkCall()
    {
        AudioManager am = audio;
        if (am == null)
            return;
        int mode = am.getMode();
        boolean in = mode == AudioManager.MODE_IN_CALL ||
                     mode == AudioManager.MODE_RINGTONE ||
                     mode == AudioManager.MODE_IN_COMMUNICATION ||
                     (Build.VERSION.SDK_INT >= 30 &&
                      mode == AudioManager.MODE_CALL_SCREENING);
        // inCall starts false, so nothing is reported until a call actually starts.
        if (in == inCall)
            return;
        inCall = in;
        Log.i(TAG, "audio mode " + mode +
              (in ? ": a call - the game's sound is interrupted" :
                    ": the call is over"));
        try {
            nativeCall(in);
        } catch (Throwable e) {
            Log.w(TAG, "cannot tell the facade about the call", e);
        }
    }

    /**
     * Listens for audio mode changes (Android 12 and above) or for
     * playback changes (before that) to check for calls.
     */
    private void watchCalls()
    {
        // Called from onResume while audio is still null. A null service means the next resume
        // tries again.
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null)
            return;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioManager.OnModeChangedListener l = (mode) -> checkCall();
            // Before API 31, playback changes serve only as a trigger. The onResume call catches
            // changes missed while paused.
            audio.addOnModeChangedListener(getMainExecutor(), l);
            modeListener = l;
        } else {
            //noinspection deprecation
            AudioManager.AudioPlaybackCallback cb =
                new AudioManager.AudioPlaybackCallback() {
                    @Override
                    public void onPlaybackConfigChanged(
                        List<AudioPlaybackConfiguration> c)
                    {
                        checkCall();
                    }
                };
            audio.registerAudioPlaybackCallback(cb,
                new Handler(Looper.getMainLooper()));
            modeListener = cb;
        }
    }

    /**
     * The native side hears about the pause before Unity does.
     */
    @Override
    protected void onPause()
    {
        // The native side hears about a pause before Unity does, and about a resume after Unity
        // has resumed.
        lifecycle(true);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        lifecycle(false);
        if (audio == null)
            watchCalls();
        // Catches a call that started or ended while the activity was not in the foreground.
        checkCall();
    }

    private static void lifecycle(boolean paused)
    {
        try {
            nativeLifecycle(paused);
        } catch (Throwable e) {
            Log.w(TAG, "cannot tell the facade about the lifecycle", e);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A newer activity may already have replaced self.
        if (self == this)
            self = null;
        if (audio != null && modeListener != null) {
            // The cast matches the branch that registered the listener, since the SDK level cannot
            // change in between.
            if (Build.VERSION.SDK_INT >= 31)
                audio.removeOnModeChangedListener(
                    (AudioManager.OnModeChangedListener) modeListener);
            else
                //noinspection deprecation
                audio.unregisterAudioPlaybackCallback(
                    (AudioManager.AudioPlaybackCallback) modeListener);
        }
        super.onDestroy();
    }

    /** Tells the native side whether a call is going on. */
    private static native void nativeCall(boolean inCall);
}
