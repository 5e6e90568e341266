/*
 * Rebuilds the recorded flight as TrackData and runs RouteCheck on a background thread, then
 * applies the result on the UI thread. refresh calls update only if the current fix has moved at
 * least 1 from the last track point. update needs at least 10 points before starting a thread. On
 * success the result handler stores the altitudes of three route points, applies the track result
 * to the tracker and broadcasts event 7. reset replaces the tracker and offsets and clears the
 * last point.
 */
package com.rentatec;

import c1.RouteCheck;
import c1.RouteTracker;
import track.TrackData;
import geo.GeoPoint2;
import geo.Projection;
import geo.Rect2;

import java.util.ArrayList;

public class RouteUpdater {
    private final float scale = 1.0f;
    public RouteTracker tracker;
    private final float[] history = new float[10];
    private float[] offsets;
    private Projection lastPoint = null;


    public RouteUpdater() {
        reset();
    }

    /**
     * Lat goes to xs and lon to ys with no projection; indices match positions, and startTime is
     * set to 0 only when points exist.
     */
    private TrackData buildPoints() {
        ArrayList<GeoPoint2> tpoints = FlyMeApplication.flightRecorder.getPoints();
        TrackData track = new TrackData();

        int n = tpoints.size();
        track.xs = new float[n];
        track.ys = new float[n];
        track.indices = new int[n];
        if (n > 0)
            track.startTime = 0;

        Rect2 r = new Rect2();
        for (int i = 0; i < n; i++) {
            GeoPoint2 pt = tpoints.get(i);
            r.extend(pt.lat, pt.lon);
            float x = pt.lat;
            float y = pt.lon;
            track.xs[i] = x;
            track.ys[i] = y;
            track.indices[i] = i;
            if (i == 0) {
                track.firstX = x;
                track.firstY = y;
            }
        }
        return track;
    }


    private void applyResult(TrackData track,RouteCheck checker) {
        // Runs on the UI thread via the posted task, so offsets and the tracker are written there.
        offsets[0] = checker.pointA.fix().alt;
        offsets[1] = checker.pointB.fix().alt;
        offsets[2] = checker.pointC.fix().alt;
        
        tracker.apply(checker.trackResult);

        FlyMeApplication.broadcastEvent(7);
    }

    private void handleResult(TrackData track,RouteCheck checker) {
        applyResult(track,checker);
    }


    private void processAsync(TrackData track) {

        // During replay every point is considered; track.finish() must run before optimise, and
        // the result is posted only when optimise returns true.
        RouteCheck checker = new RouteCheck( false);
        if (FlyMeApplication.isReplaying()) {
            checker.allPoints = true;
        }
        checker.searchTriangles = true;
        track.finish();
        if (checker.optimise(track))
            FlyMeApplication.uiHandler.post(()->{handleResult(track,checker);});
    }


       /**
        * lastPoint is updated before the 10-point check, so refresh's movement test uses the
        * newest point even for short tracks. Each call starts its own thread.
        */
       private void update() {
        TrackData track = buildPoints();
        int n = track.xs.length;
        if (n > 0) {
            lastPoint = new Projection(track.xs[n - 1], track.ys[n - 1]);
        }

        if (n < 10)
            return;
       new Thread(()->processAsync(track)).start();
    }



    public void reset() {
        offsets = new float[3];
        tracker = new RouteTracker();
        // Clearing lastPoint makes the next refresh rebuild without the movement check.
        lastPoint = null;
    }

    public void refresh() {

        // If no move since last check, we might as well not rebuild
        if (lastPoint != null) {
            if (lastPoint.distanceTo(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon) < 1.f)
                return;
        }
        update();
    }
}
