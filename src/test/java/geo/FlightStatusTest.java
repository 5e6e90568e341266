/*
 * Flies a simulated run toward a goal 10 km north of the start and checks the shared navigator's
 * distance, bearing, glide ratios and height over the goal. It then checks that Settings saves the
 * goal and loads it back into a new FlightStatus.
 */
package geo;

import static org.junit.Assert.*;

import com.rentatec.FlightRun;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;
import com.rentatec.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import types.PoiPoint;

@RunWith(RobolectricTestRunner.class)
public class FlightStatusTest {

    @Test
    public void navigatesToAGoalAndKeepsItInSettings() {
        FlightRun run = new FlightRun();
        PoiPoint goal = new PoiPoint();
        goal.lat = 46.0f + 10 / 111.195f; // 10 km north of the start
        goal.lon = 14.0f;
        goal.altitude = 500;
        goal.name = "Goal";
        FlightStatus nav = FlyMeApplication.navigator;
        nav.setGoal(goal, 400);

        run.fly(60, 10, 0, 0, -1, 0); // 600 m north, down to 940 m GPS, 892 m less the geoid

        assertEquals(9.4f, nav.distanceKm, 0.02f);
        assertEquals(0f, nav.bearing, 0.5f);
        // Required glide is distance over height above the goal: 9400 m / (892 - 500) m, about 24.
        assertEquals(9400f / 392, nav.glideRatio(), 0.1f);
        float polar = 37 * 0.27778f / 1.2f; // the default trim speed and sink
        assertEquals(Settings2.glideRatio, polar, 0.01f);
        // The polar ratio is 37 km/h as 10.28 m/s over a 1.2 m/s sink, about 8.57, so 9400 m costs
        // about 1097 m and the arrival is about 705 m below the goal.
        assertEquals(392 - 9400 / polar, nav.getAltOverGoal(), 3);

        Settings.saveGoal(nav);
        FlightStatus loaded = new FlightStatus();
        Settings.loadGoal(loaded);
        assertTrue(loaded.active);
        assertEquals("Goal", loaded.name);
        assertEquals(goal.lat, loaded.lat, 1e-6);
        assertEquals(500, loaded.altitude);
        assertEquals(400, loaded.radius);
    }
}
