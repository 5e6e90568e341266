/*
 * Sums climb, descent, distance, point count and time span for three sections. Index 0 takes every
 * point, and update also feeds section 1 or 2. Altitude and position use reference values that
 * move only when a change passes a threshold, so small jitter is not summed.
 */
package com.rentatec;

import geo.GeoPoint;
import geo.Projection;

//
// Keeps live track of historical data for up/down stats
//
public class ClimbStats {
    private static final float[] MIN_STEP = {.1f, 0.1f, 0.1f};
    private int[] lastAltitudes;
    private int[] ups, downs;
    private float[] distance;
    private GeoPoint[] fixes;
    private int[] counts;
    private long[] startTimes;
    private long[] endTimes;

    public ClimbStats() {
        reset();
    }

    /**
     * A section's first point only seeds its references and start time. Example: with reference
     * 100, points 130 then 160 give dt 30 (ignored), then dt 60, so ups grows by 60 and the
     * reference becomes 160.
     */
    private void accumulate(int sec, GeoPoint p) {
        int dt = 0;

        if (counts[sec] > 0) {
            dt = p.altitude - lastAltitudes[sec];
            if (dt > 50) {
                ups[sec] += dt;
                lastAltitudes[sec] = p.altitude;
            } else if (dt < -50) {
                // dt is negative here, so downs holds a negative total.
                downs[sec] += dt;
                lastAltitudes[sec] = p.altitude;
            }
            float step = Projection.distance(fixes[sec].lat, fixes[sec].lon, p.lat, p.lon);
            if (step > MIN_STEP[sec]) {
                distance[sec] += step;
                fixes[sec].set(p);
            }
        } else {
            lastAltitudes[sec] = p.altitude;
            fixes[sec].set(p);
            startTimes[sec] = p.time;
        }
        endTimes[sec] = p.time;
        ++counts[sec];
    }

    /**
     * A section of 0 or below is ignored; one above 2 throws ArrayIndexOutOfBoundsException.
     */
    public void update(int sec, GeoPoint p) {
        if (sec > 0) {
            accumulate(0, p);
            accumulate(sec, p);
        }
    }

    public int getUps() {
        return ups[0];
    }

    public float getAverageSpeed() {
        if (counts[0]>0 && getDurationSeconds(0)>0) {
            float dt=getDurationSeconds(0);
            float dk=distance[0];
            // Turns distance per second into distance per hour, in Projection.distance's unit;
            // e.g. 12 over 1800 s gives 24.
            float speed=dk*3600.f/dt;
            return speed;
        }
        return 0.f;
    }

    public int getDowns() {
        return downs[0];
    }

    public float getDistance(int section) {
        return distance[section];
    }
    public float getTotalDistance() {
        return distance[0];
    }

    /**
     * Fresh arrays make every section's next point count as its first point again.
     */
    public void reset() {
        lastAltitudes = new int[]{0, 0, 0};
        ups = new int[]{0, 0, 0};
        downs = new int[]{0, 0, 0};
        distance = new float[]{0, 0, 0};
        counts = new int[]{0, 0, 0};
        startTimes = new long[]{0, 0, 0};
        endTimes = new long[]{0, 0, 0};
        fixes = new GeoPoint[]{new GeoPoint(), new GeoPoint(), new GeoPoint()};
    }

    /** Average height gained per second over the whole track (m/s). */
    public float averageClimb() {
        int dt = getDurationSeconds(0);
        return dt > 0 ? (float) ups[0] / dt : 0.f;
    }

    /** Number of points recorded in a section (0 all, 1 walking, 2 flying). */
    public int pointCount(int section) {
        return counts[section];
    }

    public int getDurationSeconds(int section) {
        // Point times are milliseconds, truncated to whole seconds; an empty section gives 0.
        return (int) ((endTimes[section] - startTimes[section]) / 1000);
    }

}
