/*
 * Before each test, writes three.cup. The test loads it as the current task, deletes it through
 * the task list's menu and the confirm dialog, and then checks that the file, the current task,
 * the navigator's active flag and the list row are all gone.
 */
package activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;

import app.feature.Task;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.writeTask("three.cup");
    }

    @Test
    public void deletingTheActiveTaskRemovesItsFileAndDeactivatesIt() {
        Task.load("three.cup");
        // The task must be active first, so the later false shows that deleting deactivated it.
        assertTrue(FlyMeApplication.navigator.active);
        TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
        // The menu position is 3 in the menu that chooseFromTaskMenu opens for that row.
        AppTestSupport.chooseFromTaskMenu(tasks, "three.cup", 3); // delete
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm button posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(FlyMeApplication.getStorage().getExternalSubdir("tasks"), "three.cup").exists());
        assertNull(Task.current);
        assertFalse(FlyMeApplication.navigator.active);
        PreferenceFragment list = (PreferenceFragment) tasks.getFragmentManager().findFragmentById(android.R.id.content);
        // Rows are keyed by file name, so a null lookup means the list was rebuilt without the
        // deleted task.
        assertNull(list.findPreference("three.cup"));
    }
}
