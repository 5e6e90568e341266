package geo;

/** A thermal hotspot position (longitude, latitude in degrees). */
public class Point2D {
    public float lon;
    public float lat;

    public Point2D(float lon, float lat) {
        this.lon = lon;
        this.lat = lat;
    }
}
