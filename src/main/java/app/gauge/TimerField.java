/*
 * Stopwatch whose state is two wall-clock timestamps: a tap toggles between running and stopped,
 * and the text is recomputed from them on each request.
 */
package app.gauge;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.flyme.R;

import views.LivePanel;

/**
 * Stopwatch: a tap starts it from zero, the next tap stops it (LivePanel.stopActiveTimer taps it
 * to stop). Shows the elapsed time.
 */
public class TimerField extends InfoField {

    private long startTime = 0;
    private long stopTime = 0;

    public TimerField(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.timer), null);
        sampleText = "00:00:00";
    }

    public boolean isRunning() {
        // Zero startTime means never started; a set stopTime means stopped, so a restart must
        // clear it.
        return startTime != 0 && stopTime == 0;
    }

    @Override
    public void onTap() {
        if (isRunning()) {
            stopTime = System.currentTimeMillis();
        } else {
            startTime = System.currentTimeMillis();
            stopTime = 0;
        }
        touch();
        if (panel != null)
            panel.invalidate();
    }

    @Override
    protected String getDefaultText() {
        if (startTime == 0)
            return "00:00:00";
        // A stopped timer shows a frozen span, e.g. stopTime 90 000 ms after startTime gives
        // 00:01:30.
        long end = isRunning() ? System.currentTimeMillis() : stopTime;
        return Helper.formatClock((int) ((end - startTime) / 1000), true);
    }
}
