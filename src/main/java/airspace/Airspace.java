/*
 * Models one airspace as vertical limits plus a polygon, stored as flat x,y integer pairs in
 * projection units times 1000 relative to an origin latitude and longitude. Each geometry method
 * goes through a Projection built lazily from that origin. containsPoint checks the bounding
 * rectangle, then ray-casts in the scaled integer space, and distanceTo measures the nearest edge.
 * verticalDistance resolves AGL limits against a given ground elevation.
 */
package airspace;

import geo.GeoMath;
import geo.GeoPoint;
import geo.Projection;
import geo.Rect2;

public class Airspace {
	public String name;
	public int ceiling;
	public int floor;
	public boolean floorAgl;
	public boolean ceilingAgl;

	public float originLat;
	public float originLon;

	/**
	 * Built on the first getProjection call from originLat/originLon and never rebuilt, so the
	 * origin must be set before any geometry method runs.
	 */
	private Projection projection = null;

	/**
	 * Layout is x0,y0,x1,y1,…; a null array counts as zero points in getPointCount.
	 */
	public int[] polygon;
	public Rect2 bounds;

	public String airspaceClass;
	public String remark;

	public Airspace() {
		name = null;
		airspaceClass = null;
        remark = null;
		bounds = new Rect2();
	}

	public Projection getProjection() {
		if (projection == null) {
            projection = new Projection(originLat, originLon);
		}
		return projection;
	}

	public GeoPoint getPoint(int i) {
		Projection proj = getProjection();
		float x = proj.xToLon(polygon[i * 2] * 0.001F);
		float y = proj.yToLat(polygon[i * 2 + 1] * 0.001F);
		return new GeoPoint(y, x);
	}

	public boolean containsPoint(float lat, float lon) {
		if (!bounds.contains(lat, lon)) {
			return false;
		}

		Projection proj = getProjection();
		float x = proj.lonToX(lon) * 1000.0F;
		float y = proj.latToY(lat) * 1000.0F;
		// Rounded so the test point sits in the same integer space as the polygon.
		return isInsidePolygon(Math.round(x), Math.round(y));
	}

	// Ray casting algorithm
	public boolean isInsidePolygon(int px, int py) {
		boolean result = false;

		int points = getPointCount();
		// i trails p by one vertex, so each pass tests the edge from the previous vertex to the
		// current one, and the first pass wraps from the last vertex to the first.
		for (int i = points - 1, p = 0; p < points; i = p++) {
			float yPrev = polygon[i * 2 + 1];
			float yCur = polygon[p * 2 + 1];
			float xPrev = polygon[i * 2];
			float xCur = polygon[p * 2];
			float testY = py;
			// An edge counts only if it straddles the horizontal line through the point and its
			// interpolated crossing lies to the right; an odd number of crossings means inside.
			if ((yCur > testY) != (yPrev > testY)
					&& px < (xPrev - xCur) * (testY - yCur) / (yPrev - yCur) + xCur) {
				result = !result;
			}
		}

		return result;
	}

	public int getFloor() {
		return floor;
	}

	public int getPointCount() {
		return polygon != null ? polygon.length / 2 : 0;
	}

	public float distanceTo(float lat, float lon) {
		Projection proj = getProjection();
		double x = proj.lonToX(lon);
		double y = proj.latToY(lat);

		x = x * 1000.0;
		y = y * 1000.0;

		double minSquaredDistance = Double.MAX_VALUE;
		// Only consecutive vertex pairs are measured, with no wrap-around edge; AirspaceParser
		// polygons start and end at (0,0), which closes the ring.
		for (int j = 0; j < polygon.length - 2; j += 2 ) {
			double sqdst = GeoMath.squaredDistanceToSegment(polygon[j], polygon[j + 1],
					polygon[j + 2], polygon[j + 3], x, y);
			if (sqdst < minSquaredDistance) {
				minSquaredDistance = sqdst;
			}
		}

		return (float) (Math.sqrt(minSquaredDistance) * 0.001);
    }

    /**
     * Result is positive below the floor, negative above the ceiling, and 0 between them; for
     * example, a 1000 AGL floor over 300 ground gives 1300, so altitude 1000 returns 300.
     */
    public int verticalDistance(int altitude, int groundElevation) {
        int floor = floorAgl ? (this.floor + groundElevation) : this.floor;
        int ceiling = ceilingAgl ? (this.ceiling + groundElevation) : this.ceiling;
        if (altitude < floor) {
            return floor - altitude;
        } else if (altitude > ceiling) {
            return ceiling - altitude;
        }
        return 0;
    }
}
