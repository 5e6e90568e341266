package app.feature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import activities.MainActivity;
import activities.TasksActivity;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;

import geo.Projection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import track.TrackSession;

@RunWith(RobolectricTestRunner.class)
public class DemoTaskBuilderTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.writeTask("three.cup");
    }

    @After
    public void tearDown() {
        FlyMeApplication.getInstance().stopReplay();
    }

    @Test
    public void theDemoFlightPassesEveryTurnpointInTurnAndIsReplayed() throws Exception {
        TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
        AppTestSupport.chooseFromTaskMenu(tasks, "three.cup", 2); // demo
        AppTestSupport.waitFor(FlyMeApplication::isReplaying);
        assertEquals(MainActivity.class.getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());

        File igc = new File(FlyMeApplication.getInstance().getIgcDirectory(), "demo-task.igc");
        TrackSession flight = new TrackSession(igc.getPath());
        int reached = 0;
        while (flight.advance() && reached < Task.current.points.size()) {
            RoutePoint p = Task.current.points.get(reached);
            if (Projection.distance(flight.latitude, flight.longitude, p.lat, p.lon) < p.radius) reached++;
        }
        flight.close();
        assertEquals(3, reached);
    }
}
