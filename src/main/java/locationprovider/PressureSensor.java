/*
 * Turns each pressure reading in hPa into an AltitudeSample. The sample holds the
 * standard-atmosphere altitude relative to 1013.25 hPa, the raw pressure, the wall-clock time and
 * no vario. start registers at game rate only when a sensor exists and none is running; running
 * records whether registration succeeded, and stop clears it.
 */
package locationprovider;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import geo.AltitudeSample;
import geo.ResultCallback;

/** The phone's pressure sensor: each reading goes to the listener as an AltitudeSample (ISA altitude). */
public class PressureSensor implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final ResultCallback listener;
    private boolean running;

    public static boolean isAvailable(Activity activity) {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    public PressureSensor(Context context, ResultCallback listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    /** Call on the main thread: readings then arrive on it. */
    public void start() {
        if (sensor != null && !running) {
            // If registerListener returns false, running stays false, so a later start tries
            // again.
            running = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        // running is cleared even when start never registered anything.
        sensorManager.unregisterListener(this);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float hPa = event.values[0];
        AltitudeSample sample = new AltitudeSample();
        // At 1013.25 hPa this gives 0 m. Lower pressure gives a higher altitude, about 8 m per hPa
        // near sea level.
        sample.altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, hPa);
        sample.pressure = hPa;
        // Uses wall-clock milliseconds rather than event.timestamp, which counts nanoseconds on
        // another clock base.
        sample.time = System.currentTimeMillis();
        sample.hasVario = false;
        listener.onResult(sample);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
