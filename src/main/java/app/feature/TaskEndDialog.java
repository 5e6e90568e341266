/*
 * Lets the user edit a task's end time and goal type. open() sets task and activity before
 * buildView reads them, then shows the dialog. OK writes the picked hour, minute and goal type
 * into the Task, tells the TaskActivity that the task changed, refreshes it, and closes.
 */
package app.feature;

import activities.TaskActivity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.rentatec.flyme.R;

public class TaskEndDialog extends Dialog 
{
    Task task;
    TaskActivity activity;

    public TaskEndDialog( Context context ) {
        super( context );
    }
    
    public static void open( TaskActivity activity, Task task ) {
        TaskEndDialog dlg = new TaskEndDialog( activity );
        dlg.task = task;
        dlg.activity = activity;
        dlg.buildView();
    }

	private void buildView() {
        setContentView( R.layout.dialog_task_end );
        setTitle( R.string.task_end );
        
        final TimePicker timePicker = (TimePicker)findViewById( R.id.dlg_task_end_time );
        timePicker.setIs24HourView( true );
        // The picker starts from the task's current end time, in 24-hour form.
        timePicker.setCurrentHour(task.endTime.hour);
        timePicker.setCurrentMinute(task.endTime.minute);

        final Spinner goalType = (Spinner)findViewById( R.id.dlg_task_goal_type );
        goalType.setSelection( task.lineGoal ? 0 : 1  );
        
        Button ok = (Button)findViewById( R.id.dialogTaskStartOK );
        ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View arg0 ) {
                // Any exception from these updates or the activity callbacks is swallowed and the
                // dialog still closes, so earlier fields may already have been changed.
                try {
                    // Only hour and minute are replaced; the other fields of endTime stay as they
                    // were.
                    task.endTime.hour = timePicker.getCurrentHour();
                    task.endTime.minute = timePicker.getCurrentMinute();
                    task.lineGoal = goalType.getSelectedItemPosition() == 0; 
                    activity.onTaskChanged();
                    activity.refresh();                    
                } catch (Exception e) {
                }
                dismiss();
            }
        } );

        show();
    }

}
