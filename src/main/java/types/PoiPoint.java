package types;

/** A named point: a waypoint, or (as OtherAircraft) another pilot. Degrees, metres. */
public class PoiPoint {
    public float lat;
    public float lon;
    public int altitude;
    public String name;
    public char type;
    /** The pilot id for live-tracked pilots, 0 for waypoints. */
    public int id;
}
