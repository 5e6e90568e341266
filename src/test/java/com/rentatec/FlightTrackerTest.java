/*
 * Drives the app through simulated flights with FlightRun and checks the IGC log that the flight
 * recorder writes. The first test flies a launch, four circles and a glide east. It then stops
 * recording through the main menu's confirm dialog, checks the file's header and the format and
 * number of its B records, and reads the file back with TrackSession. The second test launches,
 * then runs the main looper with no fixes until the recorder closes the log by itself and writes
 * an LX line saying GPS is inactive.
 */
package com.rentatec;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rentatec.flyme.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import track.TrackSession;

@RunWith(RobolectricTestRunner.class)
public class FlightTrackerTest {

    /**
     * The name comes from the recorder's current log, so this is called while recording is still
     * on, before the menu stops it.
     */
    private static File logFile() {
        return new File(FlyMeApplication.getInstance().getIgcDirectory(),
                FlyMeApplication.flightRecorder.getLogFileName());
    }

    @Test
    public void gpsFlightIsLoggedAndTheMenuStopsIt() throws Exception {
        FlightRun run = new FlightRun();
        run.launch();
        run.circle(4);
        run.fly(60, 10, 90, 0, -1, 0);
        assertTrue(FlyMeApplication.isRecording());
        File igc = logFile();

        run.activity.menu.findViewById(R.id.mmstop).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirm button run on the main looper before the recording
        // state is checked.
        FlightRun.idle(0.1);
        assertFalse(FlyMeApplication.isRecording());

        List<String> lines = Files.readAllLines(igc.toPath());
        assertTrue(lines.get(0).startsWith("A"));
        // The date record (day, month, year) has to match the start time of FlightRun's clock.
        assertTrue(lines.contains("HFDTE010626"));
        int b = 0;
        for (String l : lines)
            if (l.startsWith("B")) {
                // Time as hhmmss, latitude as 2 degree digits plus 5 milli-minute digits,
                // longitude as 3 plus 5, the A validity flag, then two five-digit altitudes.
                assertTrue(l, l.matches("B\\d{6}\\d{7}N\\d{8}EA\\d{5}\\d{5}"));
                b++;
            }
        // The run feeds 20 + 60 + 96 + 60 = 236 fixes at one a second, so this bound leaves plenty
        // of room.
        assertTrue("B records: " + b, b > 100);
        assertFalse(lines.get(lines.size() - 1).startsWith("G")); // no key, no signature

        TrackSession s = new TrackSession(igc.getPath());
        int last = -1;
        while (s.advance()) {
            assertTrue(s.seconds > last);
            last = s.seconds;
            assertEquals(46.0, s.latitude, 0.01);
            assertEquals(14.0, s.longitude, 0.02);
            assertTrue(s.altitude > 850 && s.altitude < 1100); // 940 to 1132 m GPS less the 48 m geoid
        }
        // The fixes run from 10:00:01 to 10:03:56 in seconds of the day; 233 allows a few trailing
        // fixes to be missing.
        assertTrue(last >= 10 * 3600 + 233); // the last fixes at 10:03:5x
    }

    @Test
    public void gpsSilenceClosesTheLog() throws Exception {
        FlightRun run = new FlightRun();
        run.launch();
        assertTrue(FlyMeApplication.isRecording());
        File igc = logFile();
        // About 1300 s with no fix at all, long enough for the recorder's inactivity check to end
        // the log.
        FlightRun.idle(1300);
        assertFalse(FlyMeApplication.isRecording());
        String text = new String(Files.readAllBytes(igc.toPath()));
        assertTrue(text, text.matches("(?s).*\nLXFMGPS is inactive \\d+s\r\n.*"));
    }
}
