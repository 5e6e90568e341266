/*
 * Feeds one flight state to the app and checks that the detailed status screen shows its latitude
 * to four decimals, its longitude, and its GPS altitude corrected for the geoid.
 */
package activities;

import static org.junit.Assert.assertEquals;

import com.rentatec.AppTestSupport;
import com.rentatec.FlightRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetailedStatusActivityTest {

    @Test
    public void showsTheValuesOfTheFixHandedToTheApp() throws Exception {
        FlightRun run = new FlightRun();
        run.lat = 46.12345;
        run.alt = 1234;
        run.fly(5, 10, 0, 0, 0, 0); // the geoid lies 48 m above the ellipsoid there

        ActivityController<DetailedStatusActivity> c = Robolectric.buildActivity(DetailedStatusActivity.class).setup();
        DetailedStatusActivity status = c.get();
        // Waits until the latitude view holds more than one character, a sign that the screen has
        // the fix.
        AppTestSupport.waitFor(() -> status.latitudeView.getText().length() > 1);
        assertEquals(String.format("%.4f", (float) run.lat), status.latitudeView.getText().toString());
        assertEquals("14.0000", status.longitudeView.getText().toString());
        // The fix is 1234 m above the ellipsoid; minus the 48 m geoid height that gives 1186 m,
        // shown behind the calibration prefix.
        assertEquals("(calib...) 1186 m", status.gpsAltitudeView.getText().toString());
        c.pause().stop().destroy();
    }
}
