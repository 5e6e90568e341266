/*
 * Collects positions into a list and, after each run of about 300 additions, simplifies a snapshot
 * of that list on a worker thread. addPoint appends a GeoPoint2 and widens pathAccumulator; when
 * the countdown drops below zero it copies latitudes and longitudes into arrays and starts a
 * thread that runs LineSimplifier on them. The reduced points are posted to the UI handler, which
 * swaps them in and appends whatever was added after the snapshot. The swap assumes the list only
 * grew between the snapshot and the swap.
 */
package com.rentatec;

import geodesy.LineSimplifier;
import geo.BoundingBox;
import geo.GeoPoint;
import geo.GeoPoint2;

import java.util.ArrayList;

public class TrackRecorder {
    public ArrayList points;
    private int countdown;
    public BoundingBox pathAccumulator;

    public TrackRecorder() {
        points = new ArrayList();
        countdown = 0;
        pathAccumulator = new BoundingBox();
        // Overrides the 0 set above. Because of the post-decrement check, the first simplification
        // starts on the 302nd point, and again every 302 points after that.
        countdown = 300;
    }

    private void replacePoints(ArrayList newPoints, int simplified) {
        // `simplified` is the snapshot size, so the entries from that index onward are the points
        // added while the worker ran.
        newPoints.addAll(points.subList(simplified, points.size())); // points added while simplifying
        points.clear();
        points = newPoints;
    }

    private void simplifyAndPost(LineSimplifier simplifier, float[] xs, float[] ys, int size, double tolerance) {
        simplifier.simplify(xs, ys, size, tolerance);
        int resultSize = simplifier.indices.size();
        ArrayList reducedPoints = new ArrayList();

        for (int i = 0; i < resultSize; i++) {
            int sourceIndex = (Integer) simplifier.indices.get(i);
            // xs holds latitudes and ys holds longitudes, matching the argument order addPoint
            // uses.
            reducedPoints.add(new GeoPoint2(xs[sourceIndex], ys[sourceIndex]));
        }

        FlyMeApplication.uiHandler.post(() -> replacePoints(reducedPoints, size));
    }

    private void startSimplify() {
        int total = points.size();
        LineSimplifier simplifier = new LineSimplifier();
        float[] xs = new float[total];
        float[] ys = new float[total];

        for (int i = 0; i < total; i++) {
            xs[i] = ((GeoPoint2) points.get(i)).lat;
            ys[i] = ((GeoPoint2) points.get(i)).lon;
        }

        // The copied arrays are all the worker reads, so it never touches `points` while addPoint
        // keeps appending.
        new Thread(() -> simplifyAndPost(simplifier, xs, ys, total, 4.0E-8)).start();
    }

    public void addPoint(GeoPoint sample) {
        GeoPoint2 point = new GeoPoint2(sample.lat, sample.lon);
        points.add(point);
        pathAccumulator.extend(sample.lat, sample.lon);

        // Post-decrement: the test sees the old value, so the countdown must reach -1 before a
        // simplification starts.
        if (countdown-- < 0) {
            startSimplify();
            countdown = 300;
        }
    }
}
