/*
 * Tests MainActivity under Robolectric with the stubbed native side, process environment, game
 * service and surface. launch builds the activity through setup, and each test checks what it
 * leaves behind: environment variables for the native side, window attributes and the pinned mode,
 * lines logged under wod-java and native, and saved preferences. panelRate plays the native side's
 * call of a new rate by reflection. newProcess resets the static rate and the display modes, so
 * each test starts as a fresh process would.
 */
package com.ixvofen.port;

import static android.os.Looper.getMainLooper;
import static com.ixvofen.port.Device.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.GameManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.system.Os;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Before
    public void newProcess()
    {
        // a new process starts at 60; here the static outlives a test
        ReflectionHelpers.setStaticField(MainActivity.class, "rate", 60);
        // Modes 1 to 3 at 60, 90 and 120 Hz, which the pinning tests expect unless they replace
        // them.
        Device.modes();
    }

    private static ActivityController<MainActivity> launch()
    {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static long votes(float hz)
    {
        // Float concatenation gives 60.0, so the counted line reads "asks for 60.0 fps".
        return Collections.frequency(log("wod-java"),
            "display: the game's surface asks for " + hz + " fps");
    }

    static SurfaceView surface(MainActivity a)
    {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The native side's call of the game's new rate. */
    private static void panelRate(int hz) throws Exception
    {
        // panelRate is private and static, so it is reached by reflection and invoked with a null
        // receiver; idle then runs what it posted to the main looper.
        Method m = MainActivity.class.getDeclaredMethod("panelRate", int.class);
        m.setAccessible(true);
        m.invoke(null, hz);
        shadowOf(getMainLooper()).idle();
    }

    private static int pinned(MainActivity a)
    {
        return a.getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test
    public void startsTheGame()
    {
        MainActivity a = launch().get();
        assertTrue(a.isResumed());
        assertTrue(surface(a).isAttachedToWindow());
    }

    @Test
    public void handsTheNativeSideItsEnvironment()
    {
        MainActivity a = launch().get();
        assertEquals(a.getFilesDir().getAbsolutePath(), Os.getenv("WOD_FILES"));
        assertEquals(a.getExternalFilesDir(null).getAbsolutePath(),
                     Os.getenv("WOD_EXTFILES"));
        assertEquals(a.getApplicationInfo().sourceDir, Os.getenv("WOD_APK"));
        assertEquals("en-US", Os.getenv("WOD_LANGUAGE"));
        assertEquals("USD", Os.getenv("WOD_CURRENCY"));
        assertEquals("60", Os.getenv("WOD_RATE"));
    }

    @Test
    @Config(qualifiers = "en")
    public void leavesUnsetWhatTheDeviceLacks() throws Exception
    {
        // set beforehand, so that the start would overwrite them
        Os.setenv("WOD_CURRENCY", "unset", true);
        Os.setenv("WOD_EXTFILES", "unset", true);
        // With storage in an unknown state and a locale of plain en without a country, the start
        // exports neither variable, so both keep their earlier value.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        launch();
        assertEquals("en", Os.getenv("WOD_LANGUAGE"));
        assertEquals("unset", Os.getenv("WOD_CURRENCY"));
        assertEquals("unset", Os.getenv("WOD_EXTFILES"));
    }

    @Test
    public void keepsTheGameFullScreen()
    {
        MainActivity a = launch().get();
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                     lp.layoutInDisplayCutoutMode);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(barsShown(a));
        // Showing the bars and then regaining focus checks that focus hides them again.
        a.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        assertTrue(barsShown(a));
        a.onWindowFocusChanged(true);
        assertFalse(barsShown(a));

        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists from SDK 30 on; at 29 the activity asks for
        // SHORT_EDGES instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                     launch().get().getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    private static boolean barsShown(MainActivity a)
    {
        return (a.getWindow().getInsetsController().getRequestedVisibleTypes()
                & WindowInsets.Type.systemBars()) != 0;
    }

    @Test
    public void pinsTheModeForTheGamesRate()
    {
        MainActivity a = launch().get();
        // Mode 1 is 60 Hz, the slowest rate that is a whole multiple of the game's 60.
        assertEquals(1, pinned(a));
        assertTrue(log("wod-java").get(0).startsWith(
            "display: mode 1 60.0 Hz for the game's 60 (divides; now 0 60.0 Hz;"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second of looper time later the activity logs the mode again, and the shadow display
        // still reports mode 0.
        assertTrue(log("wod-java").contains("display: a second later mode 0 60.0 Hz"));
    }

    @Test
    public void choosesAmongTheModesOfTheCurrentSize() throws Exception
    {
        // Worked through: at rate 60, 59.94 Hz is 0.1 % off 60, within 1 %, and slower than 120,
        // so mode 2 wins, and 48 is no multiple. At 30, 59.94 is about twice 30. At 50, none of
        // 48, 59.94, 90 or 120 lies within 1 % of a multiple, so mode 4 at 120 is pinned and 120
        // is voted.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            mode(1, 320, 470, 48), mode(2, 320, 470, 59.94f), mode(3, 320, 470, 90),
            mode(4, 320, 470, 120), mode(5, 640, 940, 30), mode(6, 640, 940, 144));
        MainActivity a = launch().get();
        // the slowest whole multiple, within 1 %; the game's rate is voted
        assertEquals(2, pinned(a));
        assertEquals(1, votes(60));
        // 30 Hz of another size would be slower
        panelRate(30);
        assertEquals(2, pinned(a));
        assertEquals(1, votes(30));
        // none divides 50: the fastest of this size, at its own rate
        panelRate(50);
        assertEquals(4, pinned(a));
        assertEquals(1, votes(120));
    }

    private static Display.Mode mode(int id, int w, int h, float hz)
    {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id)
            .setWidth(w).setHeight(h).setRefreshRate(hz).build();
    }

    @Test
    public void votesTheRateOnTheGamesSurface()
    {
        MainActivity a = launch().get();
        assertEquals(1, votes(60));
        // A surfaceChanged from the holder makes the activity vote again, so one launch plus one
        // change gives two votes.
        shadowOf(surface(a)).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);
        assertEquals(2, votes(60));
    }

    @Test
    public void retriesTheVoteWhileNoSurfaceExists() throws Exception
    {
        MainActivity a = launch().get();
        ViewGroup player = (ViewGroup) surface(a).getParent();
        // With the SurfaceView removed the vote has no surface, and a second of retries logs none.
        player.removeAllViews();
        panelRate(30);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, votes(30));
        player.addView(new SurfaceView(a));
        // The new SurfaceView is found within 200 ms, one retry step.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, votes(30));

        // at most 50 times: 10 s
        player.removeAllViews();
        panelRate(45);
        // 10.1 s runs past the 50 tries, so the surface added afterwards gets no vote.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10100));
        player.addView(new SurfaceView(a));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, votes(45));
    }

    @Test
    public void takesTheGamesNewRate() throws Exception
    {
        ActivityController<MainActivity> c = launch();
        panelRate(30);
        // The new rate is saved in the activity's preferences under rate.
        assertEquals(30, c.get().getPreferences(Context.MODE_PRIVATE).getInt("rate", 0));
        // 30 divides 60, so mode 1 stays pinned while the vote changes to 30.
        assertEquals(1, pinned(c.get()));
        assertEquals(1, votes(30));
        c.pause().stop().destroy();

        // newProcess puts the static back at 60, so the 30 seen by the next launch comes from the
        // saved preference.
        newProcess();
        launch();
        assertEquals("30", Os.getenv("WOD_RATE"));
    }

    @Test
    public void backKeyReachesTheGameOnlyFromAGamepad()
    {
        MainActivity a = launch().get();
        // Back from a touchscreen or a keyboard is taken without finishing, while A, a key the
        // activity does not take, returns false.
        assertTrue(key(a, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_TOUCHSCREEN));
        assertTrue(key(a, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD));
        assertFalse(a.isFinishing());
        assertFalse(key(a, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD));
        // Back from a gamepad finishes the activity, and a joystick does the same below.
        key(a, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_GAMEPAD);
        assertTrue(a.isFinishing());

        a = launch().get();
        key(a, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_JOYSTICK);
        assertTrue(a.isFinishing());
    }

    /** A press and release; whether the release was taken. */
    private static boolean key(MainActivity a, int code, int source)
    {
        // Arguments: down and event time 0, action, key code, repeat 0, meta state 0, device -1,
        // scan code 0, flags 0, then the source under test.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 0, 0, source));
        return a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, -1, 0, 0, source));
    }

    @Test
    public void tellsTheNativeSidePauseAndResume()
    {
        ActivityController<MainActivity> c = launch();
        assertEquals(List.of("resumed"), log("native"));
        c.pause();
        assertEquals(List.of("resumed", "paused"), log("native"));
        c.resume();
        assertEquals(List.of("resumed", "paused", "resumed"), log("native"));
    }

    @Test
    public void tellsTheNativeSideOfCalls()
    {
        ActivityController<MainActivity> c = launch();
        AudioManager am = c.get().getSystemService(AudioManager.class);
        // RINGTONE already counts as a call, so IN_CALL next logs nothing new; only a change
        // between call and no call reaches the native side.
        am.setMode(AudioManager.MODE_RINGTONE);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("resumed", "a call"), log("native"));
        am.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("resumed", "a call"), log("native"));
        am.setMode(AudioManager.MODE_NORMAL);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("resumed", "a call", "no call"), log("native"));

        // a change that no listener reported: found on resume
        c.pause();
        // Setting the shadow's static mode directly fires no listener, so only the check on resume
        // can find the call.
        ReflectionHelpers.setStaticField(ShadowAudioManager.class, "mode",
                                         AudioManager.MODE_IN_COMMUNICATION);
        c.resume();
        assertEquals(List.of("resumed", "a call", "no call", "paused", "resumed", "a call"),
                     log("native"));

        c.pause().stop().destroy();
        // After destroy the mode change reaches no listener, and the last native line stays
        // paused.
        am.setMode(AudioManager.MODE_NORMAL);
        shadowOf(getMainLooper()).idle();
        assertEquals("paused", log("native").get(log("native").size() - 1));
    }

    @Test
    public void watchesPlaybackForCallsBefore31()
    {
        // Before SDK 31 calls are found through playback: an active stream with voice
        // communication usage counts as a call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        ActivityController<MainActivity> c = launch();
        AudioManager am = c.get().getSystemService(AudioManager.class);
        am.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(am).setActivePlaybackConfigurationsFor(List.of(
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()), true);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("resumed", "a call"), log("native"));
    }

    @Test
    public void logsTheGameMode()
    {
        // GameService keeps this mode; GAME_MODE_PERFORMANCE has the value 2 that is logged below.
        RuntimeEnvironment.getApplication().getSystemService(GameManager.class)
            .setGameMode(RuntimeEnvironment.getApplication().getPackageName(),
                         GameManager.GAME_MODE_PERFORMANCE);
        launch();
        assertTrue(log("wod-java").contains("game mode 2"));
    }
}
