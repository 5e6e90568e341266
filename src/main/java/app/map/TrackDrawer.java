package app.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.rentatec.Helper;

import geo.GeoPoint2;

import java.util.ArrayList;
import java.util.Iterator;

import r0.c_2;

import t0.e_2;
import t0.f_2;
import t0.k_2;
import t0.l_2;

import app.feature.RoutePoint;
import app.feature.Task;

public class TrackDrawer {
    c_2 map;
    public LatLngBounds bounds;
    private ArrayList lines;
    private ArrayList circles;
    private ArrayList points = new ArrayList();

    public TrackDrawer(c_2 map) {
        this.map = map;
    }

    public void drawTrack(Task task, ArrayList taskLines, ArrayList taskCircles) {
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
            GeoPoint2 gp = point.getRoutePoint();
            LatLng pt = new LatLng(gp.lat, gp.lon);
            LatLng mid = new LatLng(point.lat, point.lon);

            points.add(pt);
            points.add(mid);

            route.add(pt);
            if (i == numPoints - 1 && task.lineGoal) addTaskLines(task);
            else {
                addCircle(mid, (int) (point.radius * 1000));
            }
        }

        k_2 route_outline = map.c(new l_2().c(false).d(0x8000ff00).p(Helper.dpToPx(5)).b(route));

        lines.add(route_outline);

        updateBounds();

    }

    private void addCircle(LatLng center, int radius) {
        e_2 circle = map.a(new f_2().
                b(center).
                m(radius).
                o(Helper.dpToPx(2)).
                n(0xff00ff00).
                c(0x00ffffff));
        circles.add(circle);
    }

    private void updateBounds() {
        if (points.size() <= 1) return;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        Iterator i = points.iterator();
        while (i.hasNext()) boundsBuilder.include((LatLng) i.next());
        bounds = boundsBuilder.build();
    }

    private void addTaskLines(Task task) {
        ArrayList pts = new ArrayList();
        pts.add(new LatLng(task.track[0].lat, task.track[0].lon));
        pts.add(new LatLng(task.track[1].lat, task.track[1].lon));

        k_2 lines = map.c(new l_2().c(false).d(0xff00ff00).p(Helper.dpToPx(3)).
                b(pts));

        this.lines.add(lines);
        points.add(pts.get(0));
        points.add(pts.get(1));
    }
}
