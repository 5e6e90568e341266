package app.feature;

import geo.GeoPoint2;

import types.PoiPoint;

/** A task turn point: position in degrees, cylinder radius in km, distances in km. */
public class RoutePoint {
    public float lat;
    public float lon;
    public float radius;
    public int altitude;
    public String name;
    public boolean isStart;
    public boolean isGoal;
    public boolean reached;
    /** The optimised point of the route on this turn point's cylinder or line. */
    public GeoPoint2 sectorPoint;
    public float legDistance;
    public float directDistance;
    public float totalDistance;
    /** Route distance left after this turn point. */
    public float remainingDistance;

    /** A turn point of 400 m radius on the waypoint. */
    public static RoutePoint at(PoiPoint wp) {
        RoutePoint p = new RoutePoint();
        p.name = wp.name;
        p.lat = wp.lat;
        p.lon = wp.lon;
        p.altitude = wp.altitude;
        p.radius = 0.4f;
        return p;
    }

    public GeoPoint2 getSectorPoint() {
        if (sectorPoint == null)
            sectorPoint = new GeoPoint2(lat, lon);
        return sectorPoint;
    }
}
