/*
 * Shows the preference screen built from the preferences XML and copies its values into static
 * fields on Monitor: update intervals, notification priority, icon style and expanded flag.
 * onCreate seeds the intervals and priority from stored values. While the screen is resumed, a
 * shared-preference listener pushes each later change to Monitor. It sets Monitor.rebuild for
 * changes to icon style, priority or expansion. The start and stop preferences share one click
 * listener that keeps exactly one of them enabled.
 */
package com.jalverex.systemon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NotificationCompat;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public static final String KEY_PREF_ICON_HOLO = "pref_key_icon_holo";
    public static final String KEY_PREF_GRAPHS_INTERVAL = "pref_key_graphs_update_interval";
    public static final String KEY_PREF_TOP_INTERVAL = "pref_key_top_update_interval";
    public static final String KEY_PREF_EXPANDED_NOTIFICATIONS = "pref_key_expanded_notifications";
    public static final String KEY_PREF_NOTIFICATION_PRIORITY = "pref_key_notification_priority";

    /**
     * Keys of the start and stop preferences, compared against the clicked preference's key in
     * listener.
     */
    public static final String KEY_START_MONITOR = "pref_start_monitor";
    public static final String KEY_STOP_MONITOR = "pref_stop_monitor";


    private ListPreference graphsUpdateInterval, topUpdateInterval;
    private ListPreference notificationPriority;
    private Preference stopMonitor, startMonitor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the activity's views are
        // created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        graphsUpdateInterval = (ListPreference) findPreference(KEY_PREF_GRAPHS_INTERVAL);
        // The list value is stored as a string and parsed to an int, so a stored "2000" makes
        // Monitor.refresh 2000.
        Monitor.refresh = Integer.parseInt(graphsUpdateInterval.getValue());

        topUpdateInterval = (ListPreference) findPreference(KEY_PREF_TOP_INTERVAL);
        Monitor.topRefresh = Integer.parseInt(topUpdateInterval.getValue());

        notificationPriority = (ListPreference) findPreference(KEY_PREF_NOTIFICATION_PRIORITY);

        // getEntry is null when the stored value matches no entry in the list. Forcing "DEFAULT"
        // gives the priority mapping below and the summary in onResume a known value.
        if (notificationPriority.getEntry() == null) {
            notificationPriority.setValue("DEFAULT");
        }

        // These ifs are independent. Each accepted string maps to the NotificationCompat constant
        // of the same name, and a string matching none leaves Monitor.priority as it was.
        if (notificationPriority.getValue().equals("MAX")) {
            Monitor.priority = NotificationCompat.PRIORITY_MAX;
        }
        if (notificationPriority.getValue().equals("HIGH")) {
            Monitor.priority = NotificationCompat.PRIORITY_HIGH;
        }
        if (notificationPriority.getValue().equals("DEFAULT")) {
            Monitor.priority = NotificationCompat.PRIORITY_DEFAULT;
        }
        if (notificationPriority.getValue().equals("LOW")) {
            Monitor.priority = NotificationCompat.PRIORITY_LOW;
        }
        if (notificationPriority.getValue().equals("MIN")) {
            Monitor.priority = NotificationCompat.PRIORITY_MIN;
        }

        // Both preferences get the listener field rather than this activity's own
        // onPreferenceClick.
        stopMonitor = findPreference(KEY_STOP_MONITOR);
        stopMonitor.setOnPreferenceClickListener(listener);
        startMonitor = findPreference(KEY_START_MONITOR);
        startMonitor.setOnPreferenceClickListener(listener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each summary is a label resource, a space and the entry's display text rather than its
        // raw stored value.
        graphsUpdateInterval.setSummary(getString(R.string.graphs_update_every) + " " + graphsUpdateInterval.getEntry());
        topUpdateInterval.setSummary(getString(R.string.top_updates_every) + " " + topUpdateInterval.getEntry());
        notificationPriority.setSummary(getString(R.string.pref_summary_notification_priority) + " " + notificationPriority.getEntry());
        // Registered here and removed in onPause, so Monitor's fields only follow changes made
        // while this screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // The start and stop preferences use the listener field instead. Returning false leaves
        // the click to the preference's default handling.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key is tested separately, and only the branch matching the changed key runs. The
        // fallback true applies only if the key is absent.
        if (key.equals(KEY_PREF_ICON_HOLO)) {
            Monitor.holo = sharedPreferences.getBoolean(KEY_PREF_ICON_HOLO, true);
            Monitor.rebuild = true;
        }
        if (key.equals(KEY_PREF_GRAPHS_INTERVAL)) {
            // The fallback "2000" is used only when the key is missing. The summary is rebuilt so
            // the screen shows the new choice.
            Monitor.refresh = Integer.parseInt(sharedPreferences.getString(KEY_PREF_GRAPHS_INTERVAL, "2000"));
            graphsUpdateInterval.setSummary(getString(R.string.graphs_update_every) + " " + graphsUpdateInterval.getEntry());
        }
        if (key.equals(KEY_PREF_TOP_INTERVAL)) {
            Monitor.topRefresh = Integer.parseInt(sharedPreferences.getString(KEY_PREF_TOP_INTERVAL, "5000"));
            topUpdateInterval.setSummary(getString(R.string.top_updates_every) + " " + topUpdateInterval.getEntry());
        }

        if (key.equals(KEY_PREF_NOTIFICATION_PRIORITY)) {

            // Uses the same string-to-constant mapping as onCreate, with "DEFAULT" as the fallback
            // when the key is absent.
            String priorityString = sharedPreferences.getString(KEY_PREF_NOTIFICATION_PRIORITY, "DEFAULT");

            if (priorityString.equals("MAX")) {
                Monitor.priority = NotificationCompat.PRIORITY_MAX;
            }
            if (priorityString.equals("HIGH")) {
                Monitor.priority = NotificationCompat.PRIORITY_HIGH;
            }
            if (priorityString.equals("DEFAULT")) {
                Monitor.priority = NotificationCompat.PRIORITY_DEFAULT;
            }
            if (priorityString.equals("LOW")) {
                Monitor.priority = NotificationCompat.PRIORITY_LOW;
            }
            if (priorityString.equals("MIN")) {
                Monitor.priority = NotificationCompat.PRIORITY_MIN;
            }

            notificationPriority.setSummary(getString(R.string.pref_summary_notification_priority) + " " + notificationPriority.getEntry());
            // A priority change sets the rebuild flag, while interval changes above do not.
            Monitor.rebuild = true;
        }

        if (key.equals(KEY_PREF_EXPANDED_NOTIFICATIONS)) {
            Monitor.expanded = sharedPreferences.getBoolean(KEY_PREF_EXPANDED_NOTIFICATIONS, true);
            Monitor.rebuild = true;
        }
    }

    /**
     * Toggles enabled state so only one of start and stop can be clicked, and stop stops Monitor.
     * Returning false lets the preference's own click handling still run: start's intent opens
     * MainActivity, the launcher's way.
     */
    public Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference pref) {
            // matches treats the key as a regular expression. Both keys contain only letters and
            // underscores, so this acts as an exact comparison.
            if (pref.getKey().matches(KEY_START_MONITOR)) {
                startMonitor.setEnabled(false);
                stopMonitor.setEnabled(true);
            }
            if (pref.getKey().matches(KEY_STOP_MONITOR)) {
                startMonitor.setEnabled(true);
                stopMonitor.setEnabled(false);
                // Only the stop branch acts on the service, through an explicit intent naming
                // Monitor. The start branch here just swaps the enabled states.
                stopService(new Intent(SettingsActivity.this, Monitor.class));
            }

            return false;
        }
    };
}
