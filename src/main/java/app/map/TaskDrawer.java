/*
 * Draws a task on a Google map: a green route polyline through each turn point's optimised sector
 * point, a circle around each turn point, and a goal line in place of the last circle when the
 * task has a line goal. The created lines and circles go into lists owned by the caller, which can
 * remove them later. bounds is refreshed to enclose every point drawn so far.
 */
package app.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rentatec.Helper;

import geo.GeoPoint2;

import java.util.ArrayList;
import java.util.Iterator;

import app.feature.RoutePoint;
import app.feature.Task;

public class TaskDrawer {
    GoogleMap map;
    public LatLngBounds bounds;
    private ArrayList lines;
    private ArrayList circles;
    /**
     * Grows across drawTask calls, so bounds also covers tasks drawn earlier by this drawer.
     */
    private ArrayList points = new ArrayList();

    public TaskDrawer(GoogleMap map) {
        this.map = map;
    }

    public void drawTask(Task task, ArrayList taskLines, ArrayList taskCircles) {
        // A null task draws nothing and leaves the caller's lists and bounds untouched.
        if (task == null) return;
        final int numPoints = task.points.size();

        lines = taskLines;
        circles = taskCircles;
        ArrayList route = new ArrayList();

        int i = -1;
        while (++i < numPoints) {
            RoutePoint point = (RoutePoint) task.points.get(i);
            if (point == null) {
                continue;
            }
            // getSectorPoint falls back to the turn point's centre when no optimised point was
            // set.
            GeoPoint2 gp = point.getSectorPoint();
            LatLng pt = new LatLng(gp.lat, gp.lon);
            LatLng mid = new LatLng(point.lat, point.lon);

            points.add(pt);
            points.add(mid);

            route.add(pt);
            if (i == numPoints - 1 && task.lineGoal) addTaskLines(task);
            else {
                // Radius is kept in km and the map wants metres: 0.4 km becomes 400.
                addCircle(mid, (int) (point.radius * 1000));
            }
        }

        Polyline route_outline = map.addPolyline(new PolylineOptions().clickable(false).color(0x8000ff00).width(Helper.dpToPx(5)).addAll(route));

        lines.add(route_outline);

        updateBounds();

    }

    private void addCircle(LatLng center, int radius) {
        Circle circle = map.addCircle(new CircleOptions().
                center(center).
                radius(radius).
                strokeWidth(Helper.dpToPx(2)).
                strokeColor(0xff00ff00).
                fillColor(0x00ffffff));
        circles.add(circle);
    }

    private void updateBounds() {
        // Bounds need at least two points; with fewer, the previous bounds stay.
        if (points.size() <= 1) return;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        Iterator i = points.iterator();
        while (i.hasNext()) boundsBuilder.include((LatLng) i.next());
        bounds = boundsBuilder.build();
    }

    /**
     * Needs task.goalLine to hold two points.
     */
    private void addTaskLines(Task task) {
        ArrayList pts = new ArrayList();
        pts.add(new LatLng(task.goalLine[0].lat, task.goalLine[0].lon));
        pts.add(new LatLng(task.goalLine[1].lat, task.goalLine[1].lon));

        Polyline lines = map.addPolyline(new PolylineOptions().clickable(false).color(0xff00ff00).width(Helper.dpToPx(3)).
                addAll(pts));

        this.lines.add(lines);
        points.add(pts.get(0));
        points.add(pts.get(1));
    }
}
