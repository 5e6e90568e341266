/*
 * Decides from a stream of position fixes when a run of them either barely moves or keeps nearly
 * the same bearing from fix to fix, by raising and lowering a score. The first fix only sets the
 * anchor and the longitude scale. Each later fix is compared with the previous one. Detection
 * completes when the score passes 10 or after more than 60 counted fixes, and from then on `done`
 * makes every call return true. A gap of over 10000 ms between fixes resets the score and
 * re-anchors.
 */
package com.rentatec;

import geo.GeoPoint;
import geo.Projection;

public class CirclingDetector {
    /**
     * Set once from the first fix's latitude, because the anchor is never cleared afterwards, so
     * one scale is used for the detector's whole life.
     */
    private float cosLat;
    private GeoPoint anchor;
    private int sampleCount;
    private float lastBearing;
    private int score;
    public boolean done;

    /**
     * Flat-earth bearing in radians from point 1 to point 2, as atan2(east, north) with the east
     * difference shrunk by cosLat: 0 is north, positive is east, and the range is -π..π.
     */
    public float bearingBetween(float lat1, float lon1, float lat2, float lon2) {
        float dx = (lon2 - lon1) * cosLat;
        double dScaled = (double) (lat2 - lat1);

        return (float) Math.atan2(dx, dScaled);
    }

    // Returns true once detection has completed
    public boolean addFix(GeoPoint sample) {
        if (done) return true;

        if (anchor == null) {
            cosLat = Projection.cosLatitude(sample.lat);
            anchor = new GeoPoint();
            anchor.set(sample);
            return false;
        }

        // Counts every fix after the first, including those that only re-anchor after a time gap,
        // so gaps also move toward the 60-fix cap.
        sampleCount++;

        if (sample.time - anchor.time > 10000L) {
            score = 0;
            anchor.set(sample);
            return false;
        }

        int distanceMeters = Math.round(Projection.distance(anchor.lat, anchor.lon,
                sample.lat, sample.lon) * 1000f);

        // A long move costs one point here and can cost a second below if the bearing also turned.
        if (distanceMeters > 20) {
            score--;
            if (score < 0) {
                score = 0;
            }
        }

        float currentBearing = bearingBetween(anchor.lat, anchor.lon, sample.lat, sample.lon);
        // The difference is folded into 0..180 degrees. For example, bearings of 170° and -170°
        // differ by 340, which folds to 20. lastBearing starts at 0, so the first comparison is
        // against north.
        int bearingDiff = (int) Math.toDegrees(Math.abs(lastBearing - currentBearing));
        if (bearingDiff > 180) bearingDiff = 360 - bearingDiff;

        if (bearingDiff < 20 || distanceMeters < 5) {
            score++;
            if (score > 10) {
                done = true;
                return true;
            }
        }
        else {
            score--;
            if (score < 0) {
                score = 0;
            }
        }

        if (sampleCount > 60) {
            done = true;
            return true;
        }

        // Reached only when detection did not finish, so each fix is measured from the one before
        // it.
        anchor.set(sample);
        lastBearing = currentBearing;
        return false;
    }
}
