package geo;

/** A box that grows with the points added (latitude/longitude, or plane km). */
public class BoundingBox extends Rect2 {
    /** Longitude span. */
    public float width() {
        return lonSpan();
    }

    /** Latitude span. */
    public float height() {
        return latSpan();
    }

    public boolean matches(BoundingBox o) {
        return minLat == o.minLat && minLon == o.minLon && maxLat == o.maxLat && maxLon == o.maxLon;
    }

    public void copyFrom(BoundingBox o) {
        set(o);
    }
}
