package geo;

/** A latitude/longitude rectangle in degrees; an empty one contains nothing. */
public class Rect2 {
    public float minLat;
    public float minLon;
    public float maxLat;
    public float maxLon;

    public Rect2() {
        clear();
    }

    public Rect2(float lat1, float lon1, float lat2, float lon2) {
        set(lat1, lon1, lat2, lon2);
    }

    /** Takes the corners in either order. */
    public void set(float lat1, float lon1, float lat2, float lon2) {
        minLat = Math.min(lat1, lat2);
        maxLat = Math.max(lat1, lat2);
        minLon = Math.min(lon1, lon2);
        maxLon = Math.max(lon1, lon2);
    }

    public void set(Rect2 r) {
        minLat = r.minLat;
        minLon = r.minLon;
        maxLat = r.maxLat;
        maxLon = r.maxLon;
    }

    public void clear() {
        minLat = Float.MAX_VALUE;
        minLon = Float.MAX_VALUE;
        maxLat = -Float.MAX_VALUE;
        maxLon = -Float.MAX_VALUE;
    }

    public boolean contains(float lat, float lon) {
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }

    public void extend(float lat, float lon) {
        if (lat < minLat) minLat = lat;
        if (lat > maxLat) maxLat = lat;
        if (lon < minLon) minLon = lon;
        if (lon > maxLon) maxLon = lon;
    }

    public boolean intersects(Rect2 o) {
        return minLat <= o.maxLat && o.minLat <= maxLat
                && minLon <= o.maxLon && o.minLon <= maxLon;
    }

    /** This becomes src widened by dLat and dLon on each side (negative values shrink). */
    public void inflate(Rect2 src, float dLat, float dLon) {
        minLat = src.minLat - dLat;
        maxLat = src.maxLat + dLat;
        minLon = src.minLon - dLon;
        maxLon = src.maxLon + dLon;
    }

    public float latSpan() {
        return maxLat - minLat;
    }

    public float lonSpan() {
        return maxLon - minLon;
    }

    public float centerLat() {
        return (minLat + maxLat) / 2;
    }

    public float centerLon() {
        return (minLon + maxLon) / 2;
    }
}
