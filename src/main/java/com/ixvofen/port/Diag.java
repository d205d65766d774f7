/*
 * Writes a test build's diagnostics into files the player can open: a log with a device and
 * display banner, a copy of this process's logcat, and two half-size screenshots of the game's
 * SurfaceView with pixel statistics. open must run first, because it sets the shared stream out
 * that line writes to; until then, or if opening fails, line reaches logcat only. start then makes
 * the worker thread that PixelCopy results run on, starts the logcat copy and posts both shots on
 * the main thread. Every file comes from create, which picks MediaStore or the given folder by SDK
 * level, and line is synchronized because the main, worker and logcat threads all call it.
 */
package com.ixvofen.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Diagnostics written where the player can find them: in the Downloads
 * folder through MediaStore from Android 10 on, in the given folder
 * before that.
 *
 * WoD-log.txt holds the device banner; its descriptor is passed on in
 * WOD_LOGFD. WoD-logcat.txt copies this process's logcat. Two
 * screenshots at half size are taken ten and twenty-five seconds after
 * start.
 *
 * Every failure here becomes a line in the log.
 */
final class Diag
{
    private static final String TAG = "wod-diag";

    /**
     * Set only by open and never reset here; while it is null, line writes to logcat alone.
     */
    private static OutputStream out;
    /**
     * Assigned in start before the shots are posted, so PixelCopy always gets a handler for its
     * result.
     */
    private static Handler worker;

    private Diag() {}

    /**
     * Removes the old files, opens the log and writes who we are; a
     * duplicate of its descriptor goes to WOD_LOGFD.
     */
    static void open(Activity activity, File filesDir)
    {
        try {
            // Cleaning comes before any create, so the pattern cannot delete this run's new files.
            clean(activity);
            OutputStream o =
                create(activity, filesDir, "WoD-log.txt", "text/plain");
            // Null only below Android 10 with no folder: then there is no log file, out stays null
            // and WOD_LOGFD is not set.
            if (o == null)
                return;
            // Set before header so the banner lines reach the file.
            out = o;
            header(activity);
            // detachFd below hands the raw duplicate to whoever reads WOD_LOGFD, so closing this
            // stream does not close it.
            if (o instanceof FileOutputStream) {
                // a separate descriptor: the stream keeps its own
                String logfd = Integer.toString(
                    ParcelFileDescriptor
                        .dup(((FileOutputStream) o).getFD())
                        .detachFd());
                Os.setenv(
                    "WOD_LOGFD", logfd, true);
            }
        } catch (Throwable e) {
            // Logcat only, since out may be unset or the stream may have failed.
            Log.e(TAG, "no log file", e);
        }
    }

    /**
     * Starts the logcat copy, logs the display and schedules the
     * screenshots.
     */
    static void start(Activity activity, File filesDir)
    {
        HandlerThread t = new HandlerThread("wod-diag");
        t.start();
        // The thread is never quit here and serves every PixelCopy result.
        worker = new Handler(t.getLooper());

        try {
            OutputStream lc =
                create(activity, filesDir, "WoD-logcat.txt", "text/plain");
            // An exception from create goes to the catch; null means no folder below Android 10.
            if (lc != null) {
                Thread th = new Thread(() -> logcat(lc), "wod-logcat");
                // Daemon, so the blocking read of logcat never keeps the process's JVM alive.
                th.setDaemon(true);
                th.start();
            }
        } catch (Throwable e) {
            line("no logcat file: " + e);
        }

        display(activity);

        Handler ui = new Handler(Looper.getMainLooper());
        // Delays are in milliseconds; each label also names its PNG file, for example
        // WoD-screen-10s.png.
        ui.postDelayed(() -> shot(activity, filesDir, "10s"), 10000);
        ui.postDelayed(() -> shot(activity, filesDir, "25s"), 25000);
    }

    /**
     * One line in the file the player can see, and in logcat.
     */
    static synchronized void line(String s)
    {
        Log.i(TAG, s);
        // One read of the field, so the null check and the write use the same stream.
        OutputStream o = out;
        if (o == null)
            return;
        try {
            // The prefix sets these lines apart from anything written through the WOD_LOGFD
            // duplicate, which shares the file.
            o.write(("java: " + s + "\n").getBytes(
                StandardCharsets.UTF_8));
            // Flushed per line so the file holds everything logged up to a crash.
            o.flush();
        } catch (Throwable e) {
        }
    }

    /**
     * The files of the last run: each startup begins a new page.
     */
    private static void clean(Activity activity)
    {
        // Below Android 10 nothing is deleted; create instead truncates a file of the same name.
        if (Build.VERSION.SDK_INT < 29)
            return;

        try {
            ContentResolver cr = activity.getContentResolver();
            // The pattern takes every name starting with WoD-, which covers the log, the logcat
            // copy and the screenshots.
            int removed = cr.delete(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
                new String[] {"WoD-%"});
            Log.i(TAG, "old files deleted: " + removed);
        } catch (Throwable e) {
            Log.w(TAG, "old files not deleted", e);
        }
    }

    /**
     * Creates a file: in the Downloads folder on Android 10 and above,
     * in the folder handed in on the rest (none if it is null).
     */
    private static OutputStream create(Activity activity,
                                       File filesDir,
                                       String name,
                                       String type)
        throws Exception
    {
        // From Android 10 on, filesDir is ignored.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = activity.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, type);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                  Environment.DIRECTORY_DOWNLOADS);
            Uri uri = cr.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            // A failed insert becomes an exception, because callers read null as no folder, not as
            // an error.
            if (uri == null)
                throw new IllegalStateException(
                    "MediaStore gave no " + name);
            ParcelFileDescriptor d =
                cr.openFileDescriptor(uri, "w");
            if (d == null)
                throw new IllegalStateException(
                    "MediaStore gave no descriptor for " + name);
            // Closing this stream also closes d.
            return
                new ParcelFileDescriptor.AutoCloseOutputStream(d);
        }
        if (filesDir == null)
            return null;
        // An existing file of that name is truncated.
        return new FileOutputStream(new File(filesDir, name));
    }

    /**
     * Runs only after out is set, so each line lands in the file.
     */
    private static void header(Activity activity)
    {
        line("=== World of Demons test build, " +
             new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                 .format(new Date()) + " ===");
        // A failing package lookup only drops the app line.
        try {
            PackageInfo pi = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            line("app " + pi.versionName);
        } catch (Throwable e) {
        }
        line("device " + Build.MANUFACTURER + " " + Build.MODEL +
             " (" + Build.DEVICE + ", board " + Build.BOARD +
             ", hardware " + Build.HARDWARE + ")");
        // The SoC fields exist from API 31 on.
        if (Build.VERSION.SDK_INT >= 31)
            line("SoC " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
        line("Android " + Build.VERSION.RELEASE +
             " (SDK " + Build.VERSION.SDK_INT + "), build " +
             Build.FINGERPRINT);
        line("ABIs " + String.join(",", Build.SUPPORTED_ABIS));

        ActivityManager am =
            (ActivityManager) activity.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi =
                new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting by 20 turns bytes into MB, e.g. 8589934592 >> 20 = 8192; reqGlEsVersion
            // keeps the major in the high 16 bits, so 30002 reads as GLES 3.2.
            line("RAM " + (mi.totalMem >> 20) +
                 " MB, available " + (mi.availMem >> 20) +
                 " MB, low " + mi.lowMemory + "; GLES " +
                 Integer.toHexString(
                     am.getDeviceConfigurationInfo()
                         .reqGlEsVersion));
        }

        // What the system itself declares about Vulkan: the hardware
        // levels and the API versions (packed as major << 22 | minor << 12).
        PackageManager pm = activity.getPackageManager();
        StringBuilder vk = new StringBuilder();
        // Every declared level 0 to 2 is listed, e.g. " level 0 level 1".
        for (int level = 0; level <= 2; level++)
            if (pm.hasSystemFeature(
                    PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, level))
                vk.append(" level ").append(level);
        for (int[] v : new int[][] {
                {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}}) {
            // For 1.1: (1 << 22) | (1 << 12) = 4194304 + 4096 = 4198400; hasSystemFeature also
            // holds for versions below the declared one, so a 1.3 device lists 1.0 to 1.3.
            int pack = (v[0] << 22) | (v[1] << 12);
            if (pm.hasSystemFeature(
                    PackageManager.FEATURE_VULKAN_HARDWARE_VERSION,
                    pack))
                vk.append(" ").append(v[0])
                  .append(".").append(v[1]);
        }
        // With nothing declared, only the prefix is logged.
        line("Vulkan the system declares:" + vk);
    }

    private static void display(Activity activity)
    {
        try {
            Display d =
                activity.getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            StringBuilder modes = new StringBuilder();
            // Each mode is appended as " id:WxH@Hz" to compare with the current mode.
            for (Display.Mode m : d.getSupportedModes())
                modes.append(" ").append(m.getModeId())
                     .append(":").append(m.getPhysicalWidth())
                     .append("x").append(m.getPhysicalHeight())
                     .append("@").append(m.getRefreshRate());
            line("display mode " + cur.getModeId() + " " +
                 cur.getPhysicalWidth() + "x" +
                 cur.getPhysicalHeight() + " @" +
                 cur.getRefreshRate() +
                 ", rotation " + d.getRotation() +
                 ", modes" + modes +
                 ", wide colour " + d.isWideColorGamut() +
                 ", HDR " +
                 (d.getHdrCapabilities() != null
                    ? Arrays.toString(
                        d.getHdrCapabilities()
                             .getSupportedHdrTypes())
                    : "-"));
        } catch (Throwable e) {
            line("display: " + e);
        }
    }

    /**
     * Copies the logcat of our own process into the stream until it ends,
     * then closes the stream.
     */
    private static void logcat(OutputStream o)
    {
        Process p = null;
        try {
            // --pid keeps only this process's lines, threadtime adds time, pid and thread to each,
            // and stderr is merged so logcat's own errors land in the copy.
            p = new ProcessBuilder(
                "logcat", "-v", "threadtime",
                "--pid=" + android.os.Process.myPid())
                .redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[16384];
            for (;;) {
                // Blocks until logcat writes; without -d logcat keeps running, so the loop ends
                // only at end of stream or on a failure.
                int n = in.read(buf);
                if (n <= 0)
                    break;
                o.write(buf, 0, n);
                // Flushed per chunk so the copy is current if the game dies.
                o.flush();
            }
            // waitFor returns logcat's exit code.
            line("logcat ended: " + p.waitFor());
        } catch (Throwable e) {
            line("logcat: " + e);
        } finally {
            // Ends logcat when a write failed, and closes the file either way.
            if (p != null)
                p.destroy();
            try {
                o.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Depth first in child order, returning the first SurfaceView found, or null if there is none.
     */
    private static SurfaceView find(View v)
    {
        if (v instanceof SurfaceView)
            return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SurfaceView sv = find(g.getChildAt(i));
                if (sv != null)
                    return sv;
            }
        }
        return null;
    }

    /**
     * Names in the order of PixelCopy's result codes 0 to 5; any other code is logged as a number.
     */
    private static final String[] COPY_RESULT = {
        "SUCCESS", "ERROR_UNKNOWN", "ERROR_TIMEOUT",
        "ERROR_SOURCE_NO_DATA", "ERROR_SOURCE_INVALID",
        "ERROR_DESTINATION_INVALID"
    };

    /**
     * Copies the game's SurfaceView, logs its statistics and saves it
     * at half size as a PNG.
     */
    private static void shot(Activity activity, File filesDir,
                             String label)
    {
        SurfaceView sv =
            find(activity.getWindow().getDecorView());
        if (sv == null) {
            line("screen " + label +
                 ": no SurfaceView in the window");
            return;
        }
        int w = sv.getWidth();
        int h = sv.getHeight();
        line("screen " + label + ": SurfaceView " + w + "x" +
             h + ", shown " + sv.isShown() + ", surface " +
             sv.getHolder().getSurfaceFrame() + ", valid " +
             sv.getHolder().getSurface().isValid());
        // An empty view would make createBitmap throw, and an invalid surface cannot be copied.
        if (w <= 0 || h <= 0 ||
            !sv.getHolder().getSurface().isValid())
            return;

        Bitmap b = Bitmap.createBitmap(
            w, h, Bitmap.Config.ARGB_8888);
        // The callback runs on the worker thread and fills b before it is called.
        PixelCopy.request(sv, b, (result) -> {
            line("screen " + label + ": PixelCopy " +
                 (result >= 0 && result < COPY_RESULT.length
                    ? COPY_RESULT[result] : Integer.toString(result)));
            // A failed copy leaves only the result line.
            if (result != PixelCopy.SUCCESS)
                return;
            // Statistics use the full-size frame, before scaling.
            stats(b, label);
            // Try-with-resources closes the stream, and so the MediaStore descriptor, even if
            // compressing fails.
            try (OutputStream o =
                    create(activity, filesDir,
                           "WoD-screen-" + label + ".png",
                           "image/png")) {
                if (o == null)
                    return;
                // Half of each side, e.g. 2400x1080 becomes 1200x540, with bilinear filtering.
                Bitmap half = Bitmap.createScaledBitmap(
                    b, w / 2, h / 2, true);
                // PNG is lossless, so the quality value has no effect.
                half.compress(Bitmap.CompressFormat.PNG, 100, o);
                line("screen " + label + ": saved WoD-screen-" +
                     label + ".png");
            } catch (Throwable e) {
                line("screen " + label + ": not saved: " + e);
            }
        }, worker);
    }

    /**
     * Logs how much of the frame is black, transparent or equal to its
     * first pixel, and the mean of each channel.
     */
    private static void stats(Bitmap b, String label)
    {
        int w = b.getWidth();
        int h = b.getHeight();
        // One row at a time, so memory grows with the width, not with w * h.
        int[] row = new int[w];
        long black = 0, transp = 0, same = 0,
             rs = 0, gs = 0, bs = 0, as = 0;
        // Reference colour for the count of equal pixels: a uniform frame gives 100 %.
        int first = b.getPixel(0, 0);
        // Long, so a large frame's pixel count and sums cannot overflow int.
        long n = (long) w * h;
        for (int y = 0; y < h; y++) {
            b.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                // The unsigned shift plus mask gives alpha 0 to 255; the other channels are masked
                // the same way.
                int a = (c >>> 24) & 0xff;
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int bl = c & 0xff;
                // Black ignores alpha: a transparent black pixel counts as both black and
                // transparent.
                if (r < 8 && g < 8 && bl < 8)
                    black++;
                if (a < 8)
                    transp++;
                if (c == first)
                    same++;
                rs += r;
                gs += g;
                bs += bl;
                as += a;
            }
        }
        // For a 1000x500 frame with 125000 black pixels: 100.0 * 125000 / 500000 = 25.0 %; means
        // use integer division and first prints as eight hex digits, alpha first.
        line(String.format(Locale.US,
            "screen %s: black %.1f%%, transparent %.1f%%, " +
            "mean rgba %d %d %d %d, %.1f%% of pixels equal the first " +
            "(%08x)",
            label, 100.0 * black / n,
            100.0 * transp / n,
            rs / n, gs / n,
            bs / n, as / n,
            100.0 * same / n, first));
    }
}
