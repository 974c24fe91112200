/*
 * Builds the real SettingsActivity and changes its preferences through the ListPreference and
 * CheckBoxPreference setters, then reads Monitor's static fields and the summaries. Intervals only
 * set values, while priority, icon set and expanded layout also raise Monitor.rebuild.
 * restoreMonitor resets those statics after each test, and the start item is followed through the
 * intent it records into MainActivity.
 */
package com.jalverex.systemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A change on the settings screen reaches Monitor's fields. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void restoreMonitor() {
        // Monitor's fields are static and outlive a test in this JVM, so the ones this class
        // changes are set back after each test.
        Monitor.rebuild = false;
        Monitor.holo = true;
        Monitor.expanded = true;
    }

    @Test
    public void changesReachMonitor() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference graphs = (ListPreference) settings.findPreference(Monitor.KEY_PREF_GRAPHS_INTERVAL);
        ListPreference top = (ListPreference) settings.findPreference(Monitor.KEY_PREF_TOP_INTERVAL);
        ListPreference priority = (ListPreference) settings.findPreference(Monitor.KEY_PREF_NOTIFICATION_PRIORITY);
        // The summaries show the stored defaults: graphs every 2 s, top every 5 s, DEFAULT
        // priority.
        assertEquals("Graphs update every 2 seconds", graphs.getSummary());
        assertEquals("Top updates every 5 seconds", top.getSummary());
        assertEquals("Notification priority DEFAULT", priority.getSummary());

        // The intervals only change the values
        Monitor.rebuild = false;
        // Values are milliseconds as strings; "1000" becomes refresh 1000, and the summary
        // switches to the singular second.
        graphs.setValue("1000");
        top.setValue("10000");
        assertEquals(1000, Monitor.refresh);
        assertEquals(10000, Monitor.topRefresh);
        assertEquals("Graphs update every 1 second", graphs.getSummary());
        // rebuild was cleared just before, so false here shows neither interval change set it.
        assertFalse(Monitor.rebuild);

        // Priority, icon set and expanded layout rebuild the notification
        priority.setValue("MAX");
        // The string "MAX" is turned into the Notification constant stored in Monitor.priority.
        assertEquals(Notification.PRIORITY_MAX, Monitor.priority);
        assertEquals("Notification priority MAX", priority.getSummary());
        assertTrue(Monitor.rebuild);
        // Cleared between changes so each assertTrue belongs to a single preference.
        Monitor.rebuild = false;
        ((CheckBoxPreference) settings.findPreference(Monitor.KEY_PREF_ICON_HOLO)).setChecked(false);
        assertFalse(Monitor.holo);
        assertTrue(Monitor.rebuild);
        Monitor.rebuild = false;
        ((CheckBoxPreference) settings.findPreference(Monitor.KEY_PREF_EXPANDED_NOTIFICATIONS)).setChecked(false);
        assertFalse(Monitor.expanded);
        assertTrue(Monitor.rebuild);
    }

    @Test
    public void startItemGoesTheLaunchersWay() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findPreference(SettingsActivity.KEY_START_MONITOR).performClick(settings.getPreferenceScreen());
        // Robolectric only records startActivity, so MainActivity is created from that intent by
        // hand.
        Intent launch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).create();
        assertEquals(app.getString(R.string.beta_expired), ShadowToast.getTextOfLatestToast());
        // Past the cutoff the started MainActivity starts no service, the same as a launcher tap.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
