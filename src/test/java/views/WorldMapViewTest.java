/*
 * Drives the offline-maps screen against a local test server into whose root a zipped tile is
 * written. A tap marks the 3x3 block of tiles around the tapped point and the download runs off
 * the test thread. A second tap unmarks the block, and pausing the screen deletes tile files that
 * are no longer marked while keeping marked ones. MainActivity is set up before each test, ahead
 * of OfflineMaps.
 */
package views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import activities.MainActivity;
import activities.OfflineMaps;
import app.gauge.TerrainProfilePanelTest;
import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

/** The offline-maps screen: a tap marks a 3x3 block of tiles and downloads it, a pause deletes unmarked tiles. */
@RunWith(RobolectricTestRunner.class)
public class WorldMapViewTest {
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    @Before
    public void setUp() throws Exception {
        TerrainProfilePanelTest.writeTileZip(server.getRoot());
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void tapMarksAndDownloadsPauseDeletesUnmarked() throws Exception {
        String gel = FlyMeApplication.getStorage().getInternalDir() + "/gelev-200/gel/";
        File kept = new File(gel + "n10e10.gel");
        // 40000 bytes is one 200x200 tile; a file already in the gel folder must show up as
        // marked.
        Files.write(kept.toPath(), new byte[40000]);
        File tile = new File(gel + "n46e13.gel");
        ActivityController<OfflineMaps> screen = Robolectric.buildActivity(OfflineMaps.class).setup();
        WorldMapView map = screen.get().findViewById(R.id.worldmap);
        assertTrue("cached tiles start marked", map.visibleTiles.contains("n10e10"));

        tap(map, 45.2f, 12.2f); // the block of 3x3 tiles around n45e12
        assertTrue(map.visibleTiles.contains("n46e13") && map.visibleTiles.contains("n44e11"));
        // The test polls for the downloaded file for up to 100 x 50 ms = 5 s.
        for (int i = 0; i < 100 && !tile.isFile(); i++) Thread.sleep(50);
        assertTrue("downloaded from the stand-in server", tile.isFile());

        tap(map, 45.2f, 12.2f); // the block of 3x3 tiles around n45e12
        assertFalse(map.visibleTiles.contains("n46e13"));
        screen.pause();
        // Deletion after pause is awaited in the same way, with the same 5 s limit.
        for (int i = 0; i < 100 && tile.exists(); i++) Thread.sleep(50);
        assertFalse("unmarked tile deleted", tile.exists());
        assertTrue("marked tile kept", kept.exists());
    }

    /** Taps the screen point of (lat, lon) on the equirectangular world map (lat 70..-70). */
    private static void tap(WorldMapView map, float lat, float lon) {
        // Example: lon 12.2 lies 192.2/360 = 0.534 of the width from the left, and lat 45.2 lies
        // 24.8/140 = 0.177 of the height from the top.
        float x = map.destRect.left + (lon + 180) * map.destRect.width() / 360;
        float y = map.destRect.top + (70 - lat) * map.destRect.height() / 140;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs whatever the tap posted before the caller checks
        // visibleTiles.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
