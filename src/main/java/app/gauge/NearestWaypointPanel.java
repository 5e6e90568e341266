/*
 * Arc gauge showing the distance to the closest pending waypoint, with a needle pointing toward it
 * relative to the current heading. The nearest point is searched again only every 100 draws, or
 * whenever no target is held. Between searches the same target is kept, while its distance and
 * bearing are recomputed every frame from the current fix.
 */
package app.gauge;

import android.graphics.Canvas;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import com.rentatec.Format;

import geo.GeoPoint;
import geo.Point2D;
import geo.Projection;

import java.util.ArrayList;

import views.LivePanel;

class NearestWaypointPanel extends ArcGauge {
	float distanceToTarget;
	int bearingToTarget;

	Point2D target = null;
	int refreshCountdown = 0;

    public NearestWaypointPanel(LivePanel panel, String name, String label) {
        super(panel, name, label, Format.getDistanceUnit());
		sampleText = "444";
	}

	private void updateNearest() {
		GeoPoint p = FlyMeApplication.currentFix;
		Point2D nearest = null;
		// min starts at 99999, so only points closer than that can win. A null or empty list, or
		// all points farther away, leaves target null.
		float distance, min = 99999;
		ArrayList list = FlyMeApplication.pendingItems;
        if (list != null)
            for (Point2D wp : (ArrayList<Point2D>) list) {
                distance = Projection.distance(p.lat, p.lon, wp.lat, wp.lon);
                if (distance < min) {
                    min = distance;
                    nearest = wp;
                }
            }
		target = nearest;
	}

	@Override
	protected void drawValue(Canvas canvas, String value) {
		// The countdown is decremented before the test, so 0 becomes -1 and triggers a search,
		// which resets it to 100.
		if (--refreshCountdown < 0 || target == null) {
			refreshCountdown = 100;
			updateNearest();			
		}
		if (target == null)
			return;
        GeoPoint p = FlyMeApplication.currentFix;
		distanceToTarget = Projection.distance(p.lat, p.lon, target.lat, target.lon);
		int bearing = FlyMeApplication.flightRecorder.bearingDegrees(p.lat, p.lon, target.lat, target.lon);
		// Negative bearings are shifted into the 0–359 range: -30 becomes 330.
		bearingToTarget = bearing < 0 ? bearing + 360 : bearing;

        value = Format.formatDistanceRounded(distanceToTarget);

		super.drawValue(canvas, value);

		color = Settings2.colorDarkBlue;
		// The needle angle is relative to the heading: a bearing of 90 while heading 30 draws the
		// needle at 60.
		drawNeedle(canvas, bearingToTarget - FlyMeApplication.flightRecorder.getHeading());
	}

}
