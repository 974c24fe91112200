/*
 * Both tests rely on Robolectric recording started services instead of running them, so an empty
 * queue from getNextStartedService shows nothing was started. The launcher test also reads the
 * latest toast and the activity's finishing flag.
 */
package com.jalverex.systemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The beta's cutoff has passed: the launcher and boot paths start nothing. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {

    @Test
    public void launcherShowsExpiredToastAndFinishes() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.beta_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(launch.get().isFinishing());
        // getNextStartedService pops the next recorded startService intent; null means none was
        // recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsNothingAfterCutoff() {
        Application app = RuntimeEnvironment.getApplication();
        // Run-on-boot is switched on so the receiver would start Monitor if the cutoff allowed it;
        // commit writes before the broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Receiver.KEY_RUN_ON_BOOT, true).commit();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Confirms Receiver is registered for BOOT_COMPLETED, so the null below cannot come from a
        // broadcast nobody receives.
        assertTrue(shadowOf(app).getReceiversForIntent(boot).get(0) instanceof Receiver);
        app.sendBroadcast(boot);
        // Broadcasts are delivered on the main looper; idle runs onReceive before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
