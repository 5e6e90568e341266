/*
 * Shows a non-cancelable spinner dialog, builds a demo flight for Task.current on a background
 * thread, then dismisses the dialog and broadcasts an event if the build succeeded. start() sets
 * the activity and opens the dialog before execute(). doInBackground delegates to buildDemo and
 * onPostExecute to finishBuild.
 */
package app.feature;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import java.io.IOException;

public class BuildDemoTask extends AsyncTask<Void, Void, Boolean> 
{
  private ProgressDialog _progressDialog;
  private Activity activity;

  public static void start( Activity activity ) 
  {
	BuildDemoTask task = new BuildDemoTask();
	task.activity = activity;
    // The dialog must exist before execute(), because finishBuild dismisses _progressDialog;
    // execute() itself must be called on the UI thread.
    task.showProgress( activity );
    task.execute();
  }

  public void showProgress( Activity activity ) {
    _progressDialog = new ProgressDialog( activity );
    _progressDialog.setMessage( FlyMeApplication.resourceText( R.string.building_task_demo) );
    _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    _progressDialog.setCancelable( false );
    _progressDialog.show();
  }

  protected Boolean buildDemo(Void... params) 
  { 	
	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    
	try {
		DemoTaskBuilder bld = new DemoTaskBuilder();
		// generate reads Task.current's points and start time. An IOException from the writer
		// makes the result false instead of crashing the task.
		bld.generate( Task.current );
		return true;
	} catch (IOException e) {
		e.printStackTrace();
	}

	return false;
  }

  protected void finishBuild(Boolean success) 
  {
	  // Remove progress
	  _progressDialog.dismiss();        
	  // The dialog is dismissed either way; only a successful build broadcasts the event.
	  if (success)
		  FlyMeApplication.broadcastEvent( 15 );
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    return buildDemo(params);
  }

  @Override
  protected void onPostExecute(Boolean success) {
	  finishBuild(success);
  }
}
