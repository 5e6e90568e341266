/*
 * Estimates a thermal's centre from circling flight. Each fix from FlightTracker.buildFix adds to
 * the open ThermalSample. When the turns add up past 360 degrees and all four heading quadrants
 * have been seen, the circle closes into a centre weighted by climb rate, which is blended with
 * the previous circle's when they lie close together. Up to ten closed circles are kept for drift,
 * mean offset and a hotspot. snapshot hands the estimate to the display, and reset files the
 * hotspot when the climb was large enough.
 */
package com.rentatec;

import common.CircularBuffer;
import geo.BoundingBox;
import geo.GeoPoint;
import geo.Point2D;

public class ThermalDetector {

    /**
     * One circle: running sums while it is open; centre, radius and mean climb (quality) once
     * closed; and its offset from the circle before it.
     */
    public class ThermalSample {
        public float centerX, centerY;
        public float radius;
        public float quality;
        BoundingBox bounds = new BoundingBox();
        int turnSum = 0;
        int bucketCounts[] = {0, 0, 0, 0};
        int bucketsUsed = 0;
        float varioSum = 0;
        int count = 0;
        float weightedX = 0, weightedY = 0, weightSum = 0;
        float deltaX, deltaY;
    }

    ThermalSample current;

    public class ThermalResult {
        public float centerX, centerY;
        public float radius;
        public float meanX, meanY;
        public int sampleCount;
    }

    public CircularBuffer samples = new CircularBuffer(10);

    float centerX, centerY, radius;
    float meanX, meanY;
    Point2D hotspot;
    private long lastTime;
    private final GeoPoint startFix = new GeoPoint();

    private void updateMean() {
        float sumX = 0, sumY = 0;
        int count = samples.size();
        for (int i = 0; i < count; i++) {
            ThermalSample sample = (ThermalSample) samples.get(i);
            sumX += sample.deltaX;
            sumY += sample.deltaY;
        }
        if (count > 0) {
            sumX /= count;
            sumY /= count;
        }
        meanX = sumX;
        meanY = sumY;
    }

    private float distanceToSample(float x, float y, ThermalSample sample) {
        float dx = x - sample.centerX;
        float dy = y - sample.centerY;
        return (float)Math.sqrt(dx*dx + dy*dy);
    }

    private float sampleDistance(ThermalSample sample1, ThermalSample sample2) {
        float dx = sample1.centerX - sample2.centerX;
        float dy = sample1.centerY - sample2.centerY;
        return (float)Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Change of the blended centre, updated only when a circle is merged with its predecessor.
     */
    float driftX = 0;
    float driftY = 0;
    /**
     * Closes current and starts a new one. The centre is the climb-weighted mean position, quality
     * the mean climb per fix, and radius the smaller side of the box around climbing fixes.
     */
    private void finishSample() {
        ThermalSample sample = current;
        if (sample.weightSum == 0) { // no climbing fix in this circle: it has no centre
            current = new ThermalSample();
            return;
        }
        sample.centerX = sample.weightedX / sample.weightSum;
        sample.centerY = sample.weightedY / sample.weightSum;
        sample.quality = sample.varioSum / sample.count;
        sample.radius = Math.min(sample.bounds.width(), sample.bounds.height());
        ThermalSample prev = (ThermalSample) samples.getLast();
        // Circles within 0.3 are merged, weighted by quality. The new one is floored at 0.1 and
        // then doubled, the old one floored at 0, so the divisor stays positive. Example: old 1
        // and new 0.05 give weights 1 and 0.2, so the centre moves one sixth of the way toward the
        // new circle.
        if (prev != null && sampleDistance(prev, sample) < 0.3) {
            sample.deltaX = sample.centerX - prev.centerX;
            sample.deltaY = sample.centerY - prev.centerY;
            updateMean();
            float prevQuality = prev.quality < 0 ? 0 : prev.quality;
            float curQuality = sample.quality < 0.1 ? 0.1f : sample.quality;
            curQuality *= 2; // new sample has more weight

            float nextCenterX = (sample.centerX * curQuality + prev.centerX * prevQuality) / (curQuality + prevQuality);
            float nextCenterY = (sample.centerY * curQuality + prev.centerY * prevQuality) / (curQuality + prevQuality);
            radius = (sample.radius * curQuality + prev.radius * prevQuality) / (curQuality + prevQuality);
            driftX = nextCenterX - centerX;
            driftY = nextCenterY - centerY;
            centerX = nextCenterX;
            centerY = nextCenterY;
        } else {
            centerX = sample.centerX;
            centerY = sample.centerY;
            radius = sample.radius;
        }
        samples.add(sample);
        current = new ThermalSample();
        if (Settings2.popupThermalAssistant) {
            if (samples.size() == 1) {
                Settings2.thermalPopupRequested = true;
            }
        }
        if (hotspot == null) {
            // One hotspot per thermal, from the first circle after the first with a mean climb
            // above 1, converted back to lat/lon through the tracker's projection.
            if (sample.quality > 1 && samples.size() > 1) {
                float x = FlyMeApplication.flightRecorder.lastPoint.xToLon(sample.centerX);
                float y = FlyMeApplication.flightRecorder.lastPoint.yToLat(sample.centerY);
                hotspot = new Point2D(x, y);
            }
        }
    }

    /**
     * The hotspot is filed only when more than 100 of altitude was gained since the thermal's
     * first fix.
     */
    private void reset() {
        if (hotspot != null && altitudeGain() > 100) {
            HotspotList.addHotspot(hotspot);
            FlyMeApplication.broadcastEvent(7);
        }
        hotspot = null;
        current = null;
        samples.clear();
        Settings2.thermalPopupRequested = false;
        FlyMeApplication.broadcastEvent(17);
    }

    /**
     * Gain from the first fix after the last reset to the application's current fix; 0 until two
     * circles exist.
     */
    public int altitudeGain() {
        return samples.size() > 1 ? FlyMeApplication.currentFix.altitude - startFix.altitude : 0;
    }

    /**
     * Returns null until a thermal is established. With no closed circle, the open one needs at
     * least 10 fixes, at most 100 degrees of accumulated turn and a mean climb of at least 1.5.
     * With the assistant popup off, such a straight climb is closed as a circle and null is
     * returned. Each returned result restarts the isRecent window.
     */
    public ThermalResult snapshot() {
        int count = samples.size();
        if (count == 0) {
            if (current == null) {
                return null;
            }
            if (current.count < 10 || (Math.abs(current.turnSum) > 100) || (current.varioSum / current.count < 1.5f)) {
                return null;
            }
        }
        if (!Settings2.popupThermalAssistant) {
            if (count == 0)
                finishSample();
            return null;
        }
        ThermalResult result = new ThermalResult();
        result.centerX = centerX;
        result.centerY = centerY;
        result.radius = radius * 0.8f;
        result.meanX = meanX;
        result.meanY = meanY;
        result.sampleCount = count;
        lastTime = System.currentTimeMillis();
        return result;
    }

    /**
     * True for 1200 ms after snapshot last returned a result.
     */
    public boolean isRecent() {
        return System.currentTimeMillis() - lastTime < 1200;
    }

    /**
     * While the thermal is fresh, fixes are ignored until a circle is open, and a fix more than
     * 0.3 from the open circle's centre ends the thermal.
     */
    public void addFix(FlightSample fix, FlightSample last) {
        if (FlyMeApplication.flightRecorder.isThermalFresh()) {
            if (current == null) {
                return;
            }
            if (distanceToSample(fix.x, fix.y, current) > 0.3) {
                reset();
                return;
            }
        }
        if (current == null) {
            current = new ThermalSample();
            startFix.set(fix);
        }
        float vario = fix.altitudeRate;
        current.turnSum += fix.turnRate;
        current.varioSum += vario;
        current.count++;
        if (vario > 0) {
            current.bounds.extend(fix.x, fix.y);
            // A climb rate weighs about eleven times its whole part: 2.5 gives 2.5 + 2 * 10 =
            // 22.5.
            float weight = vario + (int)vario * 10;
            current.weightedX += last.x * weight;
            current.weightedY += last.y * weight;
            current.weightSum += weight;
        }

        // count the heading quadrants covered by the current circle
        int heading = fix.heading;
        int bucket = heading / 90;
        current.bucketCounts[bucket]++;
        if (current.bucketCounts[bucket] == 1) {
            current.bucketsUsed++;
        }
        // A circle closes once the turn sum passes 360 degrees in either direction and every
        // quadrant has been visited.
        if (Math.abs(current.turnSum) > 360 && current.bucketsUsed >= 4) {
            finishSample();
        }
    }
}
