package com.rentatec;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import activities.MainActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: starts the app as Android does and feeds the phone's GPS and barometer. */
public class FlightRun {
    public final MainActivity activity;
    private final SensorManager sensors;
    private final Sensor baro;
    public long time = 1780308000000L; // 2026-06-01 10:00:00 UTC
    public double lat = 46.0, lon = 14.0, alt = 1000;

    public FlightRun() {
        AppTestSupport.grantLocation();
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(baro);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the given seconds pass on the phone's clock, running what the app posted. */
    public static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** One GPS fix a second later, moved by north/east metres and climb metres. */
    public void fix(double north, double east, double climb) {
        time += 1000;
        lat += north / 111195.0;
        lon += east / (111195.0 * Math.cos(Math.toRadians(lat)));
        alt += climb;
        AppTestSupport.simulateFix(lat, lon, alt, time);
        idle(1);
    }

    /** Seconds of flight at speed m/s on a track (deg), turning turnRate deg/s, with wind east m/s. */
    public void fly(int seconds, double speed, double track, double turnRate, double climb, double windEast) {
        for (int i = 0; i < seconds; i++) {
            track += turnRate;
            double r = Math.toRadians(track);
            fix(speed * Math.cos(r), speed * Math.sin(r) + windEast, climb);
        }
    }

    /** 20 s standing at launch, then a 60 s glide north at 36 km/h sinking 1 m/s. */
    public void launch() {
        fly(20, 0, 0, 0, 0, 0);
        fly(60, 10, 0, 0, -1, 0);
    }

    /** Right-hand circles of 24 s at 36 km/h climbing 2 m/s, drifting in a 3 m/s wind to the east. */
    public void circle(int circles) {
        fly(24 * circles, 10, 0, 15, 2, 3);
    }

    /** One reading of the phone's pressure sensor (hPa), then dt seconds pass (really: the app stamps readings with the wall clock). */
    public void pressure(float hPa, double dt) throws InterruptedException {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(baro).setValues(new float[]{hPa}).setTimestamp(System.nanoTime()).build());
        Thread.sleep((long) (dt * 1000));
        idle(dt);
    }
}
