/*
 * Against a local test server, posts a buddy's position, logs in and enables live tracking. It
 * then feeds fixes until the server reports the own position. Next it selects the buddy in
 * BuddyActivity and checks the distance, label and bearing that BuddySelectField draws. After
 * initApp is run again, it checks that the navigator still targets the same buddy once the pilot
 * registry has loaded.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.rentatec.AppTestSupport;
import com.rentatec.FlightRun;
import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings;
import com.rentatec.flyme.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import activities.BuddyActivity;
import app.list.PoiListAdapter;
import livetrack.OtherAircraft;

@RunWith(RobolectricTestRunner.class)
public class BuddySelectFieldTest {
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    /**
     * Posts a semicolon-separated record to the server's livetrack path and returns the server's
     * reply as text.
     */
    private String post(String body) {
        return Helper.postBytes(server.url() + "/flyme/livetrack", body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void ownFixesReachServerAndBuddyIsFollowedAfterRestart() throws Exception {
        FlightRun run = new FlightRun();
        Settings.setUserUsername("rentatec", "me");
        Settings.setUserPassword("rentatec", "pw");
        // Places the buddy at 46.1N 14.1E, 1200 m, before live tracking starts.
        post("buddy;x;46.1;14.1;1200;0");
        // commit writes the preference synchronously, so applySettings reads the new value.
        Settings.getPrefs().edit().putBoolean("enable_livetrack", true).commit();
        FlyMeApplication.getInstance().applySettings(); // what leaving the options screens does

        // the first exchange goes at once, the own position with the next one, livetrack_interval later
        for (int i = 0; i < 150 && !post("buddy;x").contains(";me;46.0"); i++) {
            run.fix(2, 0, 0);
            Thread.sleep(100);
        }
        assertTrue(post("buddy;x").contains(";me;46.0"));
        // Assumes the buddy is the only aircraft in the registry.
        OtherAircraft other = FlyMeApplication.pilotRegistry.aircraft.values().iterator().next();
        assertEquals("buddy", other.callsign);

        BuddyActivity buddies = Robolectric.buildActivity(BuddyActivity.class).setup().get();
        ListView list = buddies.findViewById(R.id.list);
        assertEquals("buddy", ((PoiListAdapter) list.getAdapter()).getPoint(0).name);
        // Selecting row 0 makes the buddy the navigation target, and the next fix updates the
        // navigator.
        list.performItemClick(null, 0, 0);
        run.fix(2, 0, 0);

        GoalFieldsTest.TextCanvas canvas = new GoalFieldsTest.TextCanvas();
        BuddySelectField box = new BuddySelectField(run.activity.layout, "buddy", "Buddy");
        box.width = 300;
        box.height = 200;
        box.layout();
        box.drawValue(canvas, null);
        List<String> texts = canvas.texts;
        float bearing = FlyMeApplication.taskNavigator.bearing;
        int km = Integer.parseInt(texts.get(0)); // about 13.6 km from 46N 14E
        assertTrue(texts.toString(), km >= 12 && km <= 14 && texts.get(texts.size() - 1).equals("buddy 1200m"));
        // The buddy is about 11.1 km north and 11.1 x cos 46 degrees, about 7.7 km, east. That
        // gives roughly 13.5 km at atan(7.7 / 11.1), about 35 degrees.
        assertTrue("bearing " + bearing, bearing > 25 && bearing < 40); // north-east, up to the buddy

        FlyMeApplication.getInstance().initApp(run.activity); // a new start of the app
        AppTestSupport.waitFor(() -> FlyMeApplication.pilotRegistry.isLoaded());
        // The same id after the restart shows that the chosen target is restored from storage.
        assertEquals(other.id, FlyMeApplication.taskNavigator.targetId);
        run.fix(2, 0, 0);
        // A fresh fix is needed before the navigator is valid again and finds its target.
        assertTrue(FlyMeApplication.taskNavigator.valid && !FlyMeApplication.taskNavigator.targetMissing);
    }
}
