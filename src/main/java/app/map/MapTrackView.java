package app.map;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings;
import com.rentatec.Settings2;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import airspace.Airspace;

import geo.BoundingBox;
import geo.FlightStatus;
import geo.GeoPoint2;
import geo.Point2D;
import geo.Projection;

import livetrack.OtherAircraft;

import app.feature.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import r0.b_2;
import r0.c_2;

import t0.a_2;
import t0.e_2;
import t0.f_2;
import t0.h_2;
import t0.i_2;
import t0.k_2;
import t0.l_2;

import types.PoiPoint;

public class MapTrackView {
    c_2 map;
    h_2 gliderMarker;
    i_2 gliderOptions;

    k_2 glideLine, trailLine;
    k_2 haloInner, haloOuter;
    ArrayList trackPoints = new ArrayList();
    ArrayList lineEnds = new ArrayList(2);
    ArrayList airspaceLines = new ArrayList();
    ArrayList nearbyCircles = new ArrayList();
    int zoomLevel;
    Map pilotMarkers = new HashMap();
    ArrayList taskLines = new ArrayList();
    ArrayList taskCircles = new ArrayList();
    private boolean wasZoomedIn = false;
    public static float boundsWidth;
    public static float boundsHeight;
    long lastRefreshTime = 0;
    long lastTrackingTime;
    boolean tracking = false;
    int selectedPilotId = 0;
    ArrayList waypointMarkers = new ArrayList();
    private boolean ready = false;

    /**
     * Create map instance
     */
    public MapTrackView(c_2 map, float zoomLevel, AppCompatActivity activity) {
        float zoom = zoomLevel == 0 ? Settings.getDefaultZoom() : zoomLevel;
        this.map = map;
        map.h(b_2.e(zoom));

        map.g().a(false);
        map.g().b(false);

        gliderOptions = new i_2().m(t0.b_2.a(R.drawable.livetrack_glider)).b(0.5f, 0.99f);
        lineEnds.add(null);
        lineEnds.add(null);
        createMarkers();
        bindListeners();
        PilotInfoWindow piw = new PilotInfoWindow(activity);
        map.i(piw);
    }


    /**
     * Handler for position updating
     *
     * @param lat
     * @param lon
     * @param bearing
     */
    public void onLocationUpdate(float lat, float lon, int bearing) {
        LatLng fix = new LatLng(lat, lon);
        boolean centered = tracking && !Settings2.autoStart;
        if (centered && FlyMeApplication.flightRecorder.isRecording() && lastTrackingTime != 0) {
            if (System.currentTimeMillis() - lastTrackingTime > 5000) {
                lastTrackingTime = 0;
                centered = false;
            }
        }

        if (gliderMarker == null) gliderMarker = createGlider(fix);
        else gliderMarker.f(fix);
        if (centered) {
            if (!Settings2.autoStart) gliderMarker.g(bearing);
        } else if (Settings2.autoStart) {
            CameraPosition camera = new CameraPosition.Builder().
                    target(fix).
                    e(getZoomLevel()).
                    a(bearing)
                    .build();
            map.h(b_2.a(camera));
            gliderMarker.g(0f);
        } else {
            map.h(b_2.b(fix));
            gliderMarker.g(bearing);
        }


        if (FlyMeApplication.poiManager != null) {
            long now = System.currentTimeMillis();
            if (now - lastRefreshTime > 30000) {
                lastRefreshTime = now;
                updateOtherPilots();
            }
        } else if (pilotMarkers.isEmpty() == false) clearPilotMarkers();

        trackPoints.add(fix);
        glideLine.b(trackPoints);
        if (trackPoints.size() > Settings2.maxPoints) updateTrackLine();

        if (Settings2.showGrid && FlyMeApplication.mapView.size != 0) {
            if (FlyMeApplication.mapView.flagged == false) {
                lineEnds.set(0, fix);
                lineEnds.set(1, fix);
                haloOuter.b(lineEnds);
                lineEnds.set(1, new LatLng(FlyMeApplication.mapView.maxX, FlyMeApplication.mapView.maxY));
                haloInner.b(lineEnds);

            } else {
                lineEnds.set(0, fix);
                lineEnds.set(1, new LatLng(FlyMeApplication.mapView.maxX, FlyMeApplication.mapView.maxY));
                haloOuter.b(lineEnds);
                lineEnds.set(1, new LatLng(FlyMeApplication.mapView.minX, FlyMeApplication.mapView.minY));
                haloInner.b(lineEnds);
            }
        }
    }

    /**
     * Redraw all map components
     */

    public void redrawAll() {
        System.currentTimeMillis();
        updateMapType();
        clearAll();

        drawAirspaces();
        onSettingsChanged();
        if (Task.isActive()) drawTask();

        updateTrackLine();
        drawNearbyCircles();
        drawWaypoints();
        clearOtherPilots();
        if (!Settings2.autoStart) {
            CameraPosition camera = new CameraPosition.Builder().
                    a(0).
                    e(getZoomLevel()).
                    target(new LatLng(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon)).
                    build();
            map.h(b_2.a(camera));
        }
        updateBounds();
        ready = true;
    }

    /**
     * Update track of the latest flight
     */
    public void updateTrackLine() {
        ArrayList pts = new ArrayList();
        Iterator lines = FlyMeApplication.flightRecorder.getTrackPoints().iterator();
        GeoPoint2 point;
        while (lines.hasNext()) {
            point = (GeoPoint2) lines.next();
            pts.add(new LatLng(point.lat, point.lon));
        }
        if (trackPoints.size() > 0) pts.add(trackPoints.get(trackPoints.size() - 1));
        trackPoints.clear();
        glideLine.b(trackPoints);
        trailLine.b(pts);
    }

    public void updateMapType() {
        int mapType = Settings.getMapType();
        int mt = 2;
        switch (mapType) {
            case 1:
                mt = 2;
                break;
            case 2:
                mt = 4;
                break;
            case 3:
                mt = 1;
                break;
            default:
                mt = 3;
                break;
        }
        map.j(mt);
    }

    public void clearAll() {
        ready = false;
        clearPilotMarkers();
        removeOverlays(taskCircles);
        removeLines(taskLines);
        trackPoints.clear();
    }

    public void resetState() {
        ready = false;
        clearPilotMarkers();
        trackPoints.clear();
    }

    public float getZoomLevel() {
        return map.e().b;
    }

    /********************************************************************************************
     ********* Private methods
     ********************************************************************************************/

    private void bindListeners() {
        map.l(state -> onTrackingChanged(state));
        map.k(() -> onZoomChanged());
        map.m(marker -> onInfoWindowClick(marker));
        map.o(point -> onMapLongClick(point));
        map.n(point -> onMapClick(point));
        map.p(marker -> onMarkerClick(marker));
    }

    private void onTrackingChanged(int reason) {
        if (reason == 1) lastTrackingTime = System.currentTimeMillis();
        tracking = true;
    }

    private void onZoomChanged() {
        int tempLevel = Math.round(map.e().b);
        if (tempLevel != zoomLevel) {
            zoomLevel = tempLevel;
            onZoomLevelChanged();
        }
    }

    private static void onInfoWindowClick(h_2 marker) {
        MarkerInfo info = (MarkerInfo) marker.a();
        if (info.getType() == 'l') {
            Bundle results = new Bundle();
            results.putString("uid", String.valueOf(info.getId()));
            results.putString("name", info.getName());

            FlyMeApplication.broadcastEventWithData(18, results);
        }
        marker.b();
    }

    private static void onMapLongClick(LatLng point) {
        FlyMeApplication.broadcastEvent(13);
    }

    private static void onMapClick(LatLng point) {
        FlyMeApplication.broadcastEvent(4);
        FlyMeApplication.broadcastEvent(11);
    }

    private boolean onMarkerClick(h_2 marker) {
        return false;
    }

    private void onSettingsChanged() {

    }

    private void updateOtherPilots() {
        Iterator aircraft = FlyMeApplication.poiManager.aircraft.values().iterator();
        OtherAircraft oa;
        while (aircraft.hasNext()) {
            oa = (OtherAircraft) aircraft.next();
            h_2 m = (h_2) pilotMarkers.get(oa.id);

            if (m == null) {
                addPilotMarker(oa);
            } else {
                m.f(new LatLng(oa.lat, oa.lon));
                if (m.c()) {
                    updatePilotMarker(m, oa);
                    m.j();
                }


            }
        }
    }

    private void updatePilotMarker(h_2 m, OtherAircraft oa) {
        MarkerInfo info = (MarkerInfo) m.a();
        info.setName(oa.name);
        info.setAltitude(formatAltitude(oa.altitude));
    }

    private void onZoomLevelChanged() {
        if (isZoomedIn() != wasZoomedIn) {
            redrawAll();
        }
        updateBounds();
        Settings.saveZoomLevel(zoomLevel);
    }

    private void drawAirspaces() {
        removeLines(airspaceLines);
        l_2 options;
        ArrayList pts = null;
        GeoPoint2 point;
        for (Airspace as : (ArrayList<Airspace>) FlyMeApplication.logger.getAirspaces()) {
            pts = new ArrayList();
            for (int i = 0; i < as.getPointCount(); ++i) {
                point = as.getPoint(i);
                pts.add(new LatLng(point.lat, point.lon));
            }

            options = new l_2()
                    .c(false)
                    .d(Settings2.colorAlert)
                    .p(Helper.dpToPx(2.0f))
                    .b(pts);
            airspaceLines.add(map.c(options));
        }
    }

    private void createMarkers() {
        gliderMarker = createGlider(new LatLng(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon));
        haloOuter = map.c(new l_2().p(Helper.dpToPx(4.0f)).d(0xc0ffffff));
        haloInner = map.c(new l_2().p(Helper.dpToPx(4.0f)).d(0xc00000ff));

        glideLine = map.c(new l_2().c(false).d(Settings2.colorYellow).p(Helper.dpToPx(3.0f)));
        trailLine = map.c(new l_2().c(false).d(Settings2.colorYellow).p(Helper.dpToPx(3.0f)));
    }

    private void clearOtherPilots() {
        if (FlyMeApplication.poiManager != null) {
            Iterator aircraft = FlyMeApplication.poiManager.aircraft.values().iterator();
            while (aircraft.hasNext()) addPilotMarker((OtherAircraft) aircraft.next());
        }
        lastRefreshTime = 0;
    }

    private void drawTask() {
        TrackDrawer td = new TrackDrawer(map);
        td.drawTrack(Task.current, taskLines, taskCircles);
    }


    private void drawNearbyCircles() {
        removeOverlays(nearbyCircles);
        if (!Settings2.showLabels) return;
        if (!isZoomedIn()) return;

        f_2 co = new f_2().m(100).
                c(0x80ff0000).
                n(0xff800000).
                o(2.0f);
        BoundingBox box = new BoundingBox();
        Projection projection = FlyMeApplication.flightRecorder.projection;
        projection.computeBounds(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon, 20, box);
        ArrayList items = FlyMeApplication.pendingItems;
        Point2D point;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            point = (Point2D) it.next();
            if (box.contains(point.lon, point.lat)) {
                co.b(new LatLng(point.lat, point.lon));
                nearbyCircles.add(map.a(co));
            }
        }
    }

    private void drawWaypoints() {
        removeMarkers(waypointMarkers);
        a_2 blue = t0.b_2.a(R.drawable.wp_blue);
        a_2 red = t0.b_2.a(R.drawable.wp_red);
        i_2 options = new i_2().m(blue).b(0.5f, 0.5f);
        boolean zoomedIn = isZoomedIn();

        PoiPoint point;
        FlightStatus status = FlyMeApplication.navigator.active ? FlyMeApplication.navigator : null;

        Iterator it = FlyMeApplication.trackList.iterator();
        while (it.hasNext()) {
            point = (PoiPoint) it.next();
            options.q(new LatLng(point.lat, point.lon));
            if (status != null && status.targetLat == point.lat && status.targetLon == point.lon) options.m(red);
            else if (zoomedIn) options.m(blue);
            else continue;
            h_2 m = map.b(options);
            m.i(point.name);
            MarkerInfo info = new MarkerInfo(point.type);
            info.setName(point.name);
            info.setAltitude(formatAltitude(point.altitude));
            m.h(info);
            waypointMarkers.add(m);
        }
        wasZoomedIn = zoomedIn;

    }


    private String formatAltitude(int units) {
        return Format.formatAltitude(units) + Format.getAltitudeUnit();

    }

    private void updateBounds() {
        LatLngBounds bounds = map.f().a().e;
        boundsWidth = Projection.distance(bounds.b.a, bounds.a.b, bounds.b.a, bounds.b.b);
        boundsHeight = Projection.distance(bounds.b.a, bounds.a.b, bounds.a.a, bounds.a.b);
    }

    private boolean isZoomedIn() {
        return map.e().b > Settings2.sampleSize;
    }

    private void removeOverlays(ArrayList lines) {
        for (int i = 0; i < lines.size(); ++i) ((e_2) lines.get(i)).a();
        lines.clear();
    }

    private void clearPilotMarkers() {
        selectedPilotId = 0;
        Iterator it = pilotMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((h_2) entry.getValue()).c()) selectedPilotId = (Integer) entry.getKey();
            ((h_2) entry.getValue()).d();
        }
        pilotMarkers.clear();
    }

    private void removeMarkers(ArrayList markers) {
        for (int i = 0; i < markers.size(); ++i) {
            ((h_2) markers.get(i)).d();
        }
        markers.clear();
    }

    private void removeLines(ArrayList lines) {
        for (int i = 0; i < lines.size(); ++i) {
            ((k_2) lines.get(i)).a();
        }
        lines.clear();
    }

    private void addPilotMarker(OtherAircraft oa) {
        gliderOptions.q(new LatLng(oa.lat, oa.lon));
        gliderOptions.r(oa.name).s(true);
        h_2 m = map.b(gliderOptions);
        MarkerInfo info = new MarkerInfo(oa.type);
        info.setName(oa.name);
        info.setAltitude(formatAltitude(oa.altitude));
        info.setId(oa.id);
        m.h(info);
        if (FlyMeApplication.taskNavigator.active && FlyMeApplication.taskNavigator.targetPilotId == oa.id) {
            m.e(t0.b_2.a(R.drawable.livetrack_glider_goal));
        }
        pilotMarkers.put(oa.id, m);
        if (selectedPilotId == oa.id) m.j();
    }

    private h_2 createGlider(LatLng pos) {
        i_2 options = new i_2().q(pos).t(1).b(0.5f, 0.35f);
        options.m(t0.b_2.a(R.drawable.map_glider));
        return map.b(options);
    }

}
