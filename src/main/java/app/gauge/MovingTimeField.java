/*
 * Shows the flight recorder's moving duration as a short clock, computed again on every text
 * request rather than kept in the field.
 */
package app.gauge;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.flyme.R;

import views.LivePanel;

/**
 * Time spent moving (walking or flying) since the track started.
 */
public class MovingTimeField extends InfoField {

    public MovingTimeField(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.moving_time), null);
        // Sample text that sizes the value font for a five-character clock.
        sampleText = "00:00";
    }

    @Override
    protected String getDefaultText() {
        return Helper.formatClockShort(FlyMeApplication.flightRecorder.getStats().getDurationSeconds(0));
    }
}
