package geo;

import com.rentatec.Settings2;

import types.PoiPoint;

/** Navigation to one target (a waypoint goal, a task point or a buddy). Degrees, metres, km. */
public class FlightStatus {
    /** A target is set. */
    public boolean active;
    /** update() has computed the values for the current target. */
    public boolean valid;
    public float lat;
    public float lon;
    public int altitude;
    public String name;
    public int radius;
    /** The pilot id of a buddy target, 0 otherwise. */
    public int targetId;
    public boolean targetMissing;
    public float distanceKm;
    /** Bearing from the own position to the target, degrees clockwise from north. */
    public float bearing;
    /** The distance to the target is shrinking. */
    public boolean ahead;

    private int ownAltitude;
    private long ownTime;
    private int climb;

    public void set(float lat, float lon, int altitude, String name, int radius) {
        this.lat = lat;
        this.lon = lon;
        this.altitude = altitude;
        this.name = name;
        this.radius = radius;
        active = true;
        valid = false;
        targetMissing = false;
    }

    public void moveTarget(float lat, float lon, int altitude) {
        this.lat = lat;
        this.lon = lon;
        this.altitude = altitude;
    }

    public void setTarget(PoiPoint p) {
        lat = p.lat;
        lon = p.lon;
        altitude = p.altitude;
        name = p.name;
        targetMissing = false;
    }

    public void setGoal(PoiPoint p, int radius) {
        set(p.lat, p.lon, p.altitude, p.name, radius);
        targetId = 0;
    }

    public void setGoal(PoiPoint p, String name) {
        set(p.lat, p.lon, p.altitude, name, 0);
        targetId = p.id;
    }

    /** Recomputes distance, bearing and climb from the own position. */
    public void update(float lat, float lon, int altitude) {
        float dist = Projection.distance(lat, lon, this.lat, this.lon);
        ahead = !valid || dist <= distanceKm;
        distanceKm = dist;

        double p1 = Math.toRadians(lat);
        double p2 = Math.toRadians(this.lat);
        double dl = Math.toRadians(this.lon - lon);
        double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        bearing = (float) ((b + 360) % 360);

        long now = System.currentTimeMillis();
        if (valid && now > ownTime)
            climb = Math.round((altitude - ownAltitude) * 1000f / (now - ownTime));
        ownAltitude = altitude;
        ownTime = now;
        valid = true;
    }

    /** Glide ratio needed to reach the target, 0 when it is not below. */
    public float glideRatio() {
        int diff = ownAltitude - altitude;
        if (diff <= 0)
            return 0;
        return distanceKm * 1000 / diff;
    }

    /** Own climb in m/s between the last two updates. */
    public int climbRate() {
        return climb;
    }

    /** Height over the target on arrival at the configured glide ratio, metres. */
    public int getAltOverGoal() {
        return ownAltitude - altitude - Math.round(distanceKm * 1000 / Settings2.glideRatio);
    }

    public String serialize() {
        return lat + "|" + lon + "|" + altitude + "|" + radius + "|" + name;
    }

    /** Reads the text of serialize(); false (nothing changed) when it does not fit. */
    public boolean parse(String s) {
        if (s == null || s.isEmpty())
            return false;
        String[] parts = s.split("\\|", 5);
        if (parts.length < 5)
            return false;
        try {
            float la = Float.parseFloat(parts[0]);
            float lo = Float.parseFloat(parts[1]);
            int alt = Integer.parseInt(parts[2]);
            int rad = Integer.parseInt(parts[3]);
            set(la, lo, alt, parts[4], rad);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
