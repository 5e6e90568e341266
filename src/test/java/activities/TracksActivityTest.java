/*
 * Writes two IGC tracks with the same fixes, one dated a minute earlier. It checks that the track
 * list shows both with the newer first, and that tapping the second row opens MapsActivity with
 * that file's name in the igcname extra.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatec.AppTestSupport;
import com.rentatec.flyme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TracksActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.startApp();
    }

    @Test
    public void listsTracksNewestFirstAndOpensTheTappedOneOnTheMap() throws Exception {
        // Each fix is latitude, longitude and altitude.
        float[][] fixes = {{46.1f, 14.2f, 900}, {46.2f, 14.3f, 950}};
        File older = AppTestSupport.writeIgc("older.igc", fixes);
        // Backdating by 60000 ms, one minute, keeps the two files' modification times apart even
        // when both are written within the same second.
        older.setLastModified(older.lastModified() - 60000);
        AppTestSupport.writeIgc("newer.igc", fixes);

        TracksActivity tracks = Robolectric.buildActivity(TracksActivity.class).setup().get();
        ListView list = tracks.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Passing null as the recycled view makes the adapter build a fresh row for position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("newer.igc", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // Row 1 is the older file, given the newest-first order checked just above.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(tracks).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("older.igc", next.getStringExtra("igcname"));
    }
}
