/*
 * Starts Monitor with its AsyncTasks captured rather than run, so pass can execute each captured
 * task once on the test thread with Monitor.go cleared, then flush the main-thread updates they
 * post. Tests read notification 1337 and the app widgets' views after that pass and finish with
 * monitor.destroy. trafficPerSecond and a real busy child process feed the network and top-process
 * figures; memory comes from a shadowed ActivityManager plus this machine's /proc/meminfo total,
 * read through Device.meminfoKB.
 */
package com.jalverex.systemon;

import static com.jalverex.systemon.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Monitor service as the system runs it. Its loops spin on Robolectric's fake clock, so each
 * test runs one exact pass of them and ends with them stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Filled by the executor set in start; pass runs whatever it holds.
     */
    final List<Runnable> tasks = new ArrayList<>();

    ServiceController<Monitor> start() {
        // Must come before create: any AsyncTask started from then on lands in tasks instead of
        // running on a thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return Robolectric.buildService(Monitor.class).create();
    }

    /** One pass of MonitorTask and TopTask, and the main thread's updates that they publish. */
    void pass() {
        // With go false each loop body runs once and returns instead of spinning on the fake
        // clock; go is restored afterwards.
        Monitor.go = false;
        for (Runnable task : tasks) task.run();
        Monitor.go = true;
        // Runs the main-thread updates the tasks posted; the notification and widget checks after
        // pass depend on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the host's byte counters on with its clock, as they do while Monitor's loops sleep. */
    static void trafficPerSecond(long sentKB, long receivedKB) throws Exception {
        // Running byte totals are kept in an array so the lambda can add to them.
        long[] bytes = {0, 0};
        // The listener type is nested in ShadowPausedSystemClock and reached by name, so it is
        // implemented with a Proxy.
        Class<?> listener = Class.forName(ShadowPausedSystemClock.class.getName() + "$Listener");
        Object hook = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
                (proxy, method, args) -> {
                    if (method.getName().equals("onClockAdvanced")) {
                        // Bytes grow in proportion to the clock step: sentKB 3 over a 1000 ms step
                        // adds 3*1024*1000/1000 = 3072, matching the 3▲ asserted below.
                        long ms = ((Duration) args[0]).toMillis();
                        ShadowTrafficStats.setTotalTxBytes((int) (bytes[0] += sentKB * 1024 * ms / 1000));
                        ShadowTrafficStats.setTotalRxBytes((int) (bytes[1] += receivedKB * 1024 * ms / 1000));
                    }
                    return null;
                });
        // addListener is called reflectively; from here on each advance of the fake clock moves
        // both counters.
        ReflectionHelpers.callStaticMethod(ShadowPausedSystemClock.class, "addListener",
                ClassParameter.from(listener, hook));
    }

    @Test
    public void liveNotification() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1000 MiB in bytes, which the expanded view shows as Free: 1000MB.
        memory.availMem = 1000L * 1048576;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        trafficPerSecond(3, 40);
        ServiceController<Monitor> monitor = start();
        assertEquals(app.getString(R.string.starting_monitor), ShadowToast.getTextOfLatestToast());
        // 1337 is the id the service posts its foreground notification under; every check below
        // reads that id.
        assertEquals(1337, shadowOf(monitor.get()).getLastForegroundNotificationId());

        pass();
        Notification notification = shadowOf(notifications).getNotification(1337);
        View small = notification.contentView.apply(app, null);
        View big = notification.bigContentView.apply(app, null);
        // The total comes from this machine, so used is total minus 1000: a 16000 MB total gives
        // 15000/16000MB.
        int memTotal = (int) (Device.meminfoKB("MemTotal") / 1024);
        assertEquals("CPU", text(small, R.id.cpuHead));
        // A total percent, then per-core percents in parentheses joined by |, such as 12%(10|14).
        assertTrue(text(small, R.id.cpuText).matches("\\d+%\\(\\d+(\\|\\d+)*\\)"));
        assertEquals((memTotal - 1000) + "/" + memTotal + "MB", text(small, R.id.memText));
        assertEquals("3▲/40▼KB", text(big, R.id.netText));
        assertEquals("Free: 1000MB", text(big, R.id.freeMem));
        for (int graph : new int[] {R.id.cpuGraph, R.id.memGraph, R.id.netGraph, R.id.icon})
            assertNotNull(((ImageView) small.findViewById(graph)).getDrawable());
        // hundreds: CPU 1..5; tens: memory used in fifths; units: 43 KB/s of a 100 KB/s scale
        int memFifths = ((memTotal - 1000) * 100 / memTotal + 19) / 20;
        assertEquals(memFifths * 10 + 3, notification.iconLevel % 100);
        assertTrue(notification.iconLevel / 100 >= 1 && notification.iconLevel / 100 <= 5);

        monitor.destroy();
        // After destroy the notification is gone.
        assertNull(shadowOf(notifications).getNotification(1337));
    }

    @Test
    public void topProcesses() throws Exception {
        // A busy child process named after this app's package, as an app's process is
        Process child = new ProcessBuilder("bash", "-c",
                "exec -a com.jalverex.systemon bash -c 'while :; do :; done'").start();
        ServiceController<Monitor> monitor = start();
        try {
            // A reading of the process times one real second before the pass takes its own.
            Monitor.pidTimes(new int[5], new int[5], new String[5]);
            Thread.sleep(1000);
            pass();
            Notification notification = shadowOf(notifications).getNotification(1337);
            View big = notification.bigContentView.apply(app, null);
            List<String> lines = new ArrayList<>();
            for (int line : new int[] {R.id.topText1, R.id.topText2, R.id.topText3, R.id.topText4, R.id.topText5})
                lines.add(text(big, line));
            // The small view's top line ends with the first, busiest line of the expanded list.
            assertTrue(text(notification.contentView.apply(app, null), R.id.topText).endsWith(" - Top:" + lines.get(0)));
            assertTrue(lines.toString(), lines.stream().anyMatch(
                    line -> line.matches("[ \\d]{2}\\d\\.\\d\\d% ▶SysteMon \\(com\\.jalverex\\.systemon\\)")));
            String notAnApp = "▶" + app.getString(R.string.not_an_app) + " (";
            // Some listed process must map to no app and carry the not_an_app label.
            assertTrue(lines.stream().anyMatch(line -> line.contains(notAnApp)));
            for (int i = 1; i < 5; i++)   // busiest first
                assertTrue(lines.toString(), share(lines.get(i - 1)) >= share(lines.get(i)));
        } finally {
            monitor.destroy();
            // In finally so the spinning child is killed even when an assertion fails.
            child.destroy();
        }
    }

    static float share(String line) {
        // Parses the text before '%'; parseFloat ignores the leading padding, so "  5.00%" gives
        // 5.0.
        return Float.parseFloat(line.substring(0, line.indexOf('%')));
    }

    @Test
    public void stopItemStopsMonitor() {
        ServiceController<Monitor> monitor = start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findPreference(SettingsActivity.KEY_STOP_MONITOR).performClick(settings.getPreferenceScreen());
        // Robolectric only records stopService; it does not destroy the service itself.
        assertEquals(Monitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        monitor.destroy();   // the system's part of stopService
        // After destroy go must be false, the value that ends the loops.
        assertFalse(Monitor.go);
        assertNull(shadowOf(notifications).getNotification(1337));
    }

    @Test
    public void widgetsGetLiveViews() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int big = widgets.createWidget(BigWidget.class, R.layout.bignotification);
        int low = widgets.createWidget(SmallWidget.class, R.layout.notification);
        int tall = widgets.createWidget(SmallWidget.class, R.layout.notification);
        for (int widget : new int[] {low, tall}) {
            Bundle options = new Bundle();
            // 64 and 65 sit on either side of the height where the small widget changes layout: 64
            // keeps topText, 65 gets topText1.
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widget == low ? 64 : 65);
            manager.updateAppWidgetOptions(widget, options);
        }
        ServiceController<Monitor> monitor = start();
        pass();
        assertTrue(text(widgets.getViewFor(big), R.id.cpuText).contains("%"));
        assertNotNull(widgets.getViewFor(big).findViewById(R.id.topText1));
        assertTrue(text(widgets.getViewFor(low), R.id.cpuText).contains("%"));
        assertNotNull(widgets.getViewFor(low).findViewById(R.id.topText));
        assertTrue(text(widgets.getViewFor(tall), R.id.cpuText).contains("%"));
        assertNotNull(widgets.getViewFor(tall).findViewById(R.id.topText1));
        monitor.destroy();
    }

    @Test
    public void expandedLayoutOffAtStart() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Monitor.KEY_PREF_EXPANDED_NOTIFICATIONS, false).commit();
        // The field is static, so a view built by an earlier test in this JVM would otherwise be
        // reused.
        Monitor.bigContentV = null;   // as in a new process
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int big = widgets.createWidget(BigWidget.class, R.layout.bignotification);
        int tall = widgets.createWidget(SmallWidget.class, R.layout.notification);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 65);
        manager.updateAppWidgetOptions(tall, options);
        ServiceController<Monitor> monitor = start();
        try {
            pass();
            // With the preference off the notification has no expanded view.
            assertNull(shadowOf(notifications).getNotification(1337).bigContentView);
            for (int widget : new int[] {big, tall})   // no expanded view is made: the small one
                assertTrue(text(widgets.getViewFor(widget), R.id.cpuText).contains("%"));
            // Switched on while running, and TopTask's update comes before the next graph sample
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((CheckBoxPreference) settings.findPreference(Monitor.KEY_PREF_EXPANDED_NOTIFICATIONS)).setChecked(true);
            // Runs TopTask's main-thread update directly, as when it arrives before the next graph
            // sample; the expanded view must exist after this call alone.
            Monitor.updateTop();
            View expanded = shadowOf(notifications).getNotification(1337).bigContentView.apply(app, null);
            assertNotNull(expanded.findViewById(R.id.topText1));
        } finally {
            monitor.destroy();
        }
    }
}
