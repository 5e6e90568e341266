/*
 * Info field whose text is an estimated time. While a current task is not yet announced, it shows
 * the task's estimate under the SSS label. Otherwise, if the navigator is active, it shows the
 * main navigator's distance divided by the speed at the navigator's bearing, under the goal label.
 * Otherwise it shows "-".
 */
package app.gauge;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.flyme.R;

import app.feature.Task;

import views.LivePanel;

public class TimeToGoalPanel extends InfoField {

	private final String sssLabel = FlyMeApplication.resourceText(R.string.time_to_sss);
	private final String goalLabel = FlyMeApplication.resourceText(R.string.time_to_goal);
    
	public TimeToGoalPanel(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.time_to_goal), null);
		sampleText = "4h 44m";
	}

	@Override
	protected String getDefaultText() {
		if (Task.current != null && ! Task.current.announced) {
			int delta = Task.current.estimateSeconds();
			label = sssLabel;
			return Helper.formatDurationText(delta);
		}
        if (FlyMeApplication.navigator.active) {
			label = goalLabel;
			float speed = FlyMeApplication.flightRecorder.flightStats.getSpeedAtHeading((int) FlyMeApplication.navigator.bearing);
			// Speed is floored at 1 to avoid dividing by zero. 30 km at speed 60 gives 3600 * 30 /
			// 60 = 1800 seconds.
			if (speed < 1)
				speed = 1;
			long t = (long) (3600 * FlyMeApplication.getMainNavigator().distanceKm / speed);
			
			int delta = (int) t;
			return Helper.formatDurationText(delta);			
		} else
			label = goalLabel;			
		return "-";
	}
}
