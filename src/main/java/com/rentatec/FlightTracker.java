/*
 * Turns each incoming GPS fix into a FlightSample with projected x/y, heading, ground speed, turn
 * rate and climb rate. It keeps recent samples in a fixed-size CircularBuffer and classifies the
 * flight as stationary (0), cruising (1) or thermalling (2), with hysteresis between the states.
 * onFix is the entry point: it throttles fixes, derives the sample, feeds WindEstimator and, while
 * thermalling, ThermalDetector, then decides whether to open, write to or close the IGC log. reset
 * rebuilds all per-flight state. It runs on construction, on large position jumps and from a
 * GPS-gap check that is posted repeatedly on the UI handler.
 */
package com.rentatec;

import android.os.SystemClock;

import common.CircularBuffer;
import geo.BoundingBox;
import geo.GeoMath;
import geo.GeoPoint;
import geo.Projection;
import igc.IgcWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FlightTracker {

    private CircularBuffer samples;
    private TrackRecorder history;
    private ClimbStats stats;
    public WindEstimator flightStats;
    public ThermalDetector thermals;
    /**
     * These timestamps use fix time in ms, except lastFixWallTime, which uses
     * SystemClock.elapsedRealtime; reset sets all of them to 0.
     */
    private long lastProcessedTime = 0;
    private long lastSampleTime = 0;
    private long lastHeadingTime = 0;
    private long lastFixWallTime = 0;
    private long lastSaveTime = 0;
    private final BoundingBox track = new BoundingBox();
    /**
     * Fix time of the last track-type change or log start; secondsSinceStart measures from it, and
     * 0 means unset.
     */
    private long flightStart = 0;
    public ArrayList hotspots;
    public Projection lastPoint = null;
    /**
     * Set when reset had no point, so the next buildFix re-centres the projection on that fix
     * before projecting it.
     */
    private boolean needsReset = false;
    private IgcWriter writer = null;
    /**
     * Bit set of the track types seen during this log (1 cruising, 2 thermalling); it is noted in
     * the log and saved with the file by closeLog.
     */
    private int trackTypes = 0;
    /**
     * Current classification: -1 before the first one, then 0, 1 or 2.
     */
    private int trackType = -1;
    public float speed = 0;
    public boolean fixed = false;
    public int undulation = 0;
    /**
     * Capacity of the sample buffer; for example Settings2.sampleIntervalMs 60 and minIntervalMs
     * 1000 give 60 * 1000 / 1000 = 60 samples. classifyTrack also needs more than half of it
     * filled before a first switch to cruising.
     */
    private final int sampleIntervalMs = (int)(Settings2.sampleIntervalMs * 1000 / Settings2.minIntervalMs);
    /**
     * Used by bearingDegrees; starts at 45 degrees and is refreshed from the fix once per
     * classification interval.
     */
    private double cosLat = Projection.cosDegrees(45);
    /**
     * Set by requestStart; in standby mode a log opens only when this is set, and onFix clears it
     * when it uses it.
     */
    private boolean pendingStart = false;

    private int secondsSinceStart(final FlightSample fix) {
        if (flightStart == 0 )
            return 0;
        long dt = fix.time - flightStart;
        return (int) (dt / 1000);
    }

    /**
     * A false valid flag marks a sample not yet written, and the flag is set afterwards, so each
     * fix reaches the log at most once even though startLog replays the whole buffer.
     */
    private void writeFix(FlightSample fix) throws IOException {
        if (!fix.valid && writer != null) {
            writer.writeFix(fix, fix.baroAltitude);
            fix.valid = true;
        }
    }

    /**
     * Derives motion values by comparing the fix with the buffered sample Settings2.minTurns − 1
     * steps earlier; until the buffer is that full they keep their defaults. It must run before
     * the new sample is added, because getLast here must still return the previous fix.
     */
    private FlightSample buildFix(GeoPoint fix, float altitude) {

        if (needsReset) {
            setLastPoint(fix.lat, fix.lon);
            needsReset = false;
        }
        FlightSample out = new FlightSample();
        out.set(fix);
        out.x = lastPoint.lonToX(fix.lon);
        out.y = lastPoint.latToY(fix.lat);
        out.baroAltitude = altitude;

        // With minTurns 5 and 10 buffered samples (indices 0 to 9), start is 6, which is 4 steps
        // before the incoming fix that becomes index 10.
        int start = samples.size() - Settings2.minTurns + 1;
        if (start >= 0) {
            FlightSample earlierFix = (FlightSample)samples.getUnchecked(start);
            double dx = out.x - earlierFix.x;
            double dy = out.y - earlierFix.y;
            // atan2(dx, dy) gives the angle from the +y axis toward +x; negative results are
            // wrapped into 0..360.
            double heading = Math.toDegrees(Math.atan2(dx, dy));
            if (heading < 0)
                heading += 360;
            else if (heading >= 360)
                heading -= 360;
            out.heading = (int)heading;

            double speed = Math.sqrt(dx * dx + dy * dy);
            long dt = out.time - earlierFix.time;
            // Distance per hour from a millisecond gap: 0.1 over 10000 ms gives 0.1 * 3600000 /
            // 10000 = 36.
            out.groundSpeed = (float)(speed * 3600000.0 / dt);
            // Shortest signed heading change: 10 to 350 gives 340, which wraps to −20. The result
            // is scaled to degrees per second, after widening to long for the multiply.
            int dh = out.heading - earlierFix.heading;
            if (dh > 180)
                dh -= 360;
            else if (dh < -180)
                dh += 360;
            out.turnRate = (int)(1000 * (long)dh / dt);
            FlightSample last = (FlightSample)samples.getLast();
            long dt2 = out.time - last.time;
            // A barometric altitude of 0 counts as unavailable, so GPS altitude is used instead;
            // unlike speed, climb rate is measured against the immediately previous sample.
            float smoothElevation = altitude == 0 ? out.altitude - last.altitude : out.baroAltitude - last.baroAltitude;
            out.altitudeRate = 1000 * smoothElevation / dt2;
            flightStats.update(out);
            // Thermal centring receives samples only while the flight is classified as
            // thermalling.
            if (trackType == 2)
                thermals.addFix(out, last);
        }
        return out;
    }

    private float speedBetween(FlightSample p1, FlightSample p2) {
        return (float)(GeoMath.distance(p1.x, p1.y, p2.x, p2.y) / ((p2.time - p1.time) / 3600000.0));
    }

    /**
     * Moves the origin only when there is none yet or the point is at least 10 away, so a nearby
     * reset keeps buffered x/y values comparable.
     */
    private void setLastPoint(float lat, float lon) {
        if (lastPoint == null || lastPoint.distanceTo(lat, lon) >= 10)
            lastPoint = new Projection(lat, lon);
    }

    /**
     * Picks the next type from the fix's ground speed, the average speed over the last
     * Settings2.timeoutSec samples and, for stopping, the fastest window in the buffer. Entering a
     * state needs more speed than staying in it. Thermalling ends only when all three are under 5.
     * Cruising stops under 3, or becomes thermalling above 15 and 7.5. From rest, thermalling
     * needs 25 and 12.5. Cruising needs more than 3 and over half a buffer of samples.
     */
    private int classifyTrack(FlightSample liveFix) {
        int pos = samples.size() - Settings2.timeoutSec + 1;
        // With too few samples to compare, the current type is kept, which is -1 before any
        // classification.
        if (pos < 0)
            return trackType;
        FlightSample olderFix = (FlightSample)samples.getUnchecked(pos);
        speed = speedBetween(olderFix, liveFix);

        if (trackType == 2) {
            if (liveFix.groundSpeed > 10 || speed > 10 || !(liveFix.groundSpeed < 5 && speed < 5 && maxSpeedWindow() < 5))
                return 2;
            else
                return 0;
        } else if (trackType == 1) {
            if (liveFix.groundSpeed < 3 && speed < 3 && maxSpeedWindow() < 3)
                return 0;
            else if (liveFix.groundSpeed > 15 && speed > 7.5)
                return 2;
            else
                return 1;
        } else if (liveFix.groundSpeed > 25 && speed > 12.5)
            return 2;
        else if (liveFix.groundSpeed > 3 && speed > 3 && samples.size() > sampleIntervalMs / 2)
            return 1;
        return 0;
    }

    public int currentFlightSeconds() {
        return samples.size() > 0 ? secondsSinceStart((FlightSample) samples.getLast()) : 0;
    }

    public int getTrackType() {
        return trackType;
    }

    public int getRecordingSeconds() {
        return writer != null ? writer.getDurationSeconds() : 0;
    }

    /**
     * Starts a new flight: it clears timers and track, re-centres the projection (or defers that
     * when point is null), closes any open log and replaces the buffer and all statistic objects.
     * trackTypes is cleared before closeLog runs, so closeLog derives the saved type from the old
     * ClimbStats, which are replaced only afterwards.
     */
    public void reset(final GeoPoint point) {
        lastProcessedTime = 0;
        lastSampleTime = 0;
        lastHeadingTime = 0;
        lastFixWallTime = 0;
        lastSaveTime = 0;
        flightStart = 0;
        track.clear();
        if (point == null)
            needsReset = true;
        else
            setLastPoint(point.lat, point.lon);
        trackTypes = 0;
        closeLog();
        trackType = -1;
        speed = 0;
        samples = new CircularBuffer(sampleIntervalMs);
        hotspots = new ArrayList();
        history = new TrackRecorder();
        stats = new ClimbStats();
        flightStats = new WindEstimator();
        thermals = new ThermalDetector();
        fixed = false;
        undulation = 0;
    }

    public void writeLast() throws IOException {
        FlightSample last = (FlightSample)samples.getLast();
        if (last != null) {
            writeFix(last);
        }
    }

    public float getLastSpeed() {
        FlightSample fix = (FlightSample)samples.getLast();
        return fix != null ? fix.groundSpeed : 0;
    }

    public HeadingHistogram getActiveStats() {
        return flightStats.isCircling() ? flightStats.circlingHistogram : flightStats.straightHistogram;
    }

    /**
     * Opens an IGC file named after local time: adding the zone offset and formatting in UTC
     * yields the local wall-clock minute. Buffered samples not yet written are replayed first, so
     * the log covers the lead-up. It needs at least one buffered sample for flightStart, and onFix
     * calls it only after adding the fix.
     */
    void startLog() throws IOException {
        closeLog();
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String name = sdf.format(Calendar.getInstance().getTime().getTime() + offset) + ".igc";

        String path = FlyMeApplication.getInstance().getIgcDirectory() + "/" + name;
        writer = new IgcWriter(path, (int)(offset / 1000), Settings2.igcKey);
        int sz = samples.size();
        for (int i = 0; i < sz; i++) {
            FlightSample fs = (FlightSample)samples.get(i);
            writeFix(fs);
        }
        FlightSample last = (FlightSample)samples.getLast();
        flightStart = last.time;
        FlyMeApplication.broadcastEvent(8);
        lastSaveTime = 0;
        FlyMeApplication.startBackgroundService();
    }

    public float getTurnRate() {
        FlightSample fix = (FlightSample)samples.getLast();
        return fix != null ? fix.turnRate : 0;
    }

    /**
     * Returns false when the fix comes less than Settings2.minIntervalMs after the last processed
     * one; even then an event is broadcast while a thermal snapshot is recent.
     */
    public boolean onFix(GeoPoint point, float altitude) throws IOException {

        long timeDelta = point.time - lastProcessedTime;
        if (timeDelta < Settings2.minIntervalMs) {
            if (thermals.isRecent())
                FlyMeApplication.broadcastEvent(3);
            return false;
        }
        lastProcessedTime = point.time;
        FlightSample fix = buildFix(point, altitude);
        // A ground speed over 200 while not yet moving and outside standby counts as a position
        // jump. State restarts at this point, and the sample, with its speed zeroed, becomes the
        // first entry of the fresh buffer.
        if (fix.groundSpeed > 200 && trackType < 1 && !isStandby()) {
            fix.groundSpeed = 0;
            reset(point);
            FlyMeApplication.broadcastEvent(7);
        }
        samples.add(fix);
        boolean typeChanged = false;
        lastFixWallTime = SystemClock.elapsedRealtime();
        // Classification and track history run once per Settings2.timeoutMs of fix time, not on
        // every fix.
        if (point.time - lastHeadingTime >= Settings2.timeoutMs) {
            cosLat = Projection.cosDegrees(point.lat);
            lastHeadingTime = point.time;
            fix.trackType = classifyTrack(fix);
            typeChanged = fix.trackType != trackType;
            history.addPoint(point);
            track.extend(point.lat, point.lon);
            stats.update(fix.trackType, point);
        }
        if (typeChanged) {
            // While fewer than 600 seconds are recorded, reaching thermalling replaces the set;
            // later, types accumulate. Example: set 1 and new type 2 give 2 before 600 s and 3
            // after.
            if (fix.trackType > 0 && (fix.trackType & trackTypes) == 0) {
                if (getRecordingSeconds() < 600) {
                    if (fix.trackType == 2)
                        trackTypes = fix.trackType;
                    else
                        trackTypes |= fix.trackType;
                } else
                    trackTypes |= fix.trackType;
                if (writer != null)
                    writer.writeNote("trackType " + trackTypes);
            }
            int previousType = trackType;
            trackType = fix.trackType;
            // Restarting flightStart makes the stand-by timeout below count from the last type
            // change.
            flightStart = point.time;
            track.clear();
            if (writer != null) {
                if (fix.trackType == 2) {
                    writer.startThermal();
                } else if (previousType == 2) {
                    writer.endThermal();
                }
            }
        }
        // Logging decisions run on a type change or once per Settings2.recordingInterval seconds,
        // and nothing is written while replaying.
        if (typeChanged || point.time - lastSampleTime >= Settings2.recordingInterval * 1000) {
            if (!FlyMeApplication.isReplaying()) {
                // Standby ignores the track type: a log opens only after requestStart, and an open
                // log keeps receiving fixes.
                if (isStandby()) {
                    if (writer == null) {
                        if (pendingStart) {
                            pendingStart = false;
                            startLog();
                        }
                    } else {
                        writeFix(fix);
                    }
                } else if (trackType < Settings2.recordingLevel) {
                    if (writer != null) {
                        int maxStandByTimeout = Settings2.recordingLevel > 1 ? 60 : 15 * 60;
                        int dt = secondsSinceStart(fix);
                        if (dt > maxStandByTimeout) {
                            writer.writeNote("Moving type " + trackType + " " + dt + "s");
                            closeLog();
                        } else {
                            writeFix(fix);
                        }
                    }
                } else if (writer == null) {
                    startLog();
                } else {
                    writeFix(fix);
                }
            }

            // The background service is restarted at most once per 90 s of fix time.
            if (fix.time - lastSaveTime > 90 * 1000) {
                lastSaveTime = fix.time;
                FlyMeApplication.startBackgroundService();
            }
            lastSampleTime = point.time;
        }
        if (typeChanged) {
            FlyMeApplication.broadcastEvent(3);
        }
        return true;
    }

    public float getAverageClimb() {
        return stats.averageClimb();
    }

    public int getWindDirection() {
        return flightStats.windDirection;
    }

    public float getWindSpeed() {
        if (flightStats.ready) {
            return flightStats.windSpeed;
        }
        return 0;
    }

    public void applyUndulation(GeoPoint fix) {
        if (!fixed) {
            undulation = GeoidUndulation.getUndulation(fix.lat, fix.lon);
            fixed = true;
        }
        fix.altitude -= undulation;
    }

    /**
     * Whole degrees 0..359 from the +x axis toward +y, with the y difference scaled by cosLat.
     */
    public int bearingDegrees(float p1x, float p1y, float p2x, float p2y) {
        double dx = (p2x - p1x);
        double dy = (p2y - p1y) * cosLat;
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0)
            angle = 360 + angle;
        return (int)angle;
    }

    /**
     * Highest average speed over any span of Settings2.timeoutSec samples, starting from the speed
     * across the whole buffer; returns 0 with fewer than two samples.
     */
    public float maxSpeedWindow() {
        int size = samples.size();
        if (size < 2)
            return 0;
        float topSpeed = speedBetween((FlightSample)samples.getUnchecked(0), (FlightSample)samples.getLast());
        for (int r = Settings2.timeoutSec; r < size; r++) {
            int l = r - Settings2.timeoutSec;
            FlightSample left = (FlightSample)samples.getUnchecked(l);
            FlightSample right = (FlightSample)samples.getUnchecked(r);
            float speed = speedBetween(left, right);
            if (speed > topSpeed)
                topSpeed = speed;
        }
        return topSpeed;
    }

    /**
     * Re-centres now and again at the next fix handled by buildFix.
     */
    public void markReset(GeoPoint fix) {
        setLastPoint(fix.lat, fix.lon);
        needsReset = true;
    }

    public int getTrackTypes() {
        return trackTypes;
    }

    /**
     * Saves the recorded duration and the type set for the file. If no type was recorded, the
     * flight counts as thermalling when ClimbStats holds any type-2 point, otherwise as cruising.
     * An IOException is logged, not rethrown.
     */
    public void closeLog() {
        if (writer != null) {
            try {
                String fullPath = writer.getPath();
                String filename = new File(fullPath).getName();
                int recordedSeconds = writer.getRecordedSeconds();

                FlyMeApplication.appState.setDuration(filename, recordedSeconds);
                if (trackTypes == 0) {
                    trackTypes = stats.pointCount(2) > 0 ? 2 : 1;
                    if (writer != null)
                        writer.writeNote("trackType " + trackTypes);
                }
                writer.close();
                writer = null;
                FlyMeApplication.appState.setTrackType(filename, trackTypes);
                FlyMeApplication.broadcastEvent(8);
                FlyMeApplication.startBackgroundService();
            } catch (IOException ex) {
                FlyMeApplication.logException(ex);
            }
        }
    }

    public String describeUndulation() {
        return (fixed ? "(fixed) " : "(reading) ") + undulation + " m";
    }

    public CircularBuffer getSamples() {
        return samples;
    }

    public BoundingBox getTrack() {
        return history.pathAccumulator;
    }

    public ArrayList getPoints() {
        return history.points;
    }

    public int getHeading() {
        return flightStats.heading;
    }

    public String getLogFileName() {
        if (writer != null)
            return new File(writer.getPath()).getName();
        return null;
    }

    public boolean isThermalActive() {
        return trackType == 2 && flightStats.isCircling();
    }
    public boolean isThermal() {
        return trackType == 2;
    }

    /**
     * Thermalling while the wind estimator's mode is 0; ThermalDetector.addFix uses this to end a
     * thermal when a fix strays from the open circle.
     */
    public boolean isThermalFresh() {
        return trackType == 2 && flightStats.mode == 0;
    }

    public boolean isMoving() {
        return trackType > 0;
    }

    public boolean isLogging() {
        return writer != null;
    }

    public boolean isCruising() {
        return trackType == 1;
    }

    /**
     * recordingLevel 10 is standby, which turns off jump resets, GPS-gap closing and type-driven
     * logging.
     */
    public boolean isStandby() {
        return Settings2.recordingLevel == 10;
    }

    /** True once the recorder has its reference point. */
    public boolean isReady() {
        return lastPoint != null;
    }

    public void requestStart() {
        pendingStart = true;
    }

    /** Expected ground speed (km/h) on the leg last given to altitudeDrop. */
    public class Polar {
        public float speedFor(int drop) {
            return flightStats.getSpeedAtHeading(legBearing);
        }
    }

    public final Polar polar = new Polar();
    private int legBearing = 0;

    /** Metres lost gliding from point 1 to point 2 at the glide ratio over the ground for that bearing. */
    public int altitudeDrop(float lat1, float lon1, float lat2, float lon2) {
        // Stores the bearing for polar.speedFor, so altitudeDrop must run for a leg before its
        // speed is queried.
        legBearing = bearingDegrees(lat1, lon1, lat2, lon2);
        float ratio = flightStats.ratioFor(legBearing);
        float distance = Projection.distance(lat1, lon1, lat2, lon2);
        // Example: distance 5 and ratio 10 give 5 * 1000 / 10 = 500; a non-positive ratio gives 0.
        return ratio > 0 ? (int) (distance * 1000 / ratio) : 0;
    }

    public ClimbStats getStats() {
        return stats;
    }

    /**
     * Resets from the application's current fix and schedules a check every Settings2.maxGapMs.
     * The check reposts itself each time, so it keeps repeating. It closes the log and resets when
     * no fix has arrived for longer than maxGapMs, outside standby, and only after at least one
     * fix since the last reset.
     */
    public FlightTracker() {
        reset(FlyMeApplication.currentFix);
        Runnable timeoutCheck = new Runnable() {
            @Override
            public void run() {
                if (writer != null) {
                    long idle = SystemClock.elapsedRealtime() - lastFixWallTime; // not the wall clock, which GPS time may set
                    if (lastFixWallTime != 0 && idle > Settings2.maxGapMs && !isStandby()) {
                        String message = "GPS is inactive " + idle / 1000 + "s";
                        writer.writeNote(message);
                        closeLog();
                        reset(FlyMeApplication.currentFix);
                        FlyMeApplication.broadcastEvent(7);
                    }
                }
                FlyMeApplication.uiHandler.postDelayed(this, Settings2.maxGapMs);
            }
        };
        FlyMeApplication.uiHandler.postDelayed(timeoutCheck, Settings2.maxGapMs);
    }
}
