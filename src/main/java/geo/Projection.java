package geo;

import types.Coord;

/**
 * A flat km plane around a centre (x east, y north) and the geodesic helpers.
 * Angles are degrees, distances km.
 */
public class Projection {
    private static final float EARTH_RADIUS = 6371.0f;
    /** km per degree of latitude */
    private static final float KM_PER_DEGREE = (float) (Math.PI * EARTH_RADIUS / 180.0);

    private static long versionCounter = 0;

    private final float lat0;
    private final float lon0;
    private final float kx;
    private final long version;

    public Projection(float lat0, float lon0) {
        this.lat0 = lat0;
        this.lon0 = lon0;
        this.kx = KM_PER_DEGREE * cosLatitude(lat0);
        synchronized (Projection.class) {
            version = ++versionCounter;
        }
    }

    /** Differs for each projection, so views can tell when the plane moved. */
    public long getVersion() {
        return version;
    }

    public float lonToX(float lon) {
        return (lon - lon0) * kx;
    }

    public float latToY(float lat) {
        return (lat - lat0) * KM_PER_DEGREE;
    }

    public float xToLon(float x) {
        return lon0 + x / kx;
    }

    public float yToLat(float y) {
        return lat0 + y / KM_PER_DEGREE;
    }

    /** Distance in km from the centre on the plane. */
    public float distanceTo(float lat, float lon) {
        return (float) Math.hypot(lonToX(lon), latToY(lat));
    }

    /** A box of half-side radiusKm around (lat, lon). */
    public void bounds(float lat, float lon, float radiusKm, BoundingBox out) {
        float dLat = radiusKm / KM_PER_DEGREE;
        float dLon = radiusKm / kx;
        out.minLat = lat - dLat;
        out.maxLat = lat + dLat;
        out.minLon = lon - dLon;
        out.maxLon = lon + dLon;
    }

    public void project(float lat, float lon, Coord out) {
        out.x = lonToX(lon);
        out.y = latToY(lat);
    }

    public void pointToPlane(GeoPoint2 p, Coord out) {
        project(p.lat, p.lon, out);
    }

    public void toGeoPoint(Coord c, GeoPoint2 out) {
        out.lat = yToLat(c.y);
        out.lon = xToLon(c.x);
    }

    /** Great-circle (haversine) distance in km. */
    public static float distance(float lat1, float lon1, float lat2, float lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a))));
    }

    public static double cosDegrees(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    public static float cosLatitude(float lat) {
        return (float) Math.cos(Math.toRadians(lat));
    }

    /** 1/cos(lat): degrees of longitude per degree of latitude for the same ground distance. */
    public static float latitudeScale(float lat) {
        return (float) (1.0 / Math.cos(Math.toRadians(lat)));
    }
}
