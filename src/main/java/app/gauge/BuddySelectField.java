package app.gauge;

import activities.BuddyActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import geo.FlightStatus;

import views.LivePanel;

/**
 * Buddy gauge showing distance and a bearing needle to the selected buddy,
 * or a "select" prompt when none is set. Clicking opens BuddyActivity for selection.
 */
public class BuddySelectField extends ArcGauge {

    private final String selectText = FlyMeApplication.resourceText(R.string.click_to_select);

    public BuddySelectField(LivePanel panel, String name, String label) {
        super(panel, name, label, Format.getDistanceUnit());
    }

    @Override
    protected void drawValue(Canvas canvas, String base) {
        FlightStatus nav = navigator();
        Paint p = textPaint;

        if (!nav.valid) {
            p.setTextAlign(Paint.Align.LEFT);
            p.setTextSize(labelTextSize);
            p.setColor(Settings2.colorBackground);
            canvas.drawText(selectText, arcLeft, unitY, p);
            return;
        }

        // Draw distance digits
        super.drawValue(canvas, Format.formatDistanceRounded(nav.distanceKm));

        // Needle: bearing to buddy relative to heading
        color = nav.ahead ? Settings2.colorAccent : Settings2.colorClimb;
        float err = nav.bearing - FlyMeApplication.flightRecorder.getHeading();
        drawNeedle(canvas, (int) err);

        // Draw buddy name + altitude
        p.setTextAlign(Paint.Align.RIGHT);
        p.setTextSize(labelTextSize);
        p.setColor(Settings2.colorBackground);
        unitX = left + width - sidePad;
        canvas.drawText(nav.name + " "
                + Format.formatAltitude(nav.altitude)
                + Format.getAltitudeUnit(), unitX, unitY, p);
    }

    /** The navigator whose target is shown. */
    protected FlightStatus navigator() {
        return FlyMeApplication.taskNavigator;
    }

    @Override
    public void onTap() {
        Activity root = Helper.findActivity(panel);
        Intent i = new Intent(root, BuddyActivity.class);
        i.putExtra("buddy", true);
        root.startActivity(i);
    }
}
