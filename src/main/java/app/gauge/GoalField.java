package app.gauge;

import activities.GoalActivity;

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
 * Goal gauge showing distance and a bearing needle to the current goal with its name and
 * altitude, or a "select" prompt when none is set. Clicking opens GoalActivity for selection.
 */
public class GoalField extends ArcGauge {

    private final String selectText = FlyMeApplication.resourceText(R.string.click_to_select);

    public GoalField(LivePanel panel, String name, String label) {
        super(panel, name, label, Format.getDistanceUnit());
    }

    @Override
    protected void drawValue(Canvas canvas, String base) {
        FlightStatus nav = FlyMeApplication.navigator;
        Paint p = textPaint;

        if (!nav.active || !nav.valid) {
            p.setTextAlign(Paint.Align.LEFT);
            p.setTextSize(labelTextSize);
            p.setColor(Settings2.colorBackground);
            canvas.drawText(selectText, arcLeft, unitY, p);
            return;
        }

        // Distance digits
        float dist = nav.distanceKm;
        if (dist < 10)
            super.drawValue(canvas, ArcGauge.decimalFormat.format(dist));
        else
            super.drawValue(canvas, String.valueOf(Math.round(dist)));

        // Needle: bearing to the goal relative to heading
        color = nav.ahead ? Settings2.colorAccent : Settings2.colorClimb;
        drawNeedle(canvas, (int) (nav.bearing - FlyMeApplication.flightRecorder.getStartedThermals()));

        // Goal name + altitude
        p.setTextAlign(Paint.Align.RIGHT);
        p.setTextSize(labelTextSize);
        p.setColor(Settings2.colorBackground);
        canvas.drawText(nav.name + " "
                + Format.formatAltitude(nav.altitude)
                + Format.getAltitudeUnit(), left + width - sidePad, unitY, p);
    }

    @Override
    public void onTap() {
        Activity root = Helper.findActivity(panel);
        root.startActivity(new Intent(root, GoalActivity.class));
    }
}
