/*
 * Writes a four-fix IGC file, starts a replay of it, and polls the current fix until the replay
 * ends by itself, checking that each fix's altitude appears once and in file order.
 */
package com.rentatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackReplayerTest {

    @Before
    public void setUp() {
        // startApp stops any replay, unloads the task and empties the igc directory before each
        // test.
        AppTestSupport.startApp();
    }

    @Test
    public void replayMovesTheCurrentFixThroughTheTrackAndEndsByItself() throws Exception {
        float[][] fixes = {{46.10f, 14.20f, 900}, {46.11f, 14.21f, 920}, {46.12f, 14.22f, 940}, {46.13f, 14.23f, 960}};
        File igc = AppTestSupport.writeIgc("replay.igc", fixes);

        // The altitude held before the replay starts; it is skipped so that only replayed fixes
        // are recorded.
        int before = FlyMeApplication.currentFix.altitude;
        FlyMeApplication.getInstance().startReplay(igc.getPath());
        assertTrue(FlyMeApplication.isReplaying());
        ArrayList<Integer> seen = new ArrayList<>();
        AppTestSupport.waitFor(() -> {
            int alt = FlyMeApplication.currentFix.altitude;
            // An altitude is recorded only while replaying and only when it differs from the last
            // one recorded, so a fix seen on several polls counts once.
            if (FlyMeApplication.isReplaying() && alt != before && (seen.isEmpty() || seen.get(seen.size() - 1) != alt)) seen.add(alt);
            return !FlyMeApplication.isReplaying();
        });

        // writeIgc puts the same value in both altitude fields, so the replay must yield 900, 920,
        // 940 and 960 unchanged.
        assertEquals("[900, 920, 940, 960]", seen.toString());
        assertFalse(FlyMeApplication.isReplaying());
    }
}
