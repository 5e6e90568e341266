/*
 * Reads small IGC files through TrackSession.advance and checks the decoded fixes, the time-zone
 * offset stored in a TrackState, the start and end seconds, and that malformed B lines are
 * skipped. A second file checks the minimum spacing between kept fixes and that time keeps
 * counting past midnight.
 */
package track;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsFixesAndSkipsABadLine() throws Exception {
        File igc = tmp.newFile("t.igc");
        Files.write(igc.toPath(), ("AXXX001\r\nHFDTE150625\r\nHFTZNTIMEZONE:2.00\r\n"
                + "B1100004600000N01400000EA0100001012\r\n"
                + "B11000246X0500N01400600EA0100501015\r\n"   // garbled latitude: skipped
                + "B1100044600900S01401200WA0101001020\r\n"
                + "B110006\r\n"                               // cut short: skipped
                + "LXFMtrackType 2\r\n").getBytes("ISO-8859-1"));
        TrackState state = new TrackState();
        TrackSession s = new TrackSession(igc.getPath(), 0, state);

        assertTrue(s.advance());
        // The first B record is 110000, 46°00.000' N, 014°00.000' E, pressure altitude 01000 and
        // GPS altitude 01012; the session must report the GPS one.
        assertEquals(46.0f, s.latitude, 1e-5);
        assertEquals(14.0f, s.longitude, 1e-5);
        assertEquals(1012, s.altitude);
        assertEquals(39600, s.seconds);
        assertEquals(1749985200000L, s.currentTime); // 2025-06-15 11:00:00 UTC
        assertEquals(7200, state.timeOffsetSec);

        assertTrue(s.advance());
        // 46°00.900' S is -(46 + 0.9/60) = -46.015, and 014°01.200' W is -(14 + 1.2/60) = -14.02.
        assertEquals(-46.015f, s.latitude, 1e-5);
        assertEquals(-14.02f, s.longitude, 1e-5);
        assertEquals(1020, s.altitude);
        assertEquals(39604, s.seconds);
        assertEquals(4, s.endTime - s.startTime);

        assertFalse(s.advance());
        s.close();
    }

    @Test
    public void samplingAndMidnight() throws Exception {
        File igc = tmp.newFile("m.igc");
        Files.write(igc.toPath(), ("HFDTE150625\r\n"
                + "B2359504600000N01400000EA0100001012\r\n"
                + "B2359584600000N01400000EA0100001012\r\n"   // within 30 s of the last kept: dropped
                + "B0000254600000N01400000EA0100001012\r\n").getBytes("ISO-8859-1"));
        TrackSession s = new TrackSession(igc.getPath(), 30, null);
        assertTrue(s.advance());
        assertTrue(s.advance());
        // 235950 is 86390 s. 235958 comes 8 s later, under the 30 s spacing. 000025 falls after
        // midnight, so it counts as 25 + 86400 = 86425 and the span is 35 s.
        assertEquals(86425, s.seconds); // past midnight the day goes on
        assertEquals(35, s.endTime - s.startTime);
        assertFalse(s.advance());
    }
}
