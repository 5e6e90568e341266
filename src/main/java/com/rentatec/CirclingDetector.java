package com.rentatec;

import i1.GeoPoint;
import i1.Projection;

public class CirclingDetector {
    private float cosLat;
    private GeoPoint anchor;
    private int sampleCount;
    private float lastBearing;
    private int score;
    public boolean done;

    public float bearingBetween(float lat1, float lon1, float lat2, float lon2) {
        float dx = lon2 - lon1;
        double dScaled = (double) (lat2 - lat1) * cosLat;

        return (float) Math.atan2(dx, dScaled);
    }

    // Returns true once detection has completed
    public boolean addFix(GeoPoint sample) {
        if (done) return true;

        if (anchor == null) {
            cosLat = Projection.cosLatitude(sample.latitude);
            anchor = new GeoPoint();
            anchor.copyFrom(sample);
            return false;
        }

        sampleCount++;

        if (sample.time - anchor.time > 10000L) {
            score = 0;
            anchor.copyFrom(sample);
            return false;
        }

        int distanceMeters = Math.round(Projection.distance(anchor.latitude, anchor.longitude,
                sample.latitude, sample.longitude) * 1000f);

        if (distanceMeters > 20) {
            score--;
            if (score < 0) {
                score = 0;
            }
        }

        float currentBearing = bearingBetween(anchor.latitude, anchor.longitude, sample.latitude, sample.longitude);
        int bearingDiff = (int) Math.toDegrees(Math.abs(lastBearing - currentBearing));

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

        anchor.copyFrom(sample);
        lastBearing = currentBearing;
        return false;
    }
}
