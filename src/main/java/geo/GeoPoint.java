package geo;

/** A position fix: latitude/longitude in degrees, altitude in metres, time in ms since epoch. */
public class GeoPoint extends GeoPoint2 {
    public int altitude;
    public long time;

    public GeoPoint() {
    }

    public GeoPoint(float lat, float lon) {
        super(lat, lon);
    }

    /** Copies position, altitude and time from src. */
    public void set(GeoPoint src) {
        lat = src.lat;
        lon = src.lon;
        altitude = src.altitude;
        time = src.time;
    }
}
