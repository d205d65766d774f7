package com.ixvofen.port;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;

import com.ixvofen.device.MediaProvider;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the device's part and runs the game's activity in
 * Robolectric for 30 s of device time. Its log is target/logcat.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class Device
{
    /** The device's three modes of its current size, at 60, 90 and 120 Hz. */
    static void modes()
    {
        Display.Mode cur = RuntimeEnvironment.getApplication()
            .getSystemService(DisplayManager.class)
            .getDisplay(Display.DEFAULT_DISPLAY).getMode();
        float[] hz = {60, 90, 120};
        Display.Mode[] modes = new Display.Mode[hz.length];
        for (int i = 0; i < hz.length; i++)
            modes[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1)
                .setWidth(cur.getPhysicalWidth())
                .setHeight(cur.getPhysicalHeight())
                .setRefreshRate(hz[i]).build();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    /** Waits up to 10 s of real time for a line of Diag's, which come on its own thread. */
    static void await(String line) throws InterruptedException
    {
        // One hundred checks 100 ms apart make the 10 s; the check comes before each sleep, so a
        // line already logged costs no wait.
        for (int i = 0; i < 100 && !log("wod-diag").contains(line); i++)
            Thread.sleep(100);
        assertTrue(line, log("wod-diag").contains(line));
    }

    /** What the app logged under a tag, in order. */
    static List<String> log(String tag)
    {
        return ShadowLog.getLogsForTag(tag).stream()
            .map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void run() throws Exception
    {
        modes();
        // a test build's files land under target/ to be read after the run
        ShadowEnvironment.setExternalStoragePublicDirectory(
            Paths.get("target", "device").toAbsolutePath());
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ActivityController<MainActivity> game =
            Robolectric.buildActivity(MainActivity.class).setup();
        // idleFor only moves the main looper's clock and runs what falls due, so Diag's own thread
        // may still be writing when it returns, hence the await below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // a test build saves its last screenshot on Diag's own thread
        if (BuildConfig.WOD_TEST)
            await("screen 25s: saved WoD-screen-25s.png");
        game.pause().stop().destroy();
    }
}
