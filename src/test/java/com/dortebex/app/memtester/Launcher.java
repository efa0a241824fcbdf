/*
 * Runs RamTestActivity inside Robolectric for a set span of real time and prints what its screen
 * shows. The shadow ActivityManager first gets this machine's MemTotal and MemAvailable, so the
 * activity's free-RAM readings follow the host. The main looper is then advanced in step with the
 * wall clock, so posted timers fire as they would on a device. At the end the key views' text, the
 * latest toast and whether the activity is finishing go to standard output, and the drawn window
 * is saved as a PNG.
 */
package com.dortebex.app.memtester;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.dortebex.app.memtester.ram.RamTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric: not a test, and surefire's default includes skip it.
 * {@code mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Daging=true] [-Dseconds=N]}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device's memory figures: this machine's, from /proc/meminfo (kB).
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            // Every non-digit is dropped and the rest is read as kB, so "MemTotal: 16000 kB" gives
            // 16000 × 1024 bytes; every line is parsed, but only the two matched below are kept.
            long bytes = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
            if (line.startsWith("MemTotal:")) {
                mi.totalMem = bytes;
            } else if (line.startsWith("MemAvailable:")) {
                mi.availMem = bytes;
            }
        }
        // Set before the activity is built, so its first memory reading already sees these
        // figures.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);

        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, RamTestActivity.class);
        // -Daging=true adds the same extra that RamTestActivityTest passes for its self-starting
        // aging run.
        if (Boolean.getBoolean("aging")) {
            intent.putExtra("from_auto_aging_test", true);
        }
        // setup() drives create, start and resume, so the views exist once it returns.
        ActivityController<RamTestActivity> controller =
                Robolectric.buildActivity(RamTestActivity.class, intent).setup();
        RamTestActivity activity = controller.get();

        // Keeps the main looper's clock in step with real time.
        long realStart = System.currentTimeMillis();
        long clockStart = SystemClock.uptimeMillis();
        // The run lasts -Dseconds seconds, 5 if the property is not set.
        long end = realStart + 1000L * Integer.getInteger("seconds", 5);
        // Stops early when the activity finishes itself, as an aging run does once it is done.
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            Thread.sleep(50);
            // Lag is real time elapsed minus looper time elapsed; after 50 ms of sleep with the
            // clock unmoved, the looper is idled 50 ms ahead and runs every task that falls due,
            // and Math.max keeps a negative lag from being passed.
            long lag = (System.currentTimeMillis() - realStart) - (SystemClock.uptimeMillis() - clockStart);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(lag, 0)));
        }

        show(activity, "Free RAM", R.id.free_ram_text);
        show(activity, "Size hint", R.id.max_ram_text_size);
        show(activity, "Size (MB)", R.id.test_ram_size);
        show(activity, "Loops", R.id.test_times);
        show(activity, "Start/Stop", R.id.start_stop_btn);
        show(activity, "State", R.id.test_state);
        show(activity, "Result", R.id.result_text_view);
        // getTextOfLatestToast returns null when no toast was shown, so nothing is printed then.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(activity.isFinishing() ? "The activity finished." : "The activity is open.");

        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; NATIVE graphics mode lets draw fill real
        // pixels.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Runs pause, stop and destroy, which ends the fragment's timer as the tests' teardown
        // relies on.
        controller.close();
    }

    private static void show(RamTestActivity activity, String label, int id) {
        // Every view is cast to TextView, which the start/stop button also is.
        System.out.println(label + ": " + ((TextView) activity.findViewById(id)).getText());
    }
}
