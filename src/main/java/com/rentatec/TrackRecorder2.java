package com.rentatec;

import android.os.Handler;

import b1.TrackSession;
import common.DateUtil;
import i1.GeoPoint;

public class TrackRecorder2 {

    long lastTick = 0;
    long startTime = 0;

    TrackSession session;

    private boolean stopped = false;
    Handler handler;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {

            if (stopped || !session.advance()||!App.isReplaying()) {
                stop();
                App.getInstance().onReplayFinished();
                return;
            }

            GeoPoint p = new GeoPoint();
            p.x = session.currentX;
            p.y = session.currentY;
            p.timeMs = session.currentTime;
            p.seq = session.currentSeq;

            if (lastTick == 0) {
                App.broadcastEvent(7);
            }

            if (!stopped)
                App.onLocationUpdate(p);

            long dt = p.timeMs - lastTick;
            dt /= Settings2.altitudeMode;

            if (dt > 500) {
                dt = 500;
            }

            lastTick = p.timeMs;

            if (Settings2.inFlight && App.poiManager != null) {
                // Pass the point on stamped with the real clock instead of the track time
                p.timeMs = System.currentTimeMillis();
                App.poiManager.processFix(p);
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
    }
}
