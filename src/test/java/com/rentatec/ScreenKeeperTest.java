/*
 * Checks that creating a second ScreenKeeper on the same activity releases the wake lock held by
 * the first one and holds its own.
 */
package com.rentatec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenKeeperTest {

    @Test
    public void aSecondKeeperLeavesNoEarlierWakeLockHeld() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ScreenKeeper(activity);
        // The shadow keeps the most recently created wake lock, here the first keeper's.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        new ScreenKeeper(activity); // e.g. the app started again while the first lock is held
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
