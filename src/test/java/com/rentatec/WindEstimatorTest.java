/*
 * Flies launch and circles in a 3 m/s east wind, then one more circle whose averaged position
 * stands for the thermal's centre. It checks the estimated wind, the thermal ring's centre and
 * radius, and that gliding away afterwards leaves one hotspot near that centre.
 */
package com.rentatec;

import static org.junit.Assert.*;

import geo.Point2D;
import geo.Projection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindEstimatorTest {

    @Test
    public void circlingInWindGivesWindAndThermalRing() {
        // pendingItems is static, so it is replaced to start the count at zero.
        FlyMeApplication.pendingItems = new java.util.ArrayList<>(); // static: survives earlier tests
        FlightRun run = new FlightRun();
        run.launch();
        run.circle(4);
        double lat = 0, lon = 0;
        // Averaging the 24 positions of one full turn gives its centre.
        for (int i = 0; i < 24; i++) { // one more circle: its centre
            run.fly(1, 10, 15 * i, 15, 2, 3);
            lat += run.lat / 24;
            lon += run.lon / 24;
        }

        FlightTracker tracker = FlyMeApplication.flightRecorder;
        assertTrue(tracker.isThermalActive());
        // 3 m/s × 3.6 = 10.8 km/h, with 3 km/h of tolerance.
        assertEquals(3 * 3.6f, tracker.getWindSpeed(), 3f); // wind speed, km/h
        assertEquals(90, tracker.getWindDirection(), 30);            // where the wind blows to

        ThermalDetector.ThermalResult ring = tracker.thermals.snapshot();
        assertNotNull(ring);
        // The tracker's last projection turns the averaged centre into the same plane coordinates
        // as the ring.
        Projection p = tracker.lastPoint;
        assertEquals(p.lonToX((float) lon), ring.centerX, 0.15);
        assertEquals(p.latToY((float) lat), ring.centerY, 0.15);
        assertTrue(ring.radius > 0.01 && ring.radius < 0.2);

        // The climb gained is five circles × 24 s × 2 m/s = 240 m.
        run.fly(60, 10, 90, 0, -1, 0); // leaving the thermal (240 m gained) leaves a hotspot
        assertEquals(1, FlyMeApplication.pendingItems.size());
        Point2D hot = (Point2D) FlyMeApplication.pendingItems.get(0);
        assertTrue(Projection.distance(hot.lat, hot.lon, (float) lat, (float) lon) < 0.3);
    }
}
