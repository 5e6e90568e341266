/*
 * Tests what the track screen draws on the map: a flight's line, camera and altitude profile with
 * drag-to-point, a task's turnpoint circles and route, and tracks opened from another app by file
 * or content address. mapOf asks the map fragment for its map and waits for the callback.
 * trackLine waits for at least two polylines and takes the first as the track. The map's
 * polylines, circles, markers and infoWindow fields are read directly.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import views.MapAltitudePanel;

@RunWith(RobolectricTestRunner.class)
public class MapsViewTest {
    /**
     * The middle fix is the highest, at 1250 m, and lies exactly halfway between the other two in
     * both latitude and longitude.
     */
    private static final float[][] FIXES = {{46.1f, 14.2f, 900}, {46.15f, 14.25f, 1250}, {46.2f, 14.3f, 1100}};

    @Before
    public void setUp() {
        AppTestSupport.startApp();
    }

    private static GoogleMap mapOf(MapsActivity maps) throws Exception {
        // A one-element array carries the map out of the asynchronous callback.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTestSupport.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static Polyline trackLine(GoogleMap map) throws Exception {
        // The track line is expected first among at least two polylines. Waiting for two keeps the
        // test from reading the map before drawing is done.
        AppTestSupport.waitFor(() -> map.polylines.size() >= 2);
        return map.polylines.get(0);
    }

    @Test
    public void showsATrackFitsTheCameraAndDragsOnTheProfile() throws Exception {
        AppTestSupport.writeIgc("flight.igc", FIXES);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class,
                new Intent().putExtra("igcname", "flight.igc")).setup().get();
        GoogleMap map = mapOf(maps);
        Polyline line = trackLine(map);
        assertEquals(3, line.getPoints().size());
        assertEquals(46.15, line.getPoints().get(1).latitude, 1e-4);
        // The camera fits the track, so it centres on the midpoint of the 46.1 to 46.2 N by 14.2
        // to 14.3 E bounds, which is 46.15 N 14.25 E.
        LatLng centre = map.getCameraPosition().target;
        assertEquals(46.15, centre.latitude, 0.01);
        assertEquals(14.25, centre.longitude, 0.01);
        assertEquals(Arrays.asList(900, 1250, 1100), maps.altitudes);
        MapAltitudePanel profile = maps.findViewById(R.id.mappanel);
        java.util.List<String> texts = new java.util.ArrayList<>();
        profile.draw(new android.graphics.Canvas() {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        // The fixes span only 350 m, 900 to 1250, so the top label becomes 900 + 600 = 1500 m.
        assertTrue(texts.toString(), texts.contains("1500 m") && texts.contains("900 m")); // axis: 900 to at least 600 above
        long t = SystemClock.uptimeMillis();
        // Touching the profile's right edge selects the last fix, so the marker moves to points[2]
        // and the info window shows its 1100 m.
        profile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, profile.getWidth() - 1, 10, 0));
        assertEquals(maps.points.get(2), map.markers.get(0).getPosition());
        assertEquals("1100 m", ((TextView) map.infoWindow.findViewById(R.id.infowin_alt)).getText().toString());
    }

    @Test
    public void showsATaskWithOneCirclePerTurnpointAndTheRoute() throws Exception {
        File tasks = new File(FlyMeApplication.getStorage().getExternalSubdir("tasks"));
        tasks.mkdirs();
        // The CUP file holds three waypoints, a task line visiting A, B and C, and one ObsZone
        // line per turnpoint giving its radius.
        Files.write(new File(tasks, "t1.cup").toPath(), ("name,code,country,lat,lon,elev,style\n"
                + "\"A\",\"A\",SI,4610.000N,01340.000E,1000.0m,1\n"
                + "\"B\",\"B\",SI,4620.000N,01350.000E,200.0m,1\n"
                + "\"C\",\"C\",SI,4630.000N,01340.000E,300.0m,1\n"
                + "-----Related Tasks-----\n\"t1\",\"A\",\"A\",\"B\",\"C\"\n"
                + "ObsZone=0,Style=2,R1=400m\nObsZone=1,Style=1,R1=2000m\nObsZone=2,Style=1,R1=1000m\n").getBytes("UTF-8"));
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class,
                new Intent().putExtra("taskname", "t1.cup")).setup().get();
        GoogleMap map = mapOf(maps);
        // One circle is drawn per ObsZone, in turnpoint order, so the second has B's 2000 m
        // radius. The route is the only polyline, through the three points.
        assertEquals(3, map.circles.size());
        assertEquals(2000, map.circles.get(1).getRadius(), 1);
        assertEquals(1, map.polylines.size());
        assertEquals(3, map.polylines.get(0).getPoints().size());
    }

    @Test
    public void aFileFromAnotherAppIsCopiedAndShown() throws Exception {
        // The track is copied into the cache folder, outside the track folder, and opened through
        // a file uri, as another app would send it.
        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.igc");
        Files.copy(AppTestSupport.writeIgc("src.igc", FIXES).toPath(), outside.toPath());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside));
        Robolectric.buildActivity(MainActivity.class, view).setup();
        // The main screen passes the file on to the map screen, which first saves a copy as
        // external-track.igc in the track folder.
        Intent toMaps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), toMaps.getComponent().getClassName());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, toMaps).setup().get();
        assertTrue(new File(FlyMeApplication.getInstance().getIgcDirectory(), "external-track.igc").isFile());
        assertEquals(3, trackLine(mapOf(maps)).getPoints().size());

        // a content:// address (a mail or file app) is read through the content resolver
        Uri shared = Uri.parse("content://mail.example/attachment/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared,
                new java.io.ByteArrayInputStream("AXXXTEST\nHFDTE150625\nB1100004606000N01412000EA0100001000\n".getBytes()));
        maps = Robolectric.buildActivity(MapsActivity.class, new Intent(Intent.ACTION_VIEW, shared)).setup().get();
        assertEquals(46.1, trackLine(mapOf(maps)).getPoints().get(0).latitude, 1e-4);
    }
}
