/*
 * Produces climb-rate values from two sources: altitude samples and position fixes.
 * onAltitudeSample takes each sample's own vario or derives one through the smoother, optionally
 * passes it through Kalman and correction filters, and marks the fused value ready. onFix derives
 * a raw and a smoothed climb rate from fix altitudes, and clears readiness when no altitude sample
 * has arrived for 5000 ms. getVario returns the fused value while ready and otherwise the
 * fix-based one. Filter choices are read from Settings2 in createFilters, so reset or
 * createFilters must run again after those settings change.
 */
package com.rentatec;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import geo.AltitudeSample;
import geo.GeoPoint;
import filters.CorrectionFilter;
import filters.KalmanFilter;
import filters.SmoothingFilter;

public class VarioFilter {
    /**
     * Static, so it is shared by every instance and replaced whenever any instance calls
     * createFilters.
     */
    private static SmoothingFilter climbFilter;
    private GeoPoint lastFix;
    private AltitudeSample lastAltitude;
    private KalmanFilter kalmanFilter;
    private CorrectionFilter correction;
    private SmoothingFilter smoother;
    public float altitude;
    public float smoothedGpsAltitude;
    public float rawClimbRate;
    public float baroVario;
    public float fusedVario;
    public float lastVario;
    private final boolean enabled;
    private boolean hasFix;

    public VarioFilter() {
        enabled = false;
        hasFix = false;
        reset();
    }

    public void onAltitudeSample(AltitudeSample sample) {
        long time = sample.time;
        if (time - lastAltitude.time > 0L) {
            if (sample.hasVario) {
                baroVario = sample.vario;
                altitude = sample.altitude;
            }
            else {
                altitude = smoother.update(sample.altitude, time);
                // Without a vario in the sample, the rate comes from the smoother's tracking of
                // altitude over time.
                baroVario = smoother.rate;
            }

            fusedVario = baroVario;

            if (kalmanFilter != null) {
                // Receives the sample's time as well as the value.
                fusedVario = kalmanFilter.update(fusedVario, sample.time);
            }

            if (correction != null) {
                fusedVario = correction.filter(fusedVario, altitude);
            }
            else if (Math.abs(fusedVario) < 0.1F) {
                fusedVario = 0.0001F;
            }

            if (!hasFix) {
                hasFix = true;
            }
        }
        lastAltitude.set(sample);
    }

    public void onFix(GeoPoint fix) {
        long now = fix.time;
        // After 5000 ms without altitude samples, getVario switches to the fix-based rate until a
        // new sample arrives.
        if (now - lastAltitude.time >= 5000L && hasFix) {
            hasFix = false;
            lastAltitude.clear();
        }
        now = fix.time;
        GeoPoint lastPoint = lastFix;
        long dt = now - lastPoint.time;
        if (dt > 0L) {
            int alt = fix.altitude;
            // Converts to units per second because dt is in ms, e.g. a rise of 10 over 2000 ms
            // gives 5.0.
            rawClimbRate = (alt - lastPoint.altitude) * 1000.0F / dt;
            smoothedGpsAltitude = climbFilter.update(alt, now);
            lastVario = climbFilter.rate;
        }

        lastFix.set(fix);
    }

    public float getVario() {
        // The fused value is used while altitude samples are flowing, and the fix-based rate
        // otherwise.
        return hasFix ? fusedVario : lastVario;
    }

    /** Name of the phone's pressure sensor, or "none". */
    public String getSensorModel() {
        SensorManager sm = (SensorManager) FlyMeApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        // Returns "none" when either the sensor service or a pressure sensor is unavailable.
        Sensor sensor = sm != null ? sm.getDefaultSensor(Sensor.TYPE_PRESSURE) : null;
        return sensor != null ? sensor.getName() : "none";
    }

    public boolean isVarioReady() {
        return hasFix;
    }

    public void reset() {
        lastFix = new GeoPoint();
        lastAltitude = new AltitudeSample();
        createFilters();
        rawClimbRate = 0.0F;
        baroVario = 0.0F;
        fusedVario = 0.0F;
        lastVario = 0.0F;
        smoothedGpsAltitude = 0.0F;
        altitude = 0.0F;
    }

    public void createFilters() {
        kalmanFilter = null;
        // Clearing first means a disabled option leaves its filter null, which onAltitudeSample
        // then skips.
        smoother = null;
        correction = null;

        if (Settings2.varioKalman) {
            kalmanFilter = new KalmanFilter(1.0F, 5.0F);
        }

        // The stabiliser uses a slower smoother plus a correction filter; without it, a lighter
        // smoother runs alone.
        if (Settings2.varioStabilizer) {
            smoother = new SmoothingFilter(1000, 0.1F);
            correction = new CorrectionFilter(Settings2.varioVeryStable);
        }
        else {
            smoother =  new SmoothingFilter(500, 0.05F);
        }

        climbFilter = new SmoothingFilter(1000, 0.1F);
    }

}
