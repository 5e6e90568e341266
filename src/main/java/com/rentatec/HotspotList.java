/*
 * Keeps thermal hotspot lists free of near-duplicates by moving the nearest existing point within
 * reach onto a new one instead of adding it. The flight tracker's hotspots are merged into the
 * list published as FlyMeApplication.pendingItems, and points can also be pulled out of path
 * segments.
 */
package com.rentatec;

import geo.BoundingBox;
import geo.Point2D;
import geo.Projection;
import terrain.relief.PathRecord;

import java.util.ArrayList;

public class HotspotList {

    public static void addHotspot(Point2D hotspot) {
        mergeHotspot(hotspot, FlyMeApplication.flightRecorder.hotspots);
        rebuildHotspots(FlyMeApplication.pendingItems);
    }

    /**
     * Checks only entries inside a 0.5 box around p, taken from the tracker's projection, and
     * moves the closest one under 100 onto p. With no match, p itself is appended, so lists can
     * share the same Point2D objects.
     */
    private static void mergeHotspot(Point2D p, ArrayList list) {
        BoundingBox area = new BoundingBox();
        FlyMeApplication.flightRecorder.lastPoint.bounds(p.lat, p.lon, 0.5f, area);
        float bestDistance = 100;
        Point2D result = null;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Point2D h = (Point2D) list.get(i);
            if (area.contains(h.lat, h.lon)) {
                float distance = Projection.distance(h.lat, h.lon, p.lat, p.lon);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    result = h;
                }
            }
        }
        if (result != null) {
            result.lon = p.lon;
            result.lat = p.lat;
        } else {
            list.add(p);
        }
    }

    public static ArrayList extractPoints(final ArrayList segments) {
        ArrayList points = new ArrayList();
        int count = segments.size();
        for (int i = 0; i < count; i++) {
            PathRecord.PathSegment seg = (PathRecord.PathSegment) segments.get(i);
            // Only type-20 segments contribute; their coords hold interleaved lon, lat pairs.
            if (seg.type == 20) {
                float coords[] = seg.coords;
                int pcount = coords.length;
                for (int j = 0; j < pcount; j+=2) {
                    float lon = coords[j];
                    float lat = coords[j+1];
                    Point2D p = new Point2D(lon, lat);
                    points.add(p);
                }
            }
        }
        return points;
    }

    public static void rebuildHotspots(ArrayList target) {
        ArrayList hotspots = FlyMeApplication.flightRecorder.hotspots;
        if (hotspots != null) {
            for (Object o : hotspots)
                mergeHotspot((Point2D) o, target);
        }
        FlyMeApplication.pendingItems = target;
    }

}
