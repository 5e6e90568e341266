package geo;

/** A barometric altitude sample (metres) with its time (ms) and, when the device gives one, its vario (m/s). */
public class AltitudeSample {
    public float altitude;
    public float pressure;
    public long time;
    public boolean hasVario;
    public float vario;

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
        hasVario = s.hasVario;
        vario = s.vario;
    }

    public void clear() {
        altitude = 0;
        pressure = 0;
        time = 0;
        hasVario = false;
        vario = 0;
    }
}
