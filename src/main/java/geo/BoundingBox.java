package geo;

/** A box that grows with the points added (latitude/longitude, or plane km). */
public class BoundingBox {
    public float minLat;
    public float minLon;
    public float maxLat;
    public float maxLon;

    public BoundingBox() {
        clear();
    }

    public void clear() {
        minLat = Float.MAX_VALUE;
        minLon = Float.MAX_VALUE;
        maxLat = -Float.MAX_VALUE;
        maxLon = -Float.MAX_VALUE;
    }

    public void extend(float lat, float lon) {
        if (lat < minLat) minLat = lat;
        if (lat > maxLat) maxLat = lat;
        if (lon < minLon) minLon = lon;
        if (lon > maxLon) maxLon = lon;
    }

    public boolean contains(float lat, float lon) {
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }

    /** Longitude span. */
    public float width() {
        return maxLon - minLon;
    }

    /** Latitude span. */
    public float height() {
        return maxLat - minLat;
    }

    public boolean matches(BoundingBox o) {
        return minLat == o.minLat && minLon == o.minLon && maxLat == o.maxLat && maxLon == o.maxLon;
    }

    public void copyFrom(BoundingBox o) {
        minLat = o.minLat;
        minLon = o.minLon;
        maxLat = o.maxLat;
        maxLon = o.maxLon;
    }
}
