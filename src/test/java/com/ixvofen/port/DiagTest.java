package com.ixvofen.port;

import static android.os.Looper.getMainLooper;
import static com.ixvofen.port.Device.log;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixvofen.device.MediaProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DiagTest
{
    private File downloads;

    @Before
    public void device()
    {
        Device.modes();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        downloads = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS);
    }

    private static MainActivity launch()
    {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A PNG's width and height, from its header. */
    private static int[] pngSize(File f) throws Exception
    {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            // Sixteen bytes skip the 8-byte signature and the IHDR chunk's length and type; width
            // then height follow as big-endian ints, the order readInt reads.
            in.skipBytes(16);
            return new int[] {in.readInt(), in.readInt()};
        }
    }

    @Test
    public void opensTheLogWithTheBanner() throws Exception
    {
        File old = new File(downloads, "WoD-screen-25s.png");
        File other = new File(downloads, "notes.txt");
        // The screenshot name must be cleared by open, while an unrelated file in the same folder
        // survives.
        assertTrue(old.createNewFile() && other.createNewFile());
        MainActivity a = launch();
        Diag.open(a, a.getExternalFilesDir(null));
        assertFalse(old.exists());
        assertTrue(other.exists());
        String log = read(new File(downloads, "WoD-log.txt"));
        // (?s) lets .* span lines, so the banner need only begin the file and hold a test-build
        // date.
        assertTrue(log, log.matches("(?s)java: === .* test build, \\d{4}-\\d\\d-\\d\\d .*"));
        assertTrue(log, log.contains("\njava: app 1.0.1\n"));
        assertTrue(log, log.contains("\njava: Android 15 (SDK 35), build "));
        assertTrue(log, log.contains("\njava: Vulkan the system declares:"));
    }

    @Test
    public void startsTheDiagnostics() throws Exception
    {
        MainActivity a = launch();
        File dir = a.getExternalFilesDir(null);
        Diag.open(a, dir);
        Diag.start(a, dir);
        // Twenty-five seconds of looper time pass both the 10 s and the 25 s shots.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
        Device.await("screen 25s: saved WoD-screen-25s.png");
        List<String> lines = log("wod-diag");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(
            "display mode 0 320x470 @60.0, rotation 0, modes 1:320x470@60.0 2:320x470@90.0")));
        assertTrue(lines.contains("screen 10s: PixelCopy SUCCESS"));
        // the stand-in surface is never drawn on
        assertTrue(lines.contains("screen 10s: black 100.0%, transparent 100.0%, mean rgba 0 0 0 0, "
                                + "100.0% of pixels equal the first (00000000)"));
        // Both shots are 160x235, half the 320x470 surface in each direction.
        assertArrayEquals(new int[] {160, 235}, pngSize(new File(downloads, "WoD-screen-10s.png")));
        assertArrayEquals(new int[] {160, 235}, pngSize(new File(downloads, "WoD-screen-25s.png")));
        File logcat = new File(downloads, "WoD-logcat.txt");
        // The logcat file is filled by a child process, so this waits in real time, up to 10 s,
        // for its first bytes.
        for (int i = 0; i < 100 && logcat.length() == 0; i++)
            Thread.sleep(100);
        assertTrue(read(logcat).contains("I/wod-diag: "));

        // once logcat exits, its file is closed
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        // 143 is 128 plus SIGTERM's 15, the status of a process ended by destroy.
        Device.await("logcat ended: 143");
        for (int i = 0; i < 100 && open(logcat); i++)
            Thread.sleep(100);
        assertFalse(open(logcat));
    }

    /** Whether this process holds a descriptor of the file. */
    private static boolean open(File f) throws Exception
    {
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor refers to, so
        // this check works only on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    // A descriptor closed between the listing and this read throws and counts as
                    // not matching.
                    return Files.readSymbolicLink(fd).toString().startsWith(f.getPath());
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void takesNoShotOfASurfaceOfSizeZero() throws Exception
    {
        // Without visible() the view is never laid out, so its surface stays 0x0.
        MainActivity a = Robolectric.buildActivity(MainActivity.class)
            .create().start().resume().get();
        Diag.start(a, a.getExternalFilesDir(null));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(log("wod-diag").contains(
            "screen 10s: SurfaceView 0x0, shown false, surface Rect(0, 0 - 0, 0), valid true"));
        // Half a second of real time for Diag's thread, so a PixelCopy it might start would have
        // had time to log.
        Thread.sleep(500);
        assertFalse(log("wod-diag").stream().anyMatch(l -> l.contains("PixelCopy")));
    }

    @Test
    public void writesToTheFolderHandedInBeforeAndroid10() throws Exception
    {
        // SDK 28 makes Diag write into the folder handed in rather than into Downloads.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        MainActivity a = launch();
        File dir = a.getExternalFilesDir(null);
        Diag.open(a, dir);
        assertTrue(read(new File(dir, "WoD-log.txt")).contains("\njava: app 1.0.1\n"));

        // none when it is null: not even a banner
        Diag.open(a, null);
        Diag.start(a, null);
        // Only the first open logged the banner's app line; the null calls logged nothing.
        assertEquals(1, Collections.frequency(log("wod-diag"), "app 1.0.1"));
        assertFalse(new File(downloads, "WoD-log.txt").exists());
        assertEquals(List.of("WoD-log.txt"), List.of(dir.list()));
    }
}
