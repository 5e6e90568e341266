package geo;

/** A bare position: latitude and longitude in degrees. */
public class GeoPoint2 {
    public float lat;
    public float lon;

    public GeoPoint2() {
    }

    public GeoPoint2(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public void set(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
