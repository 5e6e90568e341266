package geo;

import types.Coord;

/** Geometry on the flat km plane. */
public class GeoMath {

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float distance(Coord a, Coord b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    public static Coord midpoint(Coord a, Coord b) {
        return new Coord((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    public static void midpoint(Coord a, Coord b, Coord out) {
        out.x = (a.x + b.x) / 2;
        out.y = (a.y + b.y) / 2;
    }

    /**
     * The two points at distance r from (cx, cy) on the line through that centre across the
     * direction (x1, y1) to (x2, y2): the ends of a goal line. Null when the direction has no length.
     */
    public static Coord[] lineCircleIntersections(float x1, float y1, float x2, float y2,
                                                  float cx, float cy, float r, boolean flag) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.hypot(dx, dy);
        if (len == 0)
            return null;
        float nx = -dy / len * r;
        float ny = dx / len * r;
        return new Coord[]{new Coord(cx + nx, cy + ny), new Coord(cx - nx, cy - ny)};
    }

    /**
     * Where the shortest path a, circle (c, r), b touches the circle; when the segment a-b already
     * passes within r of c, the point of the segment nearest c. False when no direction is defined.
     */
    public static boolean tangentPoint(Coord a, Coord b, Coord c, float r, Coord out, boolean flag) {
        float abx = b.x - a.x;
        float aby = b.y - a.y;
        float len2 = abx * abx + aby * aby;
        if (len2 > 0) {
            float t = ((c.x - a.x) * abx + (c.y - a.y) * aby) / len2;
            if (t > 0 && t < 1) {
                float px = a.x + t * abx;
                float py = a.y + t * aby;
                if (Math.hypot(px - c.x, py - c.y) <= r) {
                    out.x = px;
                    out.y = py;
                    return true;
                }
            }
        }
        float sx = 0;
        float sy = 0;
        float la = (float) Math.hypot(a.x - c.x, a.y - c.y);
        if (la > 0) {
            sx += (a.x - c.x) / la;
            sy += (a.y - c.y) / la;
        }
        float lb = (float) Math.hypot(b.x - c.x, b.y - c.y);
        if (lb > 0) {
            sx += (b.x - c.x) / lb;
            sy += (b.y - c.y) / lb;
        }
        float ls = (float) Math.hypot(sx, sy);
        if (ls < 1e-6f)
            return false;
        out.x = c.x + r * sx / ls;
        out.y = c.y + r * sy / ls;
        return true;
    }

    /** Replaces p by its projection on the line through s and e. */
    public static void projectOnLine(Coord s, Coord e, Coord p) {
        float dx = e.x - s.x;
        float dy = e.y - s.y;
        float len2 = dx * dx + dy * dy;
        if (len2 == 0) {
            p.set(s);
            return;
        }
        float t = ((p.x - s.x) * dx + (p.y - s.y) * dy) / len2;
        p.x = s.x + t * dx;
        p.y = s.y + t * dy;
    }

    /** Whether p, a point on the line s-e, lies within the segment. */
    public static boolean isBetween(Coord p, Coord s, Coord e) {
        float dot = (p.x - s.x) * (e.x - s.x) + (p.y - s.y) * (e.y - s.y);
        float len2 = (e.x - s.x) * (e.x - s.x) + (e.y - s.y) * (e.y - s.y);
        return dot >= 0 && dot <= len2;
    }

    /** Moves p 1 km sideways, across the direction a to b. */
    public static void perpendicularPoint(Coord a, Coord b, Coord p) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float len = (float) Math.hypot(dx, dy);
        if (len == 0)
            return;
        p.x += -dy / len;
        p.y += dx / len;
    }

    /** out[0], out[1] = o moved d on either side across the direction a to b. */
    public static void circlePoints(Coord a, Coord b, Coord o, float d, Coord[] out, boolean flag) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float len = (float) Math.hypot(dx, dy);
        if (len == 0)
            return;
        float nx = -dy / len * d;
        float ny = dx / len * d;
        out[0].x = o.x + nx;
        out[0].y = o.y + ny;
        out[1].x = o.x - nx;
        out[1].y = o.y - ny;
    }

    /** The two crossing points of two circles; out is left alone when they do not cross. */
    public static void intersectCircles(Coord c1, float r1, Coord c2, float r2, Coord[] out) {
        float dx = c2.x - c1.x;
        float dy = c2.y - c1.y;
        float d = (float) Math.hypot(dx, dy);
        if (d == 0 || d > r1 + r2 || d < Math.abs(r1 - r2))
            return;
        float a = (r1 * r1 - r2 * r2 + d * d) / (2 * d);
        float h = (float) Math.sqrt(Math.max(0, r1 * r1 - a * a));
        float mx = c1.x + a * dx / d;
        float my = c1.y + a * dy / d;
        out[0].x = mx - h * dy / d;
        out[0].y = my + h * dx / d;
        out[1].x = mx + h * dy / d;
        out[1].y = my - h * dx / d;
    }

    /** out = p mirrored across the line through a and b. */
    public static void reflect(Coord p, Coord a, Coord b, Coord out) {
        Coord foot = new Coord(p);
        projectOnLine(a, b, foot);
        out.x = 2 * foot.x - p.x;
        out.y = 2 * foot.y - p.y;
    }

    /** Squared distance from (px, py) to the segment (x1, y1)-(x2, y2). */
    public static double squaredDistanceToSegment(int x1, int y1, int x2, int y2, double px, double py) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / len2;
        if (t < 0) t = 0;
        else if (t > 1) t = 1;
        double ex = x1 + t * dx - px;
        double ey = y1 + t * dy - py;
        return ex * ex + ey * ey;
    }
}
