/*
 * Builds a three-turnpoint task through the editor screen and checks that it round trips through
 * its file. Setup restricts the waypoints to demo-waypoints.cup and reloads the track list. The
 * test then picks each turnpoint in the add-point dialog by its position in trackList, which
 * assumes the dialog lists points in that order. After saving, it parses the saved file and
 * compares points and length, then resumes the task list and checks the new row's summary.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.feature.Task;
import app.feature.TaskParser;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashSet;

import types.PoiPoint;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        // With a single waypoint file selected, reloading fills trackList with only its points,
        // which the index lookups below rely on.
        Settings.setWaypointFiles(new HashSet<>(Collections.singleton("demo-waypoints.cup")));
        FlyMeApplication.reloadTrackList();
    }

    /**
     * Returns the first entry with that name, so a duplicate name always resolves to its earliest
     * position. Every entry is assumed to be a PoiPoint, and a missing name fails with the name as
     * the message.
     */
    private static int waypointIndex(String name) {
        for (int i = 0; i < FlyMeApplication.trackList.size(); i++)
            if (((PoiPoint) FlyMeApplication.trackList.get(i)).name.equals(name)) return i;
        throw new AssertionError(name);
    }

    @Test
    public void aNewTaskOfThreeTurnpointsIsSavedListedWithItsLengthAndReadsBackEqual() {
        ActivityController<TasksActivity> list = Robolectric.buildActivity(TasksActivity.class).setup();
        // Clicks the task list's menu item with id 40 and takes the intent it starts, which opens
        // the editor.
        shadowOf(list.get()).clickMenuItem(40);
        Intent edit = shadowOf(list.get()).getNextStartedActivity();
        // Building the editor from that intent gives it the taskname extra that is read back as
        // the file name below.
        TaskActivity editor = Robolectric.buildActivity(TaskActivity.class, edit).setup().get();
        String[] names = {"Kobala", "Kobarid", "Stol"};
        for (String name : names) {
            editor.onClickAddPoint(null);
            // Each add opens a new dialog, so the latest one is the one just opened, and the
            // chosen row is that waypoint's trackList index.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(waypointIndex(name));
        }
        editor.onClickSave(null);
        // Saving closes the editor.
        assertTrue(editor.isFinishing());

        String file = edit.getStringExtra("taskname") + ".cup";
        Task back = TaskParser.parse(file);
        assertEquals(3, back.points.size());
        for (int i = 0; i < 3; i++) {
            PoiPoint wp = (PoiPoint) FlyMeApplication.trackList.get(waypointIndex(names[i]));
            assertEquals(names[i], back.points.get(i).name);
            // A tolerance of 1e-4 degrees, about 11 m of latitude, allows for the precision the
            // file keeps for coordinates.
            assertEquals(wp.lat, back.points.get(i).lat, 1e-4);
            assertEquals(wp.lon, back.points.get(i).lon, 1e-4);
            // None of the points was given a radius in the editor, so 0.4 is the radius each one
            // gets when added this way.
            assertEquals(0.4f, back.points.get(i).radius, 1e-6);
        }
        assertEquals(editor.task.totalLength(), back.totalLength(), 0.01);

        // Going through pause and resume makes the list show the file saved while it was in the
        // background.
        list.pause().resume();
        PreferenceFragment fragment = (PreferenceFragment) list.get().getFragmentManager().findFragmentById(android.R.id.content);
        Preference row = fragment.findPreference(file);
        // The summary is the first turnpoint's name, a comma, then the formatted total length and
        // the distance unit, e.g. "Kobala, 12.3 km".
        assertEquals("Kobala, " + Format.formatDistance(back.totalLength()) + " " + Format.getDistanceUnit(),
                row.getSummary().toString());
    }
}
