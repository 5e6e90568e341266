/*
 * Puts the pilot at 45.975N, writes and loads one restricted airspace, ALPHA, between 46:01 and
 * 46:03 N, and draws an AirspaceField onto a text-recording canvas. Far away the field stays
 * quiet. After flying north towards ALPHA's south side, it shows the alert text and starts one
 * AlertSound. Flying closer still starts no second sound.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentatec.AppTestSupport;
import com.rentatec.FlightRun;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the airspace grid is drawn into a bitmap and read back
public class AirspaceFieldTest {

    /**
     * Counts live threads whose stack contains an AlertSound frame, standing in for sounds being
     * played; a sound thread that has already finished no longer counts.
     */
    private static long alertSounds() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> {
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("com.rentatec.AlertSound")) return true;
            return false;
        }).count();
    }

    @Test
    public void flyingIntoTheSideOfAnAirspaceWarnsOnce() throws Exception {
        FlightRun run = new FlightRun();
        run.lat = 45.975;
        run.fix(0, 0, 0);
        File dir = new File(FlyMeApplication.getStorage().getExternalSubdir("airspaces"));
        Files.write(new File(dir, "alpha.txt").toPath(), ("AC R\nAN ALPHA\nAL GND\nAH 3000m MSL\n"
                + "DP 46:01:00 N 013:58:00 E\nDP 46:01:00 N 014:02:00 E\n"
                + "DP 46:03:00 N 014:02:00 E\nDP 46:03:00 N 013:58:00 E\n").getBytes());
        Settings.setAirspaceFiles(Collections.singleton("alpha.txt"));
        FlyMeApplication.closeSession(); // as leaving the airspace screen does
        AppTestSupport.waitFor(() -> FlyMeApplication.airspaceManager.getAirspaces().size() == 1);

        AirspaceField field = new AirspaceField(run.activity.layout);
        // The size is set before layout so the field lays out for a 300 by 200 box.
        field.width = 300;
        field.height = 200;
        field.layout();
        GoalFieldsTest.TextCanvas canvas = new GoalFieldsTest.TextCanvas();
        field.draw(canvas); // 4 km south of it: quiet
        assertEquals(0, alertSounds());

        run.fly(80, 40, 0, 0, 0, 0); // 3.2 km north, towards its south side
        field.nextRefresh = 0; // the box looks for the nearest airspace every 30 s
        field.draw(canvas);
        FlightRun.idle(2);
        field.draw(canvas);
        // The collected texts are the failure message, so a missing alert shows what was drawn
        // instead.
        assertTrue(canvas.texts.toString(), canvas.texts.contains(FlyMeApplication.resourceText(com.rentatec.flyme.R.string.alert)));
        assertEquals("ALPHA", field.label);

        // ALPHA has already warned once, so a closer approach must not warn again.
        run.fly(40, 10, 0, 0, 0, 0); // closer still: the same airspace warns no more
        field.nextRefresh = 0;
        field.draw(canvas);
        // Gives a second sound time to start, if one would, before the count.
        Thread.sleep(300);
        assertEquals(1, alertSounds());
    }
}
