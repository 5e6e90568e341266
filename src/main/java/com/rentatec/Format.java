/*
 * Converts metric values to the chosen display units and formats them as text. loadUnits reads
 * four stored unit indexes through Settings, clamps each to its table, and copies the matching
 * factor and label into static fields. Every format method multiplies by those factors, so
 * loadUnits must run before any formatting or label lookup; before that the factors are 0 and the
 * labels are null. Some methods show one decimal place below a magnitude of 10 and whole numbers
 * above it, while others always truncate, always round, or always show one decimal.
 */
package com.rentatec;

import java.text.DecimalFormat;

public class Format {
    /**
     * Each index picks the same position in a factor array and its parallel unit array.
     */
    private static int altitudeIndex;
    private static int distanceIndex;
    private static int speedIndex;
    private static int varioIndex;
    private static float altitudeFactor;
    public static String altitudeUnit;
    private static float distanceFactor;
    public static String distanceUnit;
    private static float speedFactor;
    public static String speedUnit;
    private static float varioFactor;
    public static String varioUnit;


    /**
     * Position i of each factor array converts to unit i of the matching unit array, e.g. metres ×
     * 3.28084 gives feet.
     */
    private static final float[] altitudeFactors = {1.0f, 3.28084f};
    private static final String[] altitudeUnits = {"m", "ft"};

    private static final float[] distanceFactors = {1.0f, 0.6213712f, 0.539957f};
    private static final String[] distanceUnits = {"km", "mi", "nmi"};

    private static final float[] speedFactors = {1.0f, 0.6213712f, 0.5396118f};
    private static final String[] speedUnits = {"km/h", "mph", "knots"};

    /**
     * Factors from m/s: ×196.85 gives feet per minute and ×1.944 gives knots.
     */
    private static final float[] varioFactors = {1.0f, 196.85039f, 1.9438444f};
    private static final String[] varioUnits = {"m/s", "fpm", "knots"};

    /**
     * Always shows exactly one decimal, e.g. 3.14159 gives "3.1"; the decimal separator follows
     * the default locale.
     */
    private static final DecimalFormat oneDecimal = new DecimalFormat("0.0");

    public static String getAltitudeUnit() {
        return altitudeUnit;
    }

    /**
     * Returns the same label as getSpeedUnit.
     */
    public static String getSpeedLabel() {
        return speedUnit;
    }

    public static String getDistanceUnit() {
        return distanceUnit;
    }

    public static String getSpeedUnit() {
        return speedUnit;
    }

    public static String getVarioUnit() {
        return varioUnit;
    }

    public static String formatAltitude(int altitude) {
        // The cast truncates toward zero, e.g. 1000 m in feet is 3280.84, shown as "3280".
        return String.valueOf((int) (altitude * altitudeFactor));
    }

    public static String formatValue(float num) {
        // Both bounds are exclusive: 9.4 gives "9.4", 12.6 gives "13", and 9.96 gives "10.0".
        if (num < 10 && num > -10) {
            return oneDecimal.format(num);
        }
        return String.valueOf(Math.round(num));
    }

    public static String formatDistance(float distance) {
        return oneDecimal.format(distanceFactor * distance);
    }

    public static String formatDistanceRounded(float value) {
        // The range test uses the converted value, not the raw one.
        if (distanceFactor * value < 10 && distanceFactor * value > -10) {
            return oneDecimal.format(distanceFactor * value);
        }
        return String.valueOf(Math.round(distanceFactor * value));
    }

    public static String formatVario(float rate) {
        if (varioIndex == 1) {
            // Round vario output to multiples of 5 for fpm
            return String.valueOf((int) (varioFactor * rate / 5.0f) * 5);
        }
        float adjusted = varioFactor * rate;
        if (adjusted < 10 && adjusted > -10) {
            return oneDecimal.format(adjusted);
        }
        return String.valueOf(Math.round(adjusted));
    }

    public static float getBaseScale() {
        return 1.0f;
    }

    // A stored index with no unit falls back to the first unit, as Settings.getInt does with
    // text that is not a number.
    private static int unitIndex(String key, int count) {
        int index = Settings.getInt(key);
        // For example, a stored 5 for altitude, which has only 2 units, selects metres.
        return index >= 0 && index < count ? index : 0;
    }

    public static void loadUnits() {
        altitudeIndex = unitIndex("unit_altitude", altitudeUnits.length);
        distanceIndex = unitIndex("unit_distance", distanceUnits.length);
        speedIndex = unitIndex("unit_speed", speedUnits.length);
        varioIndex = unitIndex("unit_vario", varioUnits.length);

        altitudeUnit = altitudeUnits[altitudeIndex];
        distanceUnit = distanceUnits[distanceIndex];
        speedUnit = speedUnits[speedIndex];
        varioUnit = varioUnits[varioIndex];

        altitudeFactor = altitudeFactors[altitudeIndex];
        distanceFactor = distanceFactors[distanceIndex];
        speedFactor = speedFactors[speedIndex];

        varioFactor = varioFactors[varioIndex];
    }

    public static String formatSpeed(float speed) {
        // Always rounds to a whole number, e.g. 100 km/h in mph is 62.137, shown as "62".
        return String.valueOf(Math.round(speedFactor * speed));
    }

    public static String formatSpeedValue(float value) {
        return formatSpeed(value);
    }
}
