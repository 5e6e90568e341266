/*
 * Replays a recorded track as live positions. start opens a TrackSession and schedules ticker on a
 * Handler bound to the calling thread's looper. Each tick advances the session, feeds the point to
 * FlyMeApplication.onLocationUpdate and reschedules itself. The replay ends, through stop and
 * FlyMeApplication.stopReplay, once stop was called, the session runs out or the app no longer
 * reports replaying.
 */
package com.rentatec;

import android.os.Handler;

import track.TrackSession;
import common.DateUtil;
import geo.GeoPoint;

public class TrackReplayer {

    long lastTick = 0;
    long startTime = 0;

    TrackSession session;

    private boolean stopped = false;
    Handler handler;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {

            if (stopped || !session.advance()||!FlyMeApplication.isReplaying()) {
                stop();
                FlyMeApplication.getInstance().stopReplay();
                return;
            }

            GeoPoint p = new GeoPoint();
            p.lat = session.latitude;
            p.lon = session.longitude;
            p.time = session.currentTime;
            p.altitude = session.altitude;

            if (lastTick == 0) {
                FlyMeApplication.broadcastEvent(7);
            }

            if (!stopped)
                FlyMeApplication.onLocationUpdate(p);

            // The delay is the track-time gap divided by replaySpeed, capped at 500 ms: points
            // 2000 ms apart at speed 2 give 1000, which is capped to 500. The first tick, with
            // lastTick still 0, is capped too.
            long dt = p.time - lastTick;
            dt /= Settings2.replaySpeed;

            if (dt > 500) {
                dt = 500;
            }

            // lastTick must be stored before p.time is overwritten with the wall clock below, or
            // the next delay would be wrong.
            lastTick = p.time;

            if (Settings2.inFlight && FlyMeApplication.pilotRegistry != null) {
                // Pass the point on stamped with the real clock instead of the track time
                p.time = System.currentTimeMillis();
                FlyMeApplication.pilotRegistry.onFix(p);
            }

            handler.postDelayed(ticker, dt);
        }
    };


    public int getElapsed() {
        return session.endTime - session.startTime;
    }

    public void start(String path) {
        startTime = System.currentTimeMillis();
        session = new TrackSession(path, DateUtil.now());
        stopped = false;
        handler = new Handler();
        handler.postDelayed(ticker, 100);
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        session.close();
    }
}
