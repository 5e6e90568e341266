/*
 * Row of the task list (TasksActivity): a plain Preference whose title is the task file name.
 * The row of the active task is shown checked.
 */
package feature;

import android.content.Context;
import android.preference.CheckBoxPreference;

public class TaskPreference extends CheckBoxPreference {

    /** True for the row of the task that is currently active. */
    public boolean active;

    public TaskPreference(Context context) {
        super(context);
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        // A click opens the task menu (the click listener); it does not toggle the check mark.
    }

    @Override
    protected void onAttachedToHierarchy(android.preference.PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        setChecked(active);
    }
}
