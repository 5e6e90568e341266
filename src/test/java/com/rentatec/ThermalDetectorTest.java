/*
 * Checks the thermal detector on simulated flights: circling while sinking gives no thermal, and
 * taking a snapshot with the thermal assistant popup turned off keeps the unfinished circle's
 * samples.
 */
package com.rentatec;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThermalDetectorTest {

    @Test
    public void circlesInSinkGiveNoThermal() {
        FlightRun run = new FlightRun();
        run.launch();
        // 48 s at 15 degrees a second is two full turns of 360 degrees.
        run.fly(48, 10, 0, 15, -1, 0); // two circles sinking 1 m/s
        assertNull(FlyMeApplication.flightRecorder.thermals.snapshot());
    }

    @Test
    public void snapshotWithoutPopupLeavesTheCircleOpen() {
        FlightRun run = new FlightRun();
        run.launch();
        run.circle(4);
        run.fly(12, 10, 0, 15, 2, 3); // half a circle
        ThermalDetector thermals = FlyMeApplication.flightRecorder.thermals;
        int circles = thermals.samples.size();
        // The setting is static, so it is restored in finally even if snapshot throws.
        Settings2.popupThermalAssistant = false;
        try {
            thermals.snapshot();
        } finally {
            Settings2.popupThermalAssistant = true;
        }
        // The sample count taken before the snapshot must be unchanged after it.
        assertEquals(circles, thermals.samples.size());
    }
}
