/*
 * Draws the live flight on a Google map and keeps it up to date. Overlays include a glider marker
 * at the current fix, the recorded trail, the latest unmerged fixes, a two-part glide line toward
 * the terrain profile's end or ground hit, airspace outlines, the active task, nearby points,
 * waypoints and other pilots from the pilot registry. `onLocationUpdate` does the work for each
 * fix. `redrawAll` rebuilds every overlay, and the camera-idle listener calls it again whenever
 * zooming crosses the zoomed-in threshold. A pan gesture stops the camera from following the fix,
 * and map clicks become application events.
 */
package app.map;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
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

import types.PoiPoint;

public class MapTrackView {
    GoogleMap map;
    Marker gliderMarker;
    MarkerOptions gliderOptions;

    Polyline glideLine, trailLine;
    Polyline haloInner, haloOuter;
    /**
     * Fixes received since the last `updateTrackLine`, drawn by `glideLine`; `updateTrackLine`
     * moves them into the trail.
     */
    ArrayList trackPoints = new ArrayList();
    /**
     * A reusable two-point list for the glide-line halos. The constructor fills it with two nulls
     * so that `set(0)` and `set(1)` work.
     */
    ArrayList lineEnds = new ArrayList(2);
    ArrayList airspaceLines = new ArrayList();
    ArrayList nearbyCircles = new ArrayList();
    /**
     * Integer zoom last seen by the camera-idle listener; a change in it triggers
     * `onZoomLevelChanged`.
     */
    int zoomLevel;
    /**
     * Maps aircraft id to that pilot's marker.
     */
    Map pilotMarkers = new HashMap();
    ArrayList taskLines = new ArrayList();
    ArrayList taskCircles = new ArrayList();
    private boolean wasZoomedIn = false;
    /**
     * Written by `updateBounds` as distances across the visible region, measured in the units
     * `Projection.distance` returns.
     */
    public static float boundsWidth;
    public static float boundsHeight;
    /**
     * A value of 0 makes the next location update refresh other pilots immediately.
     */
    long lastRefreshTime = 0;
    long lastTrackingTime;
    boolean tracking = false;
    /**
     * Set by `clearPilotMarkers` to the pilot whose info window was open, so `addPilotMarker` can
     * reopen it after a redraw.
     */
    int selectedPilotId = 0;
    ArrayList waypointMarkers = new ArrayList();
    private boolean ready = false;

    /**
     * Create map instance
     */
    public MapTrackView(GoogleMap map, float zoomLevel, AppCompatActivity activity) {
        // A zoom of 0 means "use the saved map zoom from Settings".
        float zoom = zoomLevel == 0 ? Settings.getMap1Zoom() : zoomLevel;
        this.map = map;
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));

        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // A shared template for other-pilot markers. `addPilotMarker` overwrites its position and
        // title each time it is used.
        gliderOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.livetrack_glider)).anchor(0.5f, 0.99f);
        lineEnds.add(null);
        lineEnds.add(null);
        createMarkers();
        bindListeners();
        PilotInfoWindow piw = new PilotInfoWindow(activity);
        map.setInfoWindowAdapter(piw);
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
        // Despite the name, `centered` true means a pan gesture is in effect and the camera is
        // left where the user put it.
        boolean centered = tracking && !Settings2.rotatingMap;
        if (centered && FlyMeApplication.flightRecorder.isLogging() && lastTrackingTime != 0) {
            // While the recorder logs, a gesture older than 5000 ms is dropped for this update, so
            // the camera moves back to the fix. `lastTrackingTime` is zeroed so this happens once
            // per gesture.
            if (System.currentTimeMillis() - lastTrackingTime > 5000) {
                lastTrackingTime = 0;
                centered = false;
            }
        }

        if (gliderMarker == null) gliderMarker = createGlider(fix);
        else gliderMarker.setPosition(fix);
        if (centered) {
            if (!Settings2.rotatingMap) gliderMarker.setRotation(bearing);
        } else if (Settings2.rotatingMap) {
            CameraPosition camera = new CameraPosition.Builder().
                    target(fix).
                    zoom(getZoomLevel()).
                    bearing(bearing)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
            gliderMarker.setRotation(0f);
        } else {
            // North-up following: the camera recenters on the fix and the marker itself turns to
            // the bearing.
            map.moveCamera(CameraUpdateFactory.newLatLng(fix));
            gliderMarker.setRotation(bearing);
        }


        if (FlyMeApplication.pilotRegistry != null) {
            long now = System.currentTimeMillis();
            // Other pilots are refreshed at most once every 30000 ms.
            if (now - lastRefreshTime > 30000) {
                lastRefreshTime = now;
                updateOtherPilots();
            }
        } else if (pilotMarkers.isEmpty() == false) clearPilotMarkers();

        trackPoints.add(fix);
        glideLine.setPoints(trackPoints);
        // Once more than `Settings2.maxPoints` fixes have accumulated, they are merged into the
        // trail and the list is emptied.
        if (trackPoints.size() > Settings2.maxPoints) updateTrackLine();

        // The glide line is drawn only when the terrain profile has data.
        if (Settings2.showGlideLine && FlyMeApplication.terrainProfile.size != 0) {
            // With no ground hit, the outer halo collapses to the fix and the inner line runs to
            // the profile end. With a hit, the outer line runs to the end and the inner line stops
            // at the hit point.
            if (FlyMeApplication.terrainProfile.groundHit == false) {
                lineEnds.set(0, fix);
                lineEnds.set(1, fix);
                haloOuter.setPoints(lineEnds);
                lineEnds.set(1, new LatLng(FlyMeApplication.terrainProfile.endLat, FlyMeApplication.terrainProfile.endLon));
                haloInner.setPoints(lineEnds);

            } else {
                lineEnds.set(0, fix);
                lineEnds.set(1, new LatLng(FlyMeApplication.terrainProfile.endLat, FlyMeApplication.terrainProfile.endLon));
                haloOuter.setPoints(lineEnds);
                lineEnds.set(1, new LatLng(FlyMeApplication.terrainProfile.hitLat, FlyMeApplication.terrainProfile.hitLon));
                haloInner.setPoints(lineEnds);
            }
        }
    }

    /**
     * Redraw all map components
     */

    public void redrawAll() {
        // `clearAll` only resets pilots, the task and recent fixes. Airspace, nearby circles and
        // waypoints are cleared by their own draw methods below.
        updateMapType();
        clearAll();

        drawAirspaces();
        onSettingsChanged();
        if (Task.isActive()) drawTask();

        updateTrackLine();
        drawNearbyCircles();
        drawWaypoints();
        // `addOtherPilots` also zeroes `lastRefreshTime`, so the next fix refreshes pilot
        // positions.
        addOtherPilots();
        // On a rotating map `onLocationUpdate` sets the bearing instead. Here the camera is reset
        // to north-up at the current fix.
        if (!Settings2.rotatingMap) {
            CameraPosition camera = new CameraPosition.Builder().
                    bearing(0).
                    zoom(getZoomLevel()).
                    target(new LatLng(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon)).
                    build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
        updateBounds();
        ready = true;
    }

    /**
     * Update track of the latest flight
     */
    public void updateTrackLine() {
        // Rebuilds the trail from every recorder point plus the latest fix, so it ends at the
        // glider. For example, 3 recorder points and 12 pending fixes give a 4-point trail and an
        // empty `glideLine`.
        ArrayList pts = new ArrayList();
        Iterator lines = FlyMeApplication.flightRecorder.getPoints().iterator();
        GeoPoint2 point;
        while (lines.hasNext()) {
            point = (GeoPoint2) lines.next();
            pts.add(new LatLng(point.lat, point.lon));
        }
        if (trackPoints.size() > 0) pts.add(trackPoints.get(trackPoints.size() - 1));
        trackPoints.clear();
        glideLine.setPoints(trackPoints);
        trailLine.setPoints(pts);
    }

    public void updateMapType() {
        int mapType = Settings.getGoogleMapType();
        int mt = GoogleMap.MAP_TYPE_SATELLITE;
        // 1 selects satellite, 2 hybrid and 3 normal; any other value selects terrain.
        switch (mapType) {
            case 1:
                mt = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case 2:
                mt = GoogleMap.MAP_TYPE_HYBRID;
                break;
            case 3:
                mt = GoogleMap.MAP_TYPE_NORMAL;
                break;
            default:
                mt = GoogleMap.MAP_TYPE_TERRAIN;
                break;
        }
        map.setMapType(mt);
    }

    public void clearAll() {
        ready = false;
        clearPilotMarkers();
        removeCircles(taskCircles);
        removeLines(taskLines);
        trackPoints.clear();
    }

    /**
     * Like `clearAll`, but leaves the task lines and circles on the map.
     */
    public void resetState() {
        ready = false;
        clearPilotMarkers();
        trackPoints.clear();
    }

    public float getZoomLevel() {
        return map.getCameraPosition().zoom;
    }

    /********************************************************************************************
     ********* Private methods
     ********************************************************************************************/

    private void bindListeners() {
        map.setOnCameraMoveStartedListener(state -> onTrackingChanged(state));
        map.setOnCameraIdleListener(() -> onZoomChanged());
        map.setOnInfoWindowClickListener(marker -> onInfoWindowClick(marker));
        map.setOnMapLongClickListener(point -> onMapLongClick(point));
        map.setOnMapClickListener(point -> onMapClick(point));
        map.setOnMarkerClickListener(marker -> onMarkerClick(marker));
    }

    private void onTrackingChanged(int reason) {
        // Any gesture start records its time and sets `tracking`; a camera move started for any
        // other reason clears `tracking`.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) lastTrackingTime = System.currentTimeMillis();
        tracking = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
    }

    private void onZoomChanged() {
        // Rounded to whole levels, so 14.4 gives 14 and 14.6 gives 15. Only a change of integer
        // level is acted on.
        int tempLevel = Math.round(map.getCameraPosition().zoom);
        if (tempLevel != zoomLevel) {
            zoomLevel = tempLevel;
            onZoomLevelChanged();
        }
    }

    private static void onInfoWindowClick(Marker marker) {
        MarkerInfo info = (MarkerInfo) marker.getTag();
        // Only markers of type 'l' broadcast event 18 with their uid and name; the window is
        // closed for every marker.
        if (info.getType() == 'l') {
            Bundle results = new Bundle();
            results.putString("uid", String.valueOf(info.getId()));
            results.putString("name", info.getName());

            FlyMeApplication.broadcastEventWithExtras(18, results);
        }
        marker.hideInfoWindow();
    }

    private static void onMapLongClick(LatLng point) {
        FlyMeApplication.broadcastEvent(13);
    }

    private static void onMapClick(LatLng point) {
        FlyMeApplication.broadcastEvent(4);
        FlyMeApplication.broadcastEvent(11);
    }

    private boolean onMarkerClick(Marker marker) {
        // Returning false lets the map keep its default marker-click behaviour.
        return false;
    }

    private void onSettingsChanged() {

    }

    private void updateOtherPilots() {
        Iterator aircraft = FlyMeApplication.pilotRegistry.aircraft.values().iterator();
        OtherAircraft oa;
        while (aircraft.hasNext()) {
            oa = (OtherAircraft) aircraft.next();
            Marker m = (Marker) pilotMarkers.get(oa.id);

            // Aircraft without a marker get one; existing markers are moved.
            if (m == null) {
                addPilotMarker(oa);
            } else {
                m.setPosition(new LatLng(oa.lat, oa.lon));
                // Contents are refreshed only for an open window, and `showInfoWindow` re-renders
                // it with the new text.
                if (m.isInfoWindowShown()) {
                    updatePilotMarker(m, oa);
                    m.showInfoWindow();
                }


            }
        }
    }

    private void updatePilotMarker(Marker m, OtherAircraft oa) {
        MarkerInfo info = (MarkerInfo) m.getTag();
        info.setName(oa.name);
        info.setAltitude(formatAltitude(oa.altitude));
    }

    private void onZoomLevelChanged() {
        // A full redraw happens only when the zoomed-in state flips, because waypoints and nearby
        // circles depend on it. Bounds and the saved zoom are updated on every level change.
        if (isZoomedIn() != wasZoomedIn) {
            redrawAll();
        }
        updateBounds();
        Settings.setMap1Zoom(zoomLevel);
    }

    private void drawAirspaces() {
        removeLines(airspaceLines);
        PolylineOptions options;
        ArrayList pts = null;
        GeoPoint2 point;
        // Each airspace becomes one 2 dp polyline in the alert colour.
        for (Airspace as : (ArrayList<Airspace>) FlyMeApplication.airspaceManager.getAirspaces()) {
            pts = new ArrayList();
            for (int i = 0; i < as.getPointCount(); ++i) {
                point = as.getPoint(i);
                pts.add(new LatLng(point.lat, point.lon));
            }

            options = new PolylineOptions()
                    .clickable(false)
                    .color(Settings2.colorAlert)
                    .width(Helper.dpToPx(2.0f))
                    .addAll(pts);
            airspaceLines.add(map.addPolyline(options));
        }
    }

    private void createMarkers() {
        gliderMarker = createGlider(new LatLng(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon));
        // Both halo lines are translucent (alpha `0xc0`): the outer one white, the inner one blue.
        haloOuter = map.addPolyline(new PolylineOptions().width(Helper.dpToPx(4.0f)).color(0xc0ffffff));
        haloInner = map.addPolyline(new PolylineOptions().width(Helper.dpToPx(4.0f)).color(0xc00000ff));

        glideLine = map.addPolyline(new PolylineOptions().clickable(false).color(Settings2.colorLightRed).width(Helper.dpToPx(3.0f)));
        trailLine = map.addPolyline(new PolylineOptions().clickable(false).color(Settings2.colorLightRed).width(Helper.dpToPx(3.0f)));
    }

    private void addOtherPilots() {
        if (FlyMeApplication.pilotRegistry != null) {
            Iterator aircraft = FlyMeApplication.pilotRegistry.aircraft.values().iterator();
            while (aircraft.hasNext()) addPilotMarker((OtherAircraft) aircraft.next());
        }
        lastRefreshTime = 0;
    }

    private void drawTask() {
        TaskDrawer td = new TaskDrawer(map);
        td.drawTask(Task.current, taskLines, taskCircles);
    }


    private void drawNearbyCircles() {
        removeCircles(nearbyCircles);
        // Circles are always removed first, then redrawn only when thermals are enabled and the
        // map is zoomed in.
        if (!Settings2.showThermals) return;
        if (!isZoomedIn()) return;

        CircleOptions co = new CircleOptions().radius(100).
                fillColor(0x80ff0000).
                strokeColor(0xff800000).
                strokeWidth(2.0f);
        BoundingBox box = new BoundingBox();
        Projection projection = FlyMeApplication.flightRecorder.lastPoint;
        // Fills `box` around the current fix with the value 20, using the recorder's `lastPoint`
        // projection; only items inside the box get a circle.
        projection.bounds(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon, 20, box);
        ArrayList items = FlyMeApplication.pendingItems;
        Point2D point;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            point = (Point2D) it.next();
            if (box.contains(point.lat, point.lon)) {
                // One `CircleOptions` is reused, and only its centre changes before each circle is
                // added.
                co.center(new LatLng(point.lat, point.lon));
                nearbyCircles.add(map.addCircle(co));
            }
        }
    }

    private void drawWaypoints() {
        removeMarkers(waypointMarkers);
        BitmapDescriptor blue = BitmapDescriptorFactory.fromResource(R.drawable.wp_blue);
        BitmapDescriptor red = BitmapDescriptorFactory.fromResource(R.drawable.wp_red);
        MarkerOptions options = new MarkerOptions().icon(blue).anchor(0.5f, 0.5f);
        boolean zoomedIn = isZoomedIn();

        PoiPoint point;
        FlightStatus status = FlyMeApplication.navigator.active ? FlyMeApplication.navigator : null;

        Iterator it = FlyMeApplication.trackList.iterator();
        while (it.hasNext()) {
            point = (PoiPoint) it.next();
            options.position(new LatLng(point.lat, point.lon));
            // A point whose coordinates exactly equal the active navigator's target is drawn red
            // at any zoom. Other points are drawn blue only when zoomed in and are skipped
            // otherwise.
            if (status != null && status.lat == point.lat && status.lon == point.lon) options.icon(red);
            else if (zoomedIn) options.icon(blue);
            else continue;
            Marker m = map.addMarker(options);
            m.setTitle(point.name);
            MarkerInfo info = new MarkerInfo(point.type);
            info.setName(point.name);
            info.setAltitude(formatAltitude(point.altitude));
            m.setTag(info);
            waypointMarkers.add(m);
        }
        // Stored so `onZoomLevelChanged` can tell when the zoomed-in state flips.
        wasZoomedIn = zoomedIn;

    }


    private String formatAltitude(int units) {
        return Format.formatAltitude(units) + Format.getAltitudeUnit();

    }

    private void updateBounds() {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // Width runs along the northern edge from west to east; height runs down the western edge
        // from north to south.
        boundsWidth = Projection.distance((float) bounds.northeast.latitude, (float) bounds.southwest.longitude, (float) bounds.northeast.latitude, (float) bounds.northeast.longitude);
        boundsHeight = Projection.distance((float) bounds.northeast.latitude, (float) bounds.southwest.longitude, (float) bounds.southwest.latitude, (float) bounds.southwest.longitude);
    }

    private boolean isZoomedIn() {
        // The comparison is strict, so a zoom equal to `zoomedInLevel` counts as not zoomed in.
        return map.getCameraPosition().zoom > Settings2.zoomedInLevel;
    }

    private void removeCircles(ArrayList circles) {
        for (int i = 0; i < circles.size(); ++i) ((Circle) circles.get(i)).remove();
        circles.clear();
    }

    private void clearPilotMarkers() {
        selectedPilotId = 0;
        Iterator it = pilotMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // If an info window is open, its pilot id is kept so `addPilotMarker` can reopen that
            // window.
            if (((Marker) entry.getValue()).isInfoWindowShown()) selectedPilotId = (Integer) entry.getKey();
            ((Marker) entry.getValue()).remove();
        }
        pilotMarkers.clear();
    }

    private void removeMarkers(ArrayList markers) {
        for (int i = 0; i < markers.size(); ++i) {
            ((Marker) markers.get(i)).remove();
        }
        markers.clear();
    }

    private void removeLines(ArrayList lines) {
        for (int i = 0; i < lines.size(); ++i) {
            ((Polyline) lines.get(i)).remove();
        }
        lines.clear();
    }

    private void addPilotMarker(OtherAircraft oa) {
        gliderOptions.position(new LatLng(oa.lat, oa.lon));
        gliderOptions.title(oa.name).visible(true);
        Marker m = map.addMarker(gliderOptions);
        MarkerInfo info = new MarkerInfo(oa.type);
        info.setName(oa.name);
        info.setAltitude(formatAltitude(oa.altitude));
        info.setId(oa.id);
        m.setTag(info);
        // The pilot targeted by an active task navigator gets the goal icon instead.
        if (FlyMeApplication.taskNavigator.active && FlyMeApplication.taskNavigator.targetId == oa.id) {
            m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.livetrack_glider_goal));
        }
        pilotMarkers.put(oa.id, m);
        if (selectedPilotId == oa.id) m.showInfoWindow();
    }

    private Marker createGlider(LatLng pos) {
        // `zIndex` 1 draws the own glider above markers left at the default `zIndex`.
        MarkerOptions options = new MarkerOptions().position(pos).zIndex(1).anchor(0.5f, 0.35f);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_glider));
        return map.addMarker(options);
    }

}
