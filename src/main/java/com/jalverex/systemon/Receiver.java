/*
 * Listens for the boot-completed broadcast and ignores every other action. After boot, if the
 * current clock time is below a fixed millisecond threshold, it reads the run-on-boot flag from
 * the default shared preferences and starts the Monitor service only when that flag is true.
 */
package com.jalverex.systemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Receiver extends BroadcastReceiver {

    public static final String KEY_RUN_ON_BOOT = "pref_key_run_on_boot";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.w(this.getClass().getName(), "BootCompleted");
            // start on boot only before the build's cut-off time
            if (System.currentTimeMillis() < 1546387199000L) {
                SharedPreferences refPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Defaults to false, so starting on boot is opt-in: a missing key means the
                // service is not started.
                boolean runOnBoot = refPrefs.getBoolean(KEY_RUN_ON_BOOT, false);
                if (runOnBoot) {
                    Intent pushIntent = new Intent(context, Monitor.class);
                    context.startService(pushIntent);
                }
            }
        }
    }
}
