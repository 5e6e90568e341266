/*
 * Estimates wind from ground speed by heading and keeps per-heading glide-ratio averages. `update`
 * classifies samples as straight (mode 0) or turning (mode -1 or +1) using turn-rate counters with
 * hysteresis. While flightRecorder reports isThermal, `update` files ground speed into an
 * eight-sector histogram for the current mode. In straight flight it also feeds each sector's
 * SampleWindow with ground speed divided by sink; while turning, it pairs opposite sectors of the
 * circling histogram into a wind vector at most once every 10000 ms. The query methods fall back
 * on Settings2's airspeed and trim sink where a sector has no data.
 */
package com.rentatec;

import filters.SampleWindow;

public class WindEstimator {
    /**
     * Static tables of sin and cos at i × 45°, refilled with the same values by every constructor.
     */
    private static final float[] sinTable = new float[8];
    private static final float[] cosTable = new float[8];
    private float windEast;
    private float windNorth;
    public int heading;
    public float windSpeed;
    public int windDirection;
    /**
     * 0 means straight; otherwise this holds the turn direction passed to setMode, -1 or +1.
     */
    int mode;
    private long lastEstimateTime;
    private int turnCounter;
    private int straightCounter;
    private int modeTicks;
    private int totalTicks;
    public HeadingHistogram straightHistogram;
    public HeadingHistogram circlingHistogram;
    private final SampleWindow[] filters;
    public boolean ready;

    public void update(FlightSample sample) {
        int turnRate = sample.turnRate;
        if (sample.groundSpeed > 0.5F) {
            heading = sample.heading;
        }

        if (mode == 0) {
            totalTicks++;
            // Counts signed turning samples, e.g. turn rates 15, 15, 15, 15 take the counter to 4,
            // which is past 3, so the mode becomes +1.
            if (Math.abs(turnRate) > 10) {
                int delta = turnRate < 0 ? -1 : 1;
                turnCounter += delta;
                if (Math.abs(turnCounter) > 3) {
                    setMode(delta);
                }
            } else {
                // Integer halving truncates toward zero, e.g. 3 becomes 1, so a few non-turning
                // samples wipe out partial progress.
                turnCounter /= 2;
            }
        } else {
            modeTicks++;
            // A turn rate of exactly 10 counts as neither straight here nor turning above, so it
            // only halves the counters.
            if (Math.abs(turnRate) < 10) {
                straightCounter++;
                if (straightCounter > 10) {
                    setMode(0);
                }
            } else {
                straightCounter /= 2;
            }
        }

        if (FlyMeApplication.flightRecorder.isThermal()) {
            int sector = toSector(heading);
            if (mode == 0) {
                // setMode resets totalTicks, so the first two straight samples after a mode change
                // are not filed; filing starts with the third.
                if (totalTicks > 2) {
                    straightHistogram.addSample(sector, sample.groundSpeed);
                    feedFilter(sample, sector);
                }
            } else {
                circlingHistogram.addSample(sector, sample.groundSpeed);
                // lastEstimateTime starts at 0, so the first circling sample usually triggers an
                // estimate at once.
                if (sample.time - lastEstimateTime > 10000L) {
                    computeWind(circlingHistogram);
                    lastEstimateTime = sample.time;
                }
            }
        }
    }

    private void setMode(int newMode) {
        mode = newMode;
        modeTicks = 0;
        totalTicks = 0;
        turnCounter = 0;
        straightCounter = 0;
    }

    private int toSector(int heading) {
        // The heading snaps to the nearest 45° sector, e.g. 100° gives round(2.22) = 2, and 359°
        // rounds to 8, which wraps to 0.
        int sector = Math.round(heading * 8 / 360.0F);
        return sector == 8 ? 0 : sector;
    }

    /**
     * Adds the wind vector to a speed along the sector's direction (sin gives east, cos gives
     * north), converts the resulting length with 0.27778 and divides by the multiplier. For
     * example, 36 toward sector 0 with no wind gives 10 / multiplier.
     */
    public float windCorrectedSpeed(int heading, float speed, float multiplier) {
        int sector = toSector(heading);
        float rotX = sinTable[sector] * speed;
        float rotY = speed * cosTable[sector];
        float wX = rotX + windEast;
        float wY = rotY + windNorth;
        return (float)(0.27778 * (float)Math.sqrt(wX * wX + wY * wY)) / multiplier;
    }

    public float expectedSpeed(int heading) {
        int sector = toSector(heading);
        float airspeed = Settings2.airspeed;
        float rotX = sinTable[sector] * airspeed;
        float rotY = airspeed * cosTable[sector];
        float wX = rotX + windEast;
        float wY = rotY + windNorth;
        return (float)Math.sqrt(wX * wX + wY * wY);
    }

    public float expectedTas(int heading) {
        // Uses trim sink as the divisor, so the result is a polar-based glide ratio toward that
        // heading.
        return windCorrectedSpeed(heading, Settings2.airspeed, Settings2.trimSink);
    }

    public float getVario() {
        // Measured averages are used only in straight flight; in turns, or in an empty sector, the
        // polar value is returned.
        if (mode == 0) {
            int sector = toSector(FlyMeApplication.flightRecorder.getHeading());
            if (!filters[sector].isEmpty()) {
                return filters[sector].average;
            }
        }
        return expectedTas(FlyMeApplication.flightRecorder.getHeading());
    }

    /** Glide ratio over the ground towards a heading: measured in that sector, else from the polar. */
    public float ratioFor(int heading) {
        int sector = toSector(heading);
        if (!filters[sector].isEmpty()) {
            return filters[sector].average;
        }
        return expectedTas(heading);
    }

    public float getSpeedAtHeading(int heading) {
        float speed = straightHistogram.getSmoothedValue(heading);
        // A smoothed value of zero is treated as no data.
        return speed != 0.0F ? speed : expectedSpeed(heading);
    }

    private void computeWind(HeadingHistogram histogram) {
        float windEastSum = 0.0F;
        float windNorthSum = 0.0F;
        int validPairs = 0;

        // Pairs sector i with sector i + 4, the opposite heading, and takes their speed difference
        // along direction i × 45°. For example, north 40 and south 20 give a north component of 20
        // for that pair. Pairs with either bin at zero are skipped, and the rest are averaged.
        for (int i = 0; i < 4; i++) {
            float speedA = histogram.binValues[i];
            float speedB = histogram.binValues[i + 4];
            if (speedA != 0.0F && speedB != 0.0F) {
                float diff = speedA - speedB;
                double angle = i * 0.7853982F;

                float east = (float)Math.sin(angle) * diff;
                float north = (float)Math.cos(angle) * diff;
                windEastSum += east;
                windNorthSum += north;
                validPairs++;
            }
        }

        if (validPairs != 0) {
            windEast = windEastSum / validPairs;
            windNorth = windNorthSum / validPairs;
            // atan2(east, north) measures clockwise from north, and negative results are wrapped,
            // e.g. east -10, north 0 gives -90, which becomes 270.
            double windAngle = Math.atan2(windEast, windNorth);
            int windDeg = (int)Math.toDegrees(windAngle);
            windDirection = windDeg < 0 ? windDeg + 360 : windDeg;

            windSpeed = (float)Math.sqrt(windEast * windEast + windNorth * windNorth);
            // Stays true after the first estimate built from at least one valid pair.
            if (!ready) {
                ready = true;
            }
        }
    }

    protected boolean isCircling() {
        // Requires more than 3 samples in turn mode, so a fresh mode change does not yet count as
        // circling.
        return mode != 0 && modeTicks > 3;
    }

    public int getMode() {
        return mode;
    }

    private void feedFilter(FlightSample sample, int sector) {
        float climbRate = FlyMeApplication.varioFilter.getVario();
        // Only sink feeds the filter, which also avoids dividing by zero. For example, ground
        // speed 36 is 10 m/s, and at -1 m/s that stores 10.
        if (climbRate >= 0.0F) {
            return;
        }
        float vario = -(sample.groundSpeed * 0.27778F) / climbRate;
        filters[sector].add(vario, sample.time);
    }

    public WindEstimator() {
        mode = 0;
        lastEstimateTime = 0L;
        turnCounter = 0;
        straightCounter = 0;
        modeTicks = 0;
        totalTicks = 0;
        straightHistogram = new HeadingHistogram(10);
        circlingHistogram = new HeadingHistogram(10);
        filters = new SampleWindow[8];
        ready = false;

        for (int i = 0; i < 8; i++) {
            float angle = (float)Math.toRadians(i * 45.0F);
            sinTable[i] = (float)Math.sin(angle);
            cosTable[i] = (float)Math.cos(angle);
            // Each of the eight sectors gets its own SampleWindow.
            filters[i] = new SampleWindow(10000);
        }
    }
}
