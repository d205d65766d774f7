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
     * Null until the log file opens; until then, and whenever opening fails, line() writes to
     * logcat only.
     */
    private static OutputStream out;
    private static Handler worker;

    private Diag() {}

    /**
     * Removes the old files, opens the log and writes who we are; a
     * duplicate of its descriptor goes to WOD_LOGFD.
     */
    static void open(Activity activity, File filesDir)
    {
        try {
            // Must run before create(): the new log's name also matches "WoD-%" and would be
            // deleted with the old files.
            clean(activity);
            OutputStream o =
                create(activity, filesDir, "WoD-log.txt", "text/plain");
            if (o == null)
                return;
            // Set before header() so the banner lines reach the file.
            out = o;
            header(activity);
            // ParcelFileDescriptor.AutoCloseOutputStream is itself a FileOutputStream, so the
            // MediaStore stream passes this test as well as the plain file.
            if (o instanceof FileOutputStream) {
                // a separate descriptor: the stream keeps its own
                String wod_logfd = Integer.toString(
                    ParcelFileDescriptor
                        .dup(((FileOutputStream) o).getFD())
                        .detachFd());
                // detachFd() leaves the duplicate open with no Java owner, so nothing here closes
                // it. Whoever reads WOD_LOGFD writes to the same file as line().
                Os.setenv(
                    "WOD_LOGFD", wod_logfd, true);
            }
        } catch (Throwable e) {
            // If header() or the duplicate fails, out may already be set, and later lines still
            // reach the file.
            Log.e(TAG, "no log file", e);
        }
    }

    /**
     * Starts the logcat copy, logs the display and schedules the
     * screenshots.
     */
    static void start(Activity activity, File filesDir)
    {
        // PixelCopy results arrive on this thread, so PNG encoding stays off the UI thread. The
        // thread is never quit.
        HandlerThread t = new HandlerThread("wod-diag");
        t.start();
        worker = new Handler(t.getLooper());

        try {
            OutputStream lc =
                create(activity, filesDir, "WoD-logcat.txt", "text/plain");
            if (lc != null) {
                // Daemon, because logcat() blocks in read() for as long as logcat runs.
                Thread th = new Thread(() -> logcat(lc), "wod-logcat");
                th.setDaemon(true);
                th.start();
            }
        } catch (Throwable e) {
            // Reaches the file only if open() succeeded.
            line("no logcat file: " + e);
        }

        display(activity);

        Handler ui = new Handler(Looper.getMainLooper());
        // Both shots run on the main thread, because find() walks the view tree.
        ui.postDelayed(() -> shot(activity, filesDir, "10s"), 10000);
        ui.postDelayed(() -> shot(activity, filesDir, "25s"), 25000);
    }

    /**
     * One line in the file the player can see, and in logcat.
     */
    static synchronized void line(String s)
    {
        // Synchronized because it is called from the UI, worker and logcat threads.
        Log.i(TAG, s);
        OutputStream o = out;
        if (o == null)
            return;
        try {
            // The "java: " prefix marks these lines apart from anything written through WOD_LOGFD.
            // Each line is flushed so that it survives a crash.
            o.write(("java: " + s + "\n").getBytes(
                StandardCharsets.UTF_8));
            o.flush();
        } catch (Throwable e) {
        }
    }

    /**
     * The files of the last run: each startup begins a new page.
     */
    private static void clean(Activity activity)
    {
        // Before Android 10 there is nothing to delete. new FileOutputStream truncates an existing
        // file of the same name anyway.
        if (Build.VERSION.SDK_INT < 29)
            return;

        try {
            ContentResolver cr = activity.getContentResolver();
            // Removes every Downloads entry whose name starts with "WoD-", old screenshots
            // included.
            int wod_removed = cr.delete(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
                new String[] {"WoD-%"});
            Log.i(TAG, "old files deleted: " + wod_removed);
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
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = activity.getContentResolver();
            ContentValues wod_v = new ContentValues();
            wod_v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            wod_v.put(MediaStore.MediaColumns.MIME_TYPE, type);
            wod_v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                      Environment.DIRECTORY_DOWNLOADS);
            Uri uUri = cr.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, wod_v);
            // The throw reaches the caller's catch, and only that one file is skipped.
            if (uUri == null)
                throw new IllegalStateException(
                    "MediaStore gave no " + name);
            ParcelFileDescriptor d =
                cr.openFileDescriptor(uUri, "w");
            if (d == null)
                throw new IllegalStateException(
                    "MediaStore gave no descriptor for " + name);
            // Closing this stream also closes the ParcelFileDescriptor.
            return
                new ParcelFileDescriptor.AutoCloseOutputStream(d);
        }
        // Null tells the caller to skip the file without logging a failure.
        if (filesDir == null)
            return null;
        return new FileOutputStream(new File(filesDir, name));
    }

    private static void header(Activity activity)
    {
        line("=== World of Demons test build, " +
             new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                 .format(new Date()) + " ===");
        try {
            PackageInfo wod_pi = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            line("app " + wod_pi.versionName);
        } catch (Throwable e) {
        }
        line("device " + Build.MANUFACTURER + " " + Build.MODEL +
             " (" + Build.DEVICE + ", board " + Build.BOARD +
             ", hardware " + Build.HARDWARE + ")");
        // The SOC_ fields exist only from API 31 on.
        if (Build.VERSION.SDK_INT >= 31)
            line("SoC " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
        line("Android " + Build.VERSION.RELEASE +
             " (SDK " + Build.VERSION.SDK_INT + "), build " +
             Build.FINGERPRINT);
        line("ABIs " + String.join(",", Build.SUPPORTED_ABIS));

        ActivityManager wod_am =
            (ActivityManager) activity.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (wod_am != null) {
            ActivityManager.MemoryInfo wod_mi =
                new ActivityManager.MemoryInfo();
            wod_am.getMemoryInfo(wod_mi);
            // ">> 20" turns bytes into MB: 8589934592 >> 20 = 8192. reqGlEsVersion keeps the major
            // in the high 16 bits, so "30002" means GLES 3.2.
            line("RAM " + (wod_mi.totalMem >> 20) +
                 " MB, available " + (wod_mi.availMem >> 20) +
                 " MB, low " + wod_mi.lowMemory + "; GLES " +
                 Integer.toHexString(
                     wod_am.getDeviceConfigurationInfo()
                         .reqGlEsVersion));
        }

        // What the system itself declares about Vulkan: the hardware
        // levels and the API versions (packed as major << 22 | minor << 12).
        PackageManager wod_pm = activity.getPackageManager();
        StringBuilder wod_vk = new StringBuilder();
        // hasSystemFeature(name, version) is true when the declared version is at least the one
        // given, so every level up to the declared one is listed.
        for (int wod_l = 0; wod_l <= 2; wod_l++)
            if (wod_pm.hasSystemFeature(
                    PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, wod_l))
                wod_vk.append(" level ").append(wod_l);
        for (int[] wod_v : new int[][] {
                {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}}) {
            // Version 1.3 packs as 0x400000 | 0x3000 = 0x403000, with a patch of zero.
            int wod_pack = (wod_v[0] << 22) | (wod_v[1] << 12);
            if (wod_pm.hasSystemFeature(
                    PackageManager.FEATURE_VULKAN_HARDWARE_VERSION,
                    wod_pack))
                wod_vk.append(" ").append(wod_v[0])
                      .append(".").append(wod_v[1]);
        }
        line("Vulkan the system declares:" + wod_vk);
    }

    private static void display(Activity activity)
    {
        try {
            Display wod_d =
                activity.getWindowManager().getDefaultDisplay();
            Display.Mode wod_cur = wod_d.getMode();
            StringBuilder wod_modes = new StringBuilder();
            for (Display.Mode wod_m : wod_d.getSupportedModes())
                wod_modes.append(" ").append(wod_m.getModeId())
                         .append(":").append(wod_m.getPhysicalWidth())
                         .append("x").append(wod_m.getPhysicalHeight())
                         .append("@").append(wod_m.getRefreshRate());
            line("display mode " + wod_cur.getModeId() + " " +
                 wod_cur.getPhysicalWidth() + "x" +
                 wod_cur.getPhysicalHeight() + " @" +
                 wod_cur.getRefreshRate() +
                 ", rotation " + wod_d.getRotation() +
                 ", modes" + wod_modes +
                 ", wide colour " + wod_d.isWideColorGamut() +
                 ", HDR " +
                 (wod_d.getHdrCapabilities() != null
                    ? Arrays.toString(
                        wod_d.getHdrCapabilities()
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
        Process wod_p = null;
        try {
            // --pid keeps only this process. redirectErrorStream puts logcat's own error messages
            // into the file too.
            wod_p = new ProcessBuilder(
                "logcat", "-v", "threadtime",
                "--pid=" + android.os.Process.myPid())
                .redirectErrorStream(true).start();
            InputStream wod_in = wod_p.getInputStream();
            byte[] wod_buf = new byte[16384];
            for (;;) {
                int wod_n = wod_in.read(wod_buf);
                // read() returns -1 once logcat exits. It does not return 0 for a non-empty
                // buffer.
                if (wod_n <= 0)
                    break;
                o.write(wod_buf, 0, wod_n);
                o.flush();
            }
            // Logs logcat's exit code.
            line("logcat ended: " + wod_p.waitFor());
        } catch (Throwable e) {
            line("logcat: " + e);
        } finally {
            // Ends logcat when a write failed, and closes the file either way.
            if (wod_p != null)
                wod_p.destroy();
            try {
                o.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Depth first: the first SurfaceView in child order wins.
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
     * Indexed by PixelCopy's result codes 0 to 5, so the order must match them. Any other code is
     * printed as a number.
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
        SurfaceView wod_sv =
            find(activity.getWindow().getDecorView());
        if (wod_sv == null) {
            line("screen " + label +
                 ": no SurfaceView in the window");
            return;
        }
        int wod_w = wod_sv.getWidth();
        int wod_h = wod_sv.getHeight();
        line("screen " + label + ": SurfaceView " + wod_w + "x" +
             wod_h + ", shown " + wod_sv.isShown() + ", surface " +
             wod_sv.getHolder().getSurfaceFrame() + ", valid " +
             wod_sv.getHolder().getSurface().isValid());
        // createBitmap throws on a zero size, and PixelCopy cannot read an invalid surface.
        if (wod_w <= 0 || wod_h <= 0 ||
            !wod_sv.getHolder().getSurface().isValid())
            return;

        Bitmap wod_b = Bitmap.createBitmap(
            wod_w, wod_h, Bitmap.Config.ARGB_8888);
        // The callback runs on the worker thread and fills wod_b before it is called.
        PixelCopy.request(wod_sv, wod_b, (result) -> {
            line("screen " + label + ": PixelCopy " +
                 (result >= 0 && result < COPY_RESULT.length
                    ? COPY_RESULT[result] : Integer.toString(result)));
            if (result != PixelCopy.SUCCESS)
                return;
            stats(wod_b, label);
            // try-with-resources accepts a null resource, which is why the check can sit inside.
            try (OutputStream o =
                    create(activity, filesDir,
                           "WoD-screen-" + label + ".png",
                           "image/png")) {
                if (o == null)
                    return;
                // Halves each side: 2400x1080 becomes 1200x540. A side of 1 pixel would become 0,
                // and that throw is caught below. true selects bilinear filtering.
                Bitmap wod_half = Bitmap.createScaledBitmap(
                    wod_b, wod_w / 2, wod_h / 2, true);
                // PNG is lossless, so the quality 100 has no effect.
                wod_half.compress(Bitmap.CompressFormat.PNG, 100, o);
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
        int wod_w = b.getWidth();
        int wod_h = b.getHeight();
        // Reads one row at a time, so only one row of pixels is buffered.
        int[] wod_p = new int[wod_w];
        // The sums are long because 255 per pixel over eight million pixels already passes
        // Integer.MAX_VALUE.
        long wod_black = 0, wod_transp = 0, wod_same = 0,
             wod_rs = 0, wod_gs = 0, wod_bs = 0, wod_as = 0;
        int wod_first = b.getPixel(0, 0);
        // Never zero, because shot() calls this only when both sides are positive.
        long wod_n = (long) wod_w * wod_h;
        for (int wod_y = 0; wod_y < wod_h; wod_y++) {
            b.getPixels(wod_p, 0, wod_w, 0, wod_y, wod_w, 1);
            for (int wod_x = 0; wod_x < wod_w; wod_x++) {
                int c = wod_p[wod_x];
                int a = (c >>> 24) & 0xff;
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int bl = c & 0xff;
                // Below 8 in every channel counts as black, so near-black noise is included.
                if (r < 8 && g < 8 && bl < 8)
                    wod_black++;
                if (a < 8)
                    wod_transp++;
                if (c == wod_first)
                    wod_same++;
                wod_rs += r;
                wod_gs += g;
                wod_bs += bl;
                wod_as += a;
            }
        }
        // Locale.US keeps the decimal point a dot. The first pixel prints as ARGB hex, for example
        // ff000000 for opaque black.
        line(String.format(Locale.US,
            "screen %s: black %.1f%%, transparent %.1f%%, " +
            "mean rgba %d %d %d %d, %.1f%% of pixels equal the first " +
            "(%08x)",
            label, 100.0 * wod_black / wod_n,
            100.0 * wod_transp / wod_n,
            wod_rs / wod_n, wod_gs / wod_n,
            wod_bs / wod_n, wod_as / wod_n,
            100.0 * wod_same / wod_n, wod_first));
    }
}
