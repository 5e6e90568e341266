/*
 * Shows each file in the external "tasks" directory as a preference entry and offers a menu per
 * entry to activate, edit, delete, map or demo the task, and can import new task files. onResume
 * registers a local broadcast receiver and rebuilds the list, and onPause unregisters it.
 * populateTaskList fills the static preferenceScreen that the fragment's onCreate assigns, so the
 * list can only be built once that fragment exists. selectedTaskName carries the clicked entry
 * from its click listener to the task menu and the delete dialog. taskCounter is raised while
 * listing files, so createNewTask proposes a "task-N" name above every numbered name seen.
 */
package activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.feature.BuildDemoTask;
import feature.TaskPreference;
import app.feature.Task;
import app.feature.TaskParser;
import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.Helper;
import com.rentatec.flyme.R;
import dialogmenu.DialogMenu;

import java.io.File;
import java.io.IOException;

public class TasksActivity extends BaseActivity
{
    /**
     * Loads the preference layout and publishes its screen through the static field, which the
     * activity then fills with task entries.
     */
    public static class TaskListFragment extends PreferenceFragment
    {
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.activity_tasks);

            // Each new fragment instance overwrites this static reference, and populateTaskList
            // always writes into the latest one.
            preferenceScreen = getPreferenceScreen();
        }
    }



    /**
     * Static, so it outlives the activity; listTaskFiles raises it to the highest N of any
     * "task-N" file. For example, files task-2.cup and task-7.cup set it to 7, so the next new
     * task is named task-8.
     */
    public static int taskCounter = 0;

    static PreferenceScreen preferenceScreen;

    /**
     * Holds a full file name including any extension, because preference keys are the full names
     * returned by listTaskFiles.
     */
    String selectedTaskName = null;


    @Override
    protected void onPause()
    {
        // Unregisters the receiver created in onResume, so only one receiver is registered while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        receiver = null;

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // register receiver
        receiver = new DemoTaskReceiver();
        // Only local broadcasts with the action "local-action" reach DemoTaskReceiver.
        IntentFilter filter = new IntentFilter("local-action");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // reload task list
        reloadTasks();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt on every call, and clearing it first keeps items from being added
        // twice.
        menu.clear();

        // Item ids 40, 50 and 51 are the ones matched in onOptionsItemSelected.
        menu.add(1, 40, 4, FlyMeApplication.resourceText(R.string.new_task));

        menu.add(1, 50, 5, FlyMeApplication.resourceText(R.string.load_task_cloud));
        menu.add(1, 51, 6, FlyMeApplication.resourceText(R.string.load_task_sdcard));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {

            case 40:
                createNewTask();
                break;

            case 50:
                // The type 9 is passed as an extra to the cloud picker; openFilePicker does not
                // use its argument.
                openCloudPicker(9);
                break;

            case 51:
                openFilePicker(9);
                break;
        }

        // Handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void openCloudPicker(int type)
    {
        Intent intent = new Intent(this, CloudPickerActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void openFilePicker(int type)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chosen file comes back through onActivityResult under request code 12347.
        startActivityForResult(intent, 12347);
    }

    private void createNewTask()
    {
        // add one to task counter
        taskCounter++;

        // new activity
        Intent i = new Intent(this, TaskActivity.class);
        // The counter is incremented before use, so a counter of 7 yields "task-8".
        i.putExtra("taskname", "task-" + taskCounter);
        startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(FlyMeApplication.getStorage().getRelativeExternal("tasks"));

        // The fragment only inflates an empty screen; entries are added later by populateTaskList.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new TaskListFragment()).commit();
    }


    private BroadcastReceiver receiver;

    private class DemoTaskReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra reads as 0; only event 15 starts the demo replay.
            int event = intent.getIntExtra("event", 0);

            if (event == 15) {

                // Replays demo-task.igc from the IGC directory, then opens MainActivity and closes
                // this list.
                String filename = FlyMeApplication.getInstance().getIgcDirectory() + "/demo-task.igc";

                FlyMeApplication.getInstance().startReplay(filename);

                // switch to main activity
                Intent i = new Intent(TasksActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }
    }


    void reloadTasks()
    {
        populateTaskList();
    }


    /**
     * Rebuilds the screen from scratch: it parses each listed file, skips any file that fails to
     * parse or has no points, and adds one clickable entry per remaining task.
     */
    private void populateTaskList()
    {
        // read complete list of all tasks
        String taskNames[] = listTaskFiles();

        // clear preference screen
        preferenceScreen.removeAll();

        // add all tasks
        for (int i = 0; i < taskNames.length; i++) {

            // read task from file
            Task task = TaskParser.parse(taskNames[i]);

            // skip if failed
            if (task == null || task.points.size() == 0)
                continue;

            // create new preference
            TaskPreference preference = new TaskPreference(this);

            // The key is what the click listener copies into selectedTaskName for the task menu.
            preference.setKey(taskNames[i]);

            // check if this task is active
            if (Task.current != null && taskNames[i].equals(Task.current.name))
                preference.active = true;

            preference.setTitle(taskNames[i]);
            // The summary joins the first point's name with the task's total length in the current
            // distance unit.
            preference.setSummary(
                    task.points.get(0).name + ", "
                            + Format.formatDistance(task.totalLength()) + " "
                            + Format.getDistanceUnit());

            // setup click listener
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            selectedTaskName = preference.getKey();
                            requestTaskMenu(TasksActivity.this);
                            // Returning false leaves the click unconsumed, so the default
                            // preference handling still runs.
                            return false;
                        }
                    });

            // add to preferences
            preferenceScreen.addPreference(preference);
        }
    }


    /**
     * Returns full file names including ".cup"; the stripped names only feed the taskCounter
     * update. If the directory is missing or cannot be read, it returns an empty array.
     */
    String[] listTaskFiles()
    {
        String taskDirectoryName = FlyMeApplication.getStorage().getExternalSubdir("tasks");
        File dir = new File(taskDirectoryName);

        File[] files = dir.listFiles();

        // empty list on failure
        if (files == null)
            return new String[0];

        // Indexes match files, which lets the second loop overwrite each stripped name with its
        // full name.
        String[] filenames = new String[files.length];

        // strip .cup extension
        for (int i = 0; i < files.length; i++) {

            String filename = files[i].getName(); // including .cup

            if (filename.endsWith(".cup"))
                filenames[i] = filename.substring(0, filename.length() - 4);
            else
                filenames[i] = filename;

            // check if new highest task counter
            if (filenames[i].startsWith("task-")) {
                try {
                    // "task-12.cup" strips to "task-12" and parses 12; a non-numeric suffix such
                    // as "task-a" throws and is ignored.
                    int number = Integer.parseInt(filenames[i].substring(5));
                    if (number > taskCounter)
                        taskCounter = number;
                } catch (Exception ex) { }
            }
        }

        // return the full file names
        for (int i = 0; i < files.length; i++)
            filenames[i] = files[i].getName();

        return filenames;
    }


    /**
     * Static wrappers let the anonymous menu and listeners reach the private dialog methods of a
     * given activity.
     */
    static void requestDelete(TasksActivity activity)
    {
        activity.showDeleteDialog();
    }

    static void requestTaskMenu(TasksActivity activity)
    {
        activity.showTaskMenu();
    }


    private void showDeleteDialog()
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete)
                        .setMessage(FlyMeApplication.resourceText(R.string.sure_delete_file) + selectedTaskName + "?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog can outlive the selection, so a null name makes the
                                // confirmation do nothing.
                                if (selectedTaskName != null) {

                                    // remove task file
                                    String pathname = FlyMeApplication.getStorage().getExternalPathOf("tasks/" + selectedTaskName);

                                    try {
                                        // The path is built as "tasks/" plus the selected full
                                        // file name under external storage.
                                        File file = new File(pathname);
                                        file.delete();
                                    } catch (Exception e) { }

                                    // if this was the active task then deactivate
                                    if (Task.current != null && selectedTaskName.equals(Task.current.name))
                                        Task.load(null);

                                    // no task anymore
                                    selectedTaskName = null;

                                    // repopulate task list
                                    reloadTasks();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, null);

        builder.show();
    }

    /**
     * Returns early when no entry has been clicked; otherwise builds a menu titled with the task
     * name, whose item ids are handled in onItemSelected.
     */
    private void showTaskMenu()
    {
        // nothing selected?
        if (selectedTaskName == null)
            return;

        DialogMenu dialogMenu;

        dialogMenu = new DialogMenu(this, selectedTaskName) {
            @Override
            public boolean onItemSelected(int id) {
                switch (id) {

                    case 10:

                        Intent i = new Intent(TasksActivity.this, TaskActivity.class);
                        i.putExtra("taskname", selectedTaskName);
                        TasksActivity.this.startActivity(i);

                        break;

                    case 30:
                        requestDelete(TasksActivity.this);
                        break;

                    case 40:

                        Bundle b = new Bundle();
                        b.putString("taskname", selectedTaskName);

                        Intent intent = new Intent(TasksActivity.this, MapsActivity.class);
                        intent.putExtras(b);

                        TasksActivity.this.startActivity(intent);
                        break;

                    case 50:

                        // Makes the selected task current, replacing any active one, and starts
                        // the demo builder only if loading succeeded.
                        Task.load(selectedTaskName);

                        if (Task.current != null)
                            BuildDemoTask.start(TasksActivity.this);

                        break;

                    case 20:

                        // Toggles the task: selecting the active task deactivates it, and any
                        // other task becomes the active one.
                        if (Task.current != null && Task.current.name.equals(selectedTaskName)) {
                            Task.load(null);
                        } else {
                            Task.load(selectedTaskName);
                        }

                        // Rebuilding the list refreshes each entry's active flag.
                        reloadTasks();
                        break;
                }

                return true;
            }
        };

        // activate or deactivate entry
        boolean active = (Task.current != null && Task.current.name.equals(selectedTaskName));

        // The label uses the same active test as case 20, so it always names the action the toggle
        // will take.
        dialogMenu.addItem(20, FlyMeApplication.resourceText(active ? R.string.deactivate : R.string.activate));
        dialogMenu.addItem(10, FlyMeApplication.resourceText(R.string.edit));
        dialogMenu.addItem(50, FlyMeApplication.resourceText(R.string.demo));
        dialogMenu.addItem(30, FlyMeApplication.resourceText(R.string.delete));
        dialogMenu.addItem(40, FlyMeApplication.resourceText(R.string.show_map));

        // now show menu
        dialogMenu.showMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Only the file picker's request with returned data is handled, and resultCode is not
        // checked.
        if (requestCode == 12347 && resultData != null) {

            Uri uri = resultData.getData();
            String filename = Helper.getFileName(this, uri);
            String directory = FlyMeApplication.getStorage().getExternalSubdir("tasks");
            String path = directory + "/" + filename;

            try {
                // Canonical paths resolve ".." and links, so a name such as "../x.cup" falls
                // outside the tasks directory. That case throws, the exception is logged, and
                // nothing is copied.
                File base = new File(directory).getCanonicalFile();
                File target = new File(path).getCanonicalFile();
                if (!target.getPath().startsWith(base.getPath() + File.separator))
                    throw new IOException("invalid file name: " + filename);

                Helper.copyUriToFile(this, uri, path);
            } catch (IOException ex) {
                FlyMeApplication.logException(ex);
            }

            // Skips super and does not reload here; onResume, which follows the return from the
            // picker, rebuilds the list.
            return;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }
}
