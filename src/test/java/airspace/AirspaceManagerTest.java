/*
 * Writes an OpenAir file with three square airspaces around the pilot at 46N 14E and selects it.
 * The test waits until a map tile is rendered, then reloads through closeSession and checks
 * lookups by point, floor and ceiling heights, and which airspaces are visible. The waitFor helper
 * idles the main looper while polling, so callbacks that the background loading posts get to run.
 */
package airspace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentatec.FlightRun;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the grid is drawn into a bitmap and read back
public class AirspaceManagerTest {

    /**
     * Builds one OpenAir block with a floor of 1000 ft AMSL and a ceiling of FL95. Its corners are
     * listed north-west, north-east, south-east, south-west, each in degrees:minutes:seconds.
     */
    private static String square(String cls, String name, String n, String s, String w, String e) {
        return "AC " + cls + "\nAN " + name + "\nAL 1000ft AMSL\nAH FL95\n"
                + "DP " + n + " N " + w + " E\nDP " + n + " N " + e + " E\n"
                + "DP " + s + " N " + e + " E\nDP " + s + " N " + w + " E\n";
    }

    /**
     * Polls up to 200 times, 50 ms apart, so for about 10 s at most, idling the main looper each
     * round. The last assert fails if the condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void openAirBecomesTilesAndAnswersLookups() throws Exception {
        FlightRun run = new FlightRun();
        run.fix(0, 0, 0); // the pilot at 46N 14E
        String dir = FlyMeApplication.getStorage().getExternalSubdir("airspaces");
        // HOME spans 45:58:48 to 46:01:12, 0.02 degrees either side of the pilot. EAST spans
        // 014:02:24 to 014:04:48, 14.04 to 14.08, and FAR lies between 46:08 and 46:10.
        Files.write(new File(dir, "test.txt").toPath(), ("* test file\n"
                + square("C", "HOME CTR", "46:01:12", "45:58:48", "013:58:48", "014:01:12")
                + square("D", "EAST TMA", "46:01:12", "45:58:48", "014:02:24", "014:04:48")
                + square("R", "FAR AREA", "46:10:00", "46:08:00", "013:58:00", "014:02:00")).getBytes());
        Settings.setAirspaceFiles(Collections.singleton("test.txt"));
        AirspaceManager manager = FlyMeApplication.airspaceManager;
        waitFor(() -> FlyMeApplication.mapRenderer.hasTile());

        FlyMeApplication.closeSession(); // what the airspace screen does on leaving: reload
        // All three squares must be parsed before the point lookups are meaningful.
        waitFor(() -> manager.getAirspaces().size() == 3);
        // The rendered tiles are files under the airspace path, so a non-empty folder shows that
        // they were written.
        assertTrue(new File(FlyMeApplication.getAirspacePath()).list().length > 0);

        PointInfo home = manager.getAirspaceAt(46.0f, 14.0f);
        assertFalse(home.outside);
        assertEquals("HOME CTR", home.name);
        // 1000 ft is 304.8 m, and the floor is reported as 300.
        assertEquals(300, home.floor);
        assertEquals(300, home.altitude);
        // FL95 is 9500 ft, and 9500 x 0.3048 = 2895.6 m, which rounds to 2896.
        for (Object a : manager.getAirspaces())
            assertEquals(2896, ((Airspace) a).ceiling); // FL95, not truncated to 2800
        // Longitude 14.06 lies inside EAST's 14.04 to 14.08 band and outside HOME's eastern edge
        // at about 14.02.
        assertEquals("EAST TMA", manager.getAirspaceAt(46.0f, 14.06f).name);
        // Latitude 45.9 is south of every square, HOME's southern edge being 45.98.
        assertTrue(manager.getAirspaceAt(45.9f, 14.0f).outside);

        // FAR's southern edge at 46:08, about 46.133, is 0.133 degrees or roughly 14.8 km north of
        // the pilot.
        assertEquals(2, manager.getVisible().size()); // within 5 km: HOME and EAST, not FAR
    }
}
