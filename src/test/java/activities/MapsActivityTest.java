/*
 * Tests the track screen: deleting its track, and how a track read in the background is handed to
 * the main thread. Each test starts the app and writes small IGC tracks first. The second test
 * queues a main-thread reader behind map start-up. Once the read is done, the reader records how
 * many points the screen's lists already hold.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.startApp();
    }

    @Test
    public void deletingTheTrackRemovesItsFileAndItsRow() throws Exception {
        float[][] fixes = {{46.1f, 14.2f, 900}, {46.2f, 14.3f, 950}};
        AppTestSupport.writeIgc("keep.igc", fixes);
        File gone = AppTestSupport.writeIgc("gone.igc", fixes);
        // Setting a duration creates a metadata file for the track under igcdata, which the delete
        // must remove as well.
        FlyMeApplication.appState.setDuration("gone.igc", 120);
        File meta = new File(FlyMeApplication.getStorage().getInternalSubdir("igcdata"), "gone.igc");
        assertTrue(meta.isFile());

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class,
                new Intent().putExtra("igcname", "gone.igc")).setup().get();
        shadowOf(maps).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks for confirmation. After confirming and draining the looper, the track file,
        // its metadata and the screen itself are all gone.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(gone.exists());
        assertFalse(meta.exists());
        assertTrue(maps.isFinishing());
        // A freshly built tracks list holds only keep.igc, so the deleted track has no row left.
        TracksActivity tracks = Robolectric.buildActivity(TracksActivity.class).setup().get();
        ListView list = tracks.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("keep.igc", list.getAdapter().getItem(0));
    }

    @Test
    public void theTrackReadInTheBackgroundReachesTheListsOnlyOnTheMainThread() throws Exception {
        AppTestSupport.writeIgc("t.igc", new float[][]{{46.1f, 14.2f, 900}, {46.2f, 14.3f, 950}, {46.3f, 14.4f, 1000}});
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class,
                new Intent().putExtra("igcname", "t.igc")).create().start().postCreate(null).resume();
        MapsActivity maps = controller.get();
        // A one-element array lets the posted lambda report back; -1 would mean the reader never
        // ran.
        int[] seen = {-1};
        // a main-thread reader, as the altitude panel's redraw, queued behind onMapReady
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Polls up to 200 times, 10 ms apart (about 2 s), for maxAltitude to turn
                // non-zero, taken here as the sign that the background read is done.
                for (int i = 0; i < 200 && maps.maxAltitude == 0; i++) Thread.sleep(10); // the read is done
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            seen[0] = maps.points.size();
        });
        controller.visible();
        shadowOf(Looper.getMainLooper()).idle();
        // Zero points at that moment shows the finished read does not fill the shared lists from
        // its own thread. Only after the looper idles are all three fixes in both lists.
        assertEquals("no fix appears while the main thread reads", 0, seen[0]);
        assertEquals(3, maps.points.size());
        assertEquals(3, maps.times.size());
    }
}
