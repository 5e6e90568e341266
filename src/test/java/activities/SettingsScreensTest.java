/*
 * Robolectric tests for the options and other-options preference screens. The first test taps each
 * entry through its click listener, checks which activity the resulting intent names, and runs
 * that screen through its whole lifecycle so it opens and closes without throwing. The second test
 * changes the vario stabilizer checkbox and the recording interval. It then checks that Settings2
 * holds the new values only after the screen is paused.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.rentatec.FlightRun;
import com.rentatec.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Each preference screen hosts its fragment in android.R.id.content, so the fragment is looked
     * up there and cast to PreferenceFragment.
     */
    private static PreferenceFragment fragment(Activity screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the entry and opens the screen it starts; returns the intent. */
    private static Intent tap(Activity screen, String key) {
        Preference entry = fragment(screen).findPreference(key);
        // Calls the entry's click listener directly instead of clicking a view; an entry without a
        // listener fails here with a NullPointerException.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        // Takes the newest queued intent off the shadow's queue; if the tap started nothing this
        // is null and the next line throws.
        Intent started = shadowOf(screen).getNextStartedActivity();
        // An implicit intent such as the ACTION_VIEW one has no component, so nothing is built and
        // it is only returned.
        if (started.getComponent() != null) {
            Class<? extends Activity> cls;
            try {
                // A component naming a class that is not an Activity fails in asSubclass with
                // ClassCastException rather than as an assertion.
                cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Driving the target through setup, pause, stop and destroy makes a crash in any of
            // those callbacks fail the test that tapped it.
            Robolectric.buildActivity(cls, started).setup().pause().stop().destroy();
        }
        return started;
    }

    @Test
    public void eachSettingsScreenOpensAndEachEntryOpensItsScreen() {
        new FlightRun();
        Activity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertEquals(WaypointsActivity.class.getName(), tap(options, "waypoints").getComponent().getClassName());
        assertEquals(TasksActivity.class.getName(), tap(options, "tasks").getComponent().getClassName());
        assertEquals(AirspacesActivity.class.getName(), tap(options, "airspaces").getComponent().getClassName());
        assertEquals(AccountsActivity.class.getName(), tap(options, "accounts").getComponent().getClassName());
        assertEquals(OtherOptionsActivity.class.getName(), tap(options, "other_options").getComponent().getClassName());

        Activity other = Robolectric.buildActivity(OtherOptionsActivity.class).setup().get();
        assertEquals(UnitsOptionsActivity.class.getName(), tap(other, "units").getComponent().getClassName());
        assertEquals(LivetrackOptionsActivity.class.getName(), tap(other, "livetrack_options").getComponent().getClassName());
        assertEquals(DetailedStatusActivity.class.getName(), tap(other, "detailed_status").getComponent().getClassName());
        assertEquals(OfflineMaps.class.getName(), tap(other, "offline_maps").getComponent().getClassName());
        // The privacy policy entry starts an implicit view intent, so its action is checked
        // instead of a class name.
        assertEquals(Intent.ACTION_VIEW, tap(other, "privacy_policy").getAction());
    }

    @Test
    public void varioAndRecordingChangesReachSettings2OnLeaving() {
        new FlightRun();
        ActivityController<OtherOptionsActivity> c = Robolectric.buildActivity(OtherOptionsActivity.class).setup();
        CheckBoxPreference stabilizer = (CheckBoxPreference) fragment(c.get()).findPreference("vario_stabilizer");
        // Inverting whatever the checkbox shows makes the change real for any default value.
        boolean stable = !stabilizer.isChecked();
        stabilizer.setChecked(stable);
        ListPreference interval = (ListPreference) fragment(c.get()).findPreference("recording_interval");
        interval.setValue("5");
        // Before the screen is left, Settings2 still holds the old interval, so the checks after
        // pause show that leaving copies the value.
        assertNotEquals(5, Settings2.recordingInterval);
        c.pause();
        assertEquals(stable, Settings2.varioStabilizer);
        assertEquals(5, Settings2.recordingInterval);
    }
}
