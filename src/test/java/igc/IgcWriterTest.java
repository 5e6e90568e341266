/*
 * Writes one fix to an IGC file, with and without a signing key, and checks the date and time-zone
 * headers, the B record and whether a G signature line ends the file.
 */
package igc;

import static org.junit.Assert.*;

import geo.GeoPoint;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IgcWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<String> log(File f, String key) throws Exception {
        IgcWriter w = new IgcWriter(f.getPath(), 7200, key);
        GeoPoint p = new GeoPoint(-33.5f, -70.25f);
        p.altitude = 812;
        p.time = 1749985200000L; // 2025-06-15 11:00:00 UTC
        w.writeFix(p, 790.4f);
        w.close();
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void signsOnlyWithAKey() throws Exception {
        List<String> plain = log(tmp.newFile("a.igc"), "");
        assertTrue(plain.contains("HFDTE150625"));
        // The 7200 s offset given to the writer appears as 2.00 hours.
        assertTrue(plain.contains("HFTZNTIMEZONE:2.00"));
        // B record: time 110000 UTC, 33°30.000' S, 070°15.000' W, validity A, pressure altitude
        // 00790 from 790.4, and GPS altitude 00812.
        assertTrue(plain.contains("B1100003330000S07015000WA0079000812"));
        assertFalse(plain.get(plain.size() - 1).startsWith("G"));

        List<String> signed = log(tmp.newFile("b.igc"), "c2VjcmV0");
        assertTrue(signed.get(signed.size() - 1).matches("G[0-9A-F]{32}"));
        assertEquals(plain.size() + 2, signed.size());
    }
}
