/*
 * Checks that a task file offered by the server can be picked from the tasks screen and then shows
 * up in its list. The test writes a task locally and moves it under the server's root. It opens
 * the picker through the tasks menu, waits for the one entry and taps it. After the picker
 * finishes, it reloads the tasks screen and looks the task up by file name.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CloudPickerActivityTest {
    @Rule public AppTestSupport.Server server = new AppTestSupport.Server();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
    }

    @Test
    public void aTaskDownloadedFromTheServerAppearsInTheList() throws Exception {
        AppTestSupport.writeTask("cloud.cup");
        File offered = new File(server.getRoot(), "files/flyme/tasks/cloud.cup");
        offered.getParentFile().mkdirs();
        File local = new File(FlyMeApplication.getStorage().getExternalSubdir("tasks"), "cloud.cup");
        // A move rather than a copy leaves no local file, so finding the task later shows it came
        // back through the picker.
        local.renameTo(offered);

        ActivityController<TasksActivity> tasks = Robolectric.buildActivity(TasksActivity.class).setup();
        // The intent the menu starts is caught rather than run, so the picker is built from that
        // intent on the next lines.
        shadowOf(tasks.get()).clickMenuItem(50);
        Intent pick = shadowOf(tasks.get()).getNextStartedActivity();
        assertEquals(9, pick.getIntExtra("type", 0));
        CloudPickerActivity picker = Robolectric.buildActivity(CloudPickerActivity.class, pick).setup().get();
        ListView files = picker.findViewById(R.id.list);
        // The list fills only once the server answers, so the test waits for an adapter holding
        // exactly one entry.
        AppTestSupport.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        shadowOf(files).performItemClick(0);
        AppTestSupport.waitFor(picker::isFinishing);

        // The tasks screen is paused and resumed so it can pick up the new file. The file name is
        // then used as the preference key.
        tasks.pause().resume();
        PreferenceFragment list = (PreferenceFragment) tasks.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(list.findPreference("cloud.cup"));
    }
}
