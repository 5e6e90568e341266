/*
 * Checks how MainActivity reacts to the location permission result. The test opens the app with no
 * permission granted and accepts the notice that leads to the request. It then feeds a denial and
 * then a grant through onRequestPermissionsResult, counting the GPS listeners registered with the
 * shadow LocationManager after each.
 */
package com.rentatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import activities.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionResultTest {
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Zero listeners on the GPS provider means the app has not started its GPS.
     */
    private static int gpsListeners() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void grantingFineLocationStartsGpsAndDenyingLeavesItStopped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the background-location notice comes first; its OK asks for the permissions
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs what the neutral button posted, so the permission request has been made before it
        // is inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(0, gpsListeners());

        // The shadow's permission state is changed first, so that checks made inside the activity
        // agree with the result array passed next.
        shadowOf(main).denyPermissions(FINE);
        // Request code 1; -1 is PERMISSION_DENIED for both entries.
        main.onRequestPermissionsResult(1, FINE, new int[]{-1, -1});
        assertEquals(0, gpsListeners());

        shadowOf(main).grantPermissions(FINE);
        // 0 is PERMISSION_GRANTED, after which exactly one GPS listener must exist.
        main.onRequestPermissionsResult(1, FINE, new int[]{0, 0});
        assertEquals(1, gpsListeners());
    }
}
