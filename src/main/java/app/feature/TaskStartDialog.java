/*
 * Lets the user edit a task's start time and start mode. open() wires task and activity before
 * buildView reads them. OK stores the picked hour, minute and mode on the Task, tells the
 * TaskActivity that the task changed, refreshes it, and closes the dialog.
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

public class TaskStartDialog extends Dialog 
{
    Task task;
    TaskActivity activity;

    public TaskStartDialog( Context context ) {
        super( context );
    }
    
    public static void open( TaskActivity activity, Task task ) {
        TaskStartDialog dlg = new TaskStartDialog( activity );
        dlg.task = task;
        dlg.activity = activity;
        dlg.buildView();
    }

	private void buildView() {
        setContentView( R.layout.dialog_task_start );
        setTitle( R.string.task_start );

        final TimePicker timePicker = (TimePicker)findViewById( R.id.dlg_task_start_time );
        timePicker.setIs24HourView( true );
        timePicker.setCurrentHour(task.startTime.hour);
        timePicker.setCurrentMinute(task.startTime.minute);

        final Spinner mode = (Spinner)findViewById( R.id.dlg_task_start_mode );
        mode.setSelection( task.inOrder ? 0 : 1 );


        Button ok = (Button)findViewById( R.id.dialogTaskStartOK );
        ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View arg0 ) {
                // Exceptions here are swallowed and the dialog still closes, so the task may be
                // left partly updated.
                try {
                    // Only hour and minute change. Task.reset later normalizes startTime and
                    // converts it into startMillis.
                    task.startTime.hour = timePicker.getCurrentHour();
                    task.startTime.minute = timePicker.getCurrentMinute();
                    task.inOrder = mode.getSelectedItemPosition() == 0; 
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
