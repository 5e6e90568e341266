/*
 * Activates three.cup from the task list's menu, then feeds one fix per turnpoint, each just north
 * of it and a minute after the one before. The test records the navigator's target after each fix
 * and counts local broadcasts whose event extra is 16. It expects the target to move to Kobarid,
 * then Stol, then none, with the task done and no longer active.
 */
package app.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import activities.TasksActivity;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;

import geo.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.writeTask("three.cup");
    }

    @Test
    public void activatingAimsAtTheFirstTurnpointAndEachCylinderAdvancesToGoal() {
        TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
        AppTestSupport.chooseFromTaskMenu(tasks, "three.cup", 0); // activate
        assertEquals("three.cup", Task.current.name);
        assertTrue(FlyMeApplication.navigator.active);
        assertEquals("Kobala", FlyMeApplication.navigator.name);

        ArrayList<Integer> events = new ArrayList<>();
        // The receiver is registered before any fix, so none of the broadcasts the fixes cause is
        // missed.
        LocalBroadcastManager.getInstance(tasks).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getIntExtra("event", 0));
            }
        }, new IntentFilter("local-action"));

        long time = System.currentTimeMillis();
        ArrayList<String> targets = new ArrayList<>();
        // Looping over a copy keeps the iteration apart from the task's own list while fixes are
        // processed.
        for (RoutePoint p : new ArrayList<>(Task.current.points)) {
            // 0.001 degrees of latitude is about 111 m, a fix close to the turnpoint's centre.
            GeoPoint fix = new GeoPoint(p.lat + 0.001f, p.lon);
            fix.altitude = 1500;
            fix.time = time += 60000;
            FlyMeApplication.onLocationUpdate(fix);
            // Once the navigator is inactive, null is recorded, which gives the final entry of the
            // expected list.
            targets.add(FlyMeApplication.navigator.active ? FlyMeApplication.navigator.name : null);
        }
        // LocalBroadcastManager delivers sendBroadcast asynchronously on the main looper, so
        // idling it delivers the queued events before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Task.current.done);
        assertFalse(Task.isActive());
        assertEquals("[Kobarid, Stol, null]", targets.toString());
        assertEquals(3, events.stream().filter(e -> e == 16).count());
    }
}
