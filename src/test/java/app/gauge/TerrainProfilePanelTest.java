/*
 * Serves one elevation tile packed in a zip and flies a short line of fixes over it at 2000 m. It
 * checks that ground elevation, the AGL box and the terrain profile ahead all come from that tile,
 * and that a position with no tile reads as unknown. writeTileZip is shared with
 * ThermalAssistantTest, which draws over the same ground.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import elevation.tiles.TerrainProfile;

/** Ground elevation, AGL box and terrain profile from a tile served by the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class TerrainProfilePanelTest {
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    /** Tile n46e13 in mn.zip: 1800 m south of row 90, then 30 m more per row northwards. */
    public static void writeTileZip(File root) throws Exception {
        // One byte per cell on a 200 by 200 grid, stored row by row.
        byte[] gel = new byte[200 * 200];
        for (int row = 0; row < 200; row++)
            for (int col = 0; col < 200; col++)
                gel[row * 200 + col] = (byte) (row >= 90 ? 60 : 60 + 90 - row);
        // The app fetches the zip from this path under the server root; once looked up, the tile
        // is expected unpacked in internal storage under gelev-200/gel.
        File dir = new File(root, "files/flyme/maps/gelev-200");
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "mn.zip")))) {
            zip.putNextEntry(new ZipEntry("n46e13.gel"));
            zip.write(gel);
        }
    }

    @Before
    public void setUp() throws Exception {
        writeTileZip(server.getRoot());
        AppTestSupport.startWithAllPermissions();
    }

    @Test
    public void elevationAglAndProfileComeFromTheTile() throws Exception {
        // Fixes continue until the ground under the pilot reads as the flat 1800 m part of the
        // tile.
        fixes(46.5, 13.5, () -> FlyMeApplication.getTerrainElevation() == 1800);
        assertEquals(1800, FlyMeApplication.mapRenderer.getElevation());
        assertEquals(1800, FlyMeApplication.getTerrainElevation());
        InfoField agl = PanelFactory.create(null, "agl");
        assertEquals("152", agl.getDefaultText()); // 2000 m GPS less the 48 m geoid, over 1800 m
        assertTrue(new File(FlyMeApplication.getStorage().getInternalDir() + "/gelev-200/gel/n46e13.gel").isFile());

        TerrainProfile profile = FlyMeApplication.terrainProfile;
        assertTrue(profile.size > 30);
        assertEquals("heading north, flat first", 1800, profile.values[0]);
        assertEquals("then 30 m more a row", 1800 + 30 * 6, profile.values[15]);
        assertEquals(profile.values[profile.size - 1], profile.maxElevation);
        assertEquals(1800, profile.minElevation);
        assertTrue("the ridge ahead is hit", profile.groundHit);

        // There is no tile a degree further north, so done never returns true and all 50 fixes are
        // sent.
        fixes(47.5, 13.5, () -> false);
        assertEquals("no tile: unknown", -1, FlyMeApplication.mapRenderer.getElevation());
        assertEquals("-", agl.getDefaultText());
    }

    /** GPS fixes at 2000 m moving north until done (at most 50). */
    private void fixes(double lat, double lon, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each step moves 1e-5 degrees north, about 1.1 m, with one second between fixes in both
        // the fix time and the main looper.
        for (int i = 0; i < 50; i++) {
            AppTestSupport.simulateFix(lat + i * 1e-5, lon, 2000, System.currentTimeMillis() + i * 1000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // done is first asked after the fifth fix (i = 4), so the app always has a few fixes
            // to work with.
            if (i > 3 && done.getAsBoolean()) return;
            // The real pause lets work on other threads progress, because idling the looper does
            // not wait for it.
            Thread.sleep(100);
        }
    }
}
