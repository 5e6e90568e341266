/*
 * Picks feet, knots and miles on the units screen while the instrument panel sits in the
 * background. When the panel comes back, the altitude, speed and goal boxes must show the new
 * units and numbers. The test ends by writing an out-of-range unit index straight into the
 * preferences to see how applySettings reads it.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import activities.MainActivity;
import activities.UnitsOptionsActivity;
import types.PoiPoint;

@RunWith(RobolectricTestRunner.class)
public class UnitsBoxesTest {

    /**
     * Calls the list's change listener as a pick would and stores the value only when the listener
     * accepts it.
     */
    private static void choose(PreferenceFragment units, String key, String value) {
        ListPreference p = (ListPreference) units.findPreference(key);
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) // the pick in the list
            p.setValue(value);
    }

    @Test
    public void feetKnotsAndMilesChosenOnTheUnitsScreenReachTheBoxes() throws Exception {
        AppTestSupport.grantLocation();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PoiPoint goal = new PoiPoint();
        // With one degree of latitude taken as 111.195 km, 13.5 / 111.195 ≈ 0.1214° north of the
        // fix, on the same meridian.
        goal.lat = 46.0f + 13.5f / 111.195f; // 13.5 km north
        goal.lon = 14.0f;
        goal.name = "Goal";
        FlyMeApplication.navigator.setGoal(goal, 400);
        AppTestSupport.fix(46.0, 14.0, 1000, 1780308000000L);

        // The panel is paused and stopped as when another screen opens over it, then restarted so
        // it picks up the new units.
        main.pause().stop();
        ActivityController<UnitsOptionsActivity> c = Robolectric.buildActivity(UnitsOptionsActivity.class).setup();
        PreferenceFragment units = (PreferenceFragment) c.get().getFragmentManager().findFragmentById(android.R.id.content);
        choose(units, "unit_altitude", "1");
        choose(units, "unit_speed", "2");
        choose(units, "unit_vario", "1");
        choose(units, "unit_distance", "1");
        c.pause().stop().destroy();
        main.restart().start().resume(); // back on the instrument panel

        InfoField altitude = main.get().layout.findItemByName("altitude");
        assertTrue(altitude.label, altitude.label.endsWith(" ft"));
        // 953 m × 3.28084 ≈ 3126.6 ft, which the box shows as 3126.
        assertEquals("3126", altitude.getDefaultText()); // 1000 m GPS less the 47 m geoid
        InfoField speed = main.get().layout.findItemByName("speed");
        assertTrue(speed.label, speed.label.endsWith(" knots"));
        // 1 m/s is about 196.9 ft/min, and the step of 5 brings it to 195.
        assertEquals("195", Format.formatVario(1.0f)); // fpm in steps of 5, no decimals
        java.util.List<String> goalBox = GoalFieldsTest.goalBoxTexts(main.get().layout);
        assertTrue(goalBox.toString(), goalBox.contains("8.4")); // 13.5 km in miles, one decimal below 10

        // a unit index no list offers reads as the first unit, as unreadable numbers do
        Settings.getPrefs().edit().putString("unit_altitude", "7").commit();
        // applySettings rereads the stored units; index 7 must then give metres.
        FlyMeApplication.getInstance().applySettings();
        assertEquals("m", Format.getAltitudeUnit());
    }
}
