/*
 * Starts the demo replay of the shipped demo task from the task list's menu, which also opens
 * MainActivity. The test then advances the main looper half a second at a time while the replay
 * lasts, and records the index of the task's current point each time it changes. The recorded
 * order must be 1 to 4 and the task must end done. tearDown stops the replay so it cannot run into
 * the next test.
 */
package app.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.MainActivity;
import activities.TasksActivity;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DemoTaskBuilderTest {

    @Before
    public void setUp() {
        AppTestSupport.startApp(); // installs the shipped demo-task.cup
    }

    @After
    public void tearDown() {
        FlyMeApplication.getInstance().stopReplay();
    }

    @Test
    public void theDemoFlightOfTheShippedTaskTakesEveryTurnpointInTurnToGoal() throws Exception {
        TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
        AppTestSupport.chooseFromTaskMenu(tasks, "demo-task.cup", 2); // demo
        AppTestSupport.waitFor(FlyMeApplication::isReplaying);
        // Choosing the demo also starts MainActivity, the intent left on the task screen's queue.
        assertEquals(MainActivity.class.getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());

        Task task = Task.current;
        List<Integer> reached = new ArrayList<>();
        while (FlyMeApplication.isReplaying()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a replayed fix every 500 ms or less
            // After goal the current point is null, which maps to points.size(), so for four
            // points the goal shows as index 4.
            int index = task.currentPoint == null ? task.points.size() : task.points.indexOf(task.currentPoint);
            // Only changes are recorded, so the list holds each target once, in the order it
            // became current.
            if (reached.isEmpty() || reached.get(reached.size() - 1) != index) reached.add(index);
        }
        assertEquals("the start taken with the first fixes, then each point in turn", List.of(1, 2, 3, 4), reached);
        assertTrue(task.done);
    }
}
