package geo;

/** A barometric altitude sample (metres) with its time (ms) and, when the device gives one, its vario (m/s). */
public class AltitudeSample {
    public float altitude;
    public float pressure;
    public long time;
    public boolean hasBaseAltitude;
    public float baseAltitude;

    public AltitudeSample() {
    }

    /** A sample taken now; the device's own clock is not passed on. */
    public AltitudeSample(float altitude, float pressure) {
        this.altitude = altitude;
        this.pressure = pressure;
        this.time = System.currentTimeMillis();
    }

    public void set(AltitudeSample s) {
        altitude = s.altitude;
        pressure = s.pressure;
        time = s.time;
        hasBaseAltitude = s.hasBaseAltitude;
        baseAltitude = s.baseAltitude;
    }

    public void clear() {
        altitude = 0;
        pressure = 0;
        time = 0;
        hasBaseAltitude = false;
        baseAltitude = 0;
    }
}
