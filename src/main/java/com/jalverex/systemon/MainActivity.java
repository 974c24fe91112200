/*
 * Launcher entry that does all its work in onCreate and closes at once. Before a fixed cutoff time
 * it scans running services for Monitor: if found it opens SettingsActivity, otherwise it starts
 * Monitor; after the cutoff it only logs and shows the beta-expired toast.
 */
package com.jalverex.systemon;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean service_running = false;

        Intent intent = new Intent();

        // Compares the device clock, in epoch milliseconds, with a fixed cutoff, so the outcome
        // depends on the device's time setting.
        if (System.currentTimeMillis() < 1546387199000L) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                if (service.service.getClassName().equals("com.jalverex.systemon.Monitor"))
                    service_running = true;
            if (service_running) {
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                Log.w("SysteMon", "Service is running, launch Settings");
            }
            else {
                intent.setClass(this, Monitor.class);
                startService(intent);
                Log.w("SysteMon", "Service started");
            }
        } else {
            Log.w("SysteMon", "Beta expired");
            Log.w("SysteMon", Long.toString(System.currentTimeMillis()));
            Toast.makeText(getBaseContext(), getString(R.string.beta_expired), Toast.LENGTH_SHORT).show();
        }
        // Reached on every path, so this activity never stays on screen.
        finish();
        }
}
