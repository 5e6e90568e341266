/*
 * Full-circle arc gauge with a north marker. It draws the wind speed as text and the wind
 * direction as the needle, replacing the value passed in with the formatted wind speed.
 */
package app.gauge;

import android.graphics.Canvas;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import views.LivePanel;

public class WindPanel extends ArcGauge {
    public WindPanel(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.wind), Format.getSpeedLabel());
		hasNorthMarker = true;
		halfCircle = false;
        limitRadius = false;
		style = 2;
		color = Settings2.colorBackground;
		sampleText = "44";
	}

	@Override
	protected void drawValue(Canvas canvas, String value) {
		int windDirection = FlyMeApplication.flightRecorder.getWindDirection();
		String speedString = Format.formatSpeedValue(FlyMeApplication.flightRecorder.getWindSpeed());
        super.drawValue(canvas, speedString);
	    // The needle uses the raw wind direction, not an angle relative to the heading.
	    drawNeedle(canvas, windDirection);
	}

}
