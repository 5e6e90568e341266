package app.feature;

import geo.GeoPoint2;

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

    public GeoPoint2 getSectorPoint() {
        if (sectorPoint == null)
            sectorPoint = new GeoPoint2(lat, lon);
        return sectorPoint;
    }
}
