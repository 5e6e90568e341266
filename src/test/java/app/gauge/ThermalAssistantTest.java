/*
 * Draws the whole live panel into real bitmaps and reads pixels inside the thermal assistant box.
 * It checks that terrain relief, a waypoint label, the flight trail and thermal rings appear, and
 * that touches pan, zoom and re-centre the view. Fixes go through fix(), which keeps its own clock
 * at one second per fix, and render() idles the main looper on both sides of each draw. The
 * TerrainProfilePanelTest tile gives a flat part with a ridge to its north.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import activities.MainActivity;
import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import types.PoiPoint;
import views.LivePanel;

/** The thermal assistant box over the tile of TerrainProfilePanelTest, drawn into a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalAssistantTest {
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();
    private LivePanel panel;
    private ThermalAssistant ta;
    /**
     * Fix timestamps; fix() adds 1000 ms before each use, so fixes are one second apart whatever
     * the wall clock does.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        TerrainProfilePanelTest.writeTileZip(server.getRoot());
        MainActivity main = AppTestSupport.startWithAllPermissions();
        panel = main.layout;
        // The cast requires the box the panel laid out under this name to be a ThermalAssistant.
        ta = (ThermalAssistant) panel.findItemByName("thermal_assistant");
    }

    @Test
    public void drawsReliefTrailRingsAndWaypointsAndFollowsGestures() throws Exception {
        // Thirty fixes 0.0001° apart going north, about 11 m each.
        for (int i = 0; i < 30; i++) fix(46.5 + i * 0.0001, 13.5, 2000);
        // The sample column is 10 px inside the left edge. low is 10 px above the bottom and high
        // is 20 px below the top, so the two sit at opposite north and south ends of the box.
        int x = ta.left + 10, low = ta.top + ta.height - 10, high = ta.top + 20;
        Bitmap b = render();
        int blank = b.getPixel(x, low);
        // Redraws up to 50 times until the low pixel differs from its first rendering.
        for (int k = 0; k < 50 && b.getPixel(x, low) == blank; k++) {
            Thread.sleep(100); // the relief snapshot is built on a worker thread
            b = render();
        }
        assertNotEquals("relief drawn", blank, b.getPixel(x, low));
        assertNotEquals("the ridge north is another colour", b.getPixel(x, high), b.getPixel(x, low));

        float[] wp = new float[2];
        // toScreen writes the pixel x and y of a latitude and longitude into its array.
        ta.toScreen(46.504f, 13.52f, wp);
        // The point 12 px right of and 4 px above the waypoint is where its label should land. It
        // is read before the waypoint exists, so any later change comes from the label.
        int before = b.getPixel((int) wp[0] + 12, (int) wp[1] - 4);
        PoiPoint poi = new PoiPoint();
        poi.lat = 46.504f;
        poi.lon = 13.52f;
        poi.name = "WWWWW";
        FlyMeApplication.trackList.add(poi);
        assertNotEquals("waypoint label", before, render().getPixel((int) wp[0] + 12, (int) wp[1] - 4));

        float cx = ta.left + ta.width / 2f, cy = ta.top + ta.height / 2f;
        // A 100 px drag to the right, starting from the box centre.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + 100, cy);
        touch(MotionEvent.ACTION_UP, cx + 100, cy);
        render();
        float[] pilot = new float[2];
        ta.toScreen(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon, pilot);
        assertFalse(ta.followPosition);
        assertEquals("panned with the finger", cx + 100, pilot[0], 2);

        // thermalViewMetres is the zoom setting; doubling the finger span should halve it.
        float zoomBefore = Settings2.thermalViewMetres;
        // The fingers spread from 50 px apart to 100 px apart, which doubles the span.
        pinch(cx, cy, 50, 100);
        render();
        assertEquals("pinch zooms in", zoomBefore / 2, Settings2.thermalViewMetres, 0.5);

        // A down and an up at the same point with no move between them counts as a tap.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        render();
        ta.toScreen(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon, pilot);
        assertTrue("a tap re-centres", ta.followPosition);
        assertEquals(cx, pilot[0], 2);

        // Red pixel count before circling, the baseline for the trail check.
        int redBefore = count(render(), Settings2.colorRed);
        for (int i = 0; i < 100; i++) {
            // Steps of π/10 give 20 fixes per turn, so the 100 fixes make five turns. The oval
            // spans 0.0004° of latitude by 0.0006° of longitude, and height rises 2 m per
            // one-second fix, a steady 2 m/s climb.
            double a = i * Math.PI / 10;
            fix(46.503 + 0.0004 * Math.sin(a), 13.5 + 0.0006 * Math.cos(a), 2000 + 2 * i);
        }
        // Twenty renders, each idling the looper, run before the last bitmap is checked.
        for (int k = 0; k < 20; k++) b = render();
        assertTrue("thermal found", FlyMeApplication.flightRecorder.thermals.snapshot() != null);
        assertTrue("trail drawn", count(b, Settings2.colorRed) > redBefore + 20);
        assertTrue("thermal rings drawn", count(b, Settings2.colorDarkRed) > 50);
    }

    /**
     * Counts pixels inside the box that match the colour exactly, alpha included.
     */
    private int count(Bitmap b, int color) {
        int n = 0;
        for (int y = ta.top; y < ta.top + ta.height; y++)
            for (int x = ta.left; x < ta.left + ta.width; x++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    /**
     * A single-pointer event whose down time and event time are both the current uptime, with
     * metaState 0.
     */
    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Two fingers around (cx, cy) spreading from span to span2 pixels. */
    private void pinch(float cx, float cy, float span, float span2) {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down where pointer 0 of two() will be, at the left end of the
        // span.
        touch(MotionEvent.ACTION_DOWN, cx - span / 2, cy);
        // ACTION_POINTER_DOWN with index 1 in the pointer-index bits adds the second finger.
        panel.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, span));
        panel.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, cx, cy, span2));
        // The second finger lifts first; the first then lifts at its spread-out position.
        panel.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, span2));
        touch(MotionEvent.ACTION_UP, cx - span2 / 2, cy);
    }

    /**
     * Pointer 0 sits span/2 left of (cx, cy) and pointer 1 sits span/2 right of it, on the same
     * row, with ids 0 and 1.
     */
    private static MotionEvent two(long t, int action, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
        }
        // Two pointers with x and y precision 1; meta, button, device, edge, source and flag
        // values are all 0.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void fix(double lat, double lon, int alt) {
        // One simulated fix, then one second of main-looper time so the handlers posted for it
        // run.
        AppTestSupport.simulateFix(lat, lon, alt, time += 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Bitmap render() {
        // Idles before drawing so that pending layout and redraw work lands first, and again after
        // so that work posted by the draw has run before the next call.
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap covers the whole panel, so box coordinates such as ta.left and ta.top index
        // it directly.
        Bitmap b = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(b));
        shadowOf(Looper.getMainLooper()).idle();
        return b;
    }

}
