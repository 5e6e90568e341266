/*
 * Parses the shipped demo task, then a copy whose Options line gets a start gate and task time,
 * and checks points, radii, coordinates, flags and the gate's start and end times.
 */
package app.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TaskParserTest {

    @Test
    public void readsTheShippedDemoTaskWithStartGateZonesAndGoal() throws Exception {
        AppTestSupport.startApp(); // installs demo-task.cup into the tasks folder
        Task task = TaskParser.parse("demo-task.cup");
        // The shipped file has no start gate.
        assertFalse(task.timeGated);

        // the same task with a start gate
        String dir = FlyMeApplication.getStorage().getExternalSubdir("tasks");
        String cup = new String(Files.readAllBytes(new File(dir, "demo-task.cup").toPath()), "UTF-8");
        // String.replace changes every occurrence, so each "Options," in the file gets the two
        // settings added after it.
        Files.write(new File(dir, "gated.cup").toPath(), cup.replace("Options,", "Options,NoStart=12:00:00,TaskTime=03:00:00,").getBytes("UTF-8"));
        task = TaskParser.parse("gated.cup");

        assertEquals(4, task.points.size());
        assertEquals("Kobala", task.points.get(0).name);
        assertEquals("Tolmin", task.points.get(3).name);
        assertTrue(task.points.get(0).isStart);
        assertEquals(2.0f, task.points.get(1).radius, 1e-6);
        // Latitude is degrees plus decimal minutes: 46 + 14.9 / 60 is about 46.2483.
        assertEquals(46 + 14.9f / 60, task.points.get(1).lat, 1e-4);
        assertEquals(0.4f, task.points.get(3).radius, 1e-6);
        assertFalse(task.lineGoal);
        assertTrue(task.timeGated);
        assertTrue(task.inOrder);
        assertEquals(12, task.startTime.hour);
        // The end is the 12:00 gate plus the three hours of TaskTime, so 15:00.
        assertEquals(15, task.endTime.hour);
        assertEquals(0, task.endTime.minute);
    }
}
