/*
 * Drives the app for one launch and about eleven seconds of monitoring inside Robolectric,
 * printing toasts and each new notification text rather than asserting. RealSleep makes the
 * service's waits take wall-clock time as well as advancing Robolectric's clock. run() feeds this
 * machine's /proc/meminfo into the shadow ActivityManager, creates Monitor, then polls
 * notification 1337 every 100 ms through shown and text.
 */
package com.jalverex.systemon;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as a device would, with Robolectric as the Android host, and prints
 * what the user sees. This class does the host's part only; it asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RealSleep.class)
public class Device {

    /**
     * JUnitCore runs run() under the RobolectricTestRunner named on the class; each failure's
     * trace goes to stderr, and the exit status is 0 only when nothing failed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** On a device SystemClock.sleep takes real time; Robolectric's only moves its clock. */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        /**
         * Blocks the calling thread for ms of real time, then advances Robolectric's clock by the
         * same ms, so code that sleeps and code that reads SystemClock both see the time pass.
         */
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt flag when it throws; setting it again keeps it
                // visible to the caller.
                Thread.currentThread().interrupt();
            }
            ShadowPausedSystemClock.sleep(ms);
        }
    }

    /** A figure of this machine's /proc/meminfo, in kB. */
    static long meminfoKB(String key) throws IOException {
        // The key is matched with its colon and every non-digit is stripped, so a line like
        // "MemTotal: 16000 kB" gives 16000; an absent key yields 0.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo")))
            if (line.startsWith(key + ":")) return Long.parseLong(line.replaceAll("\\D", ""));
        return 0;
    }

    static String text(View views, int id) {
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    /** The notification as the status bar shows it: the small view, then the expanded top lines. */
    static String shown(Application app, Notification notification) {
        View small = notification.contentView.apply(app, null);
        StringBuilder out = new StringBuilder("Notification: ");
        for (int[] pair : new int[][] {{R.id.cpuHead, R.id.cpuText}, {R.id.memHead, R.id.memText}, {R.id.netHead, R.id.netText}})
            out.append(text(small, pair[0])).append(' ').append(text(small, pair[1])).append("  ");
        out.append("\n  ").append(text(small, R.id.topText));
        // bigContentView is null when the expanded layout is off; then only the small view's lines
        // are printed.
        if (notification.bigContentView != null) {
            View big = notification.bigContentView.apply(app, null);
            for (int id : new int[] {R.id.topText1, R.id.topText2, R.id.topText3, R.id.topText4, R.id.topText5})
                out.append("\n    ").append(text(big, id));
        }
        return out.toString();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        // create() runs only onCreate, where the launcher path shows its toast;
        // getTextOfLatestToast gives null if none was shown.
        System.out.println("Launcher tapped. Toast: " + ShadowToast.getTextOfLatestToast());

        // The host's memory figures, from this machine
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // MemAvailable is in kB and availMem is in bytes, so 2000000 kB becomes 2048000000.
        memory.availMem = meminfoKB("MemAvailable") * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        System.out.println("The system starts Monitor.");
        ServiceController<Monitor> monitor = Robolectric.buildService(Monitor.class).create();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing notification reads as "", so polls before it appears print nothing, and a
        // later cancellation prints one empty line.
        String last = "";
        for (int i = 0; i < 110; i++) {   // about eleven seconds
            // Runs the main-thread work the service has posted, which is where the notification
            // gets updated between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(notifications).getNotification(1337);
            String now = notification == null ? "" : shown(app, notification);
            if (!now.equals(last)) System.out.println(last = now);
            Thread.sleep(100);
        }
        monitor.destroy();
        System.out.println("Monitor stopped. Notification "
                + (shadowOf(notifications).getNotification(1337) == null ? "cancelled." : "still shown."));
    }
}
