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
 * Glide ratio to the goal.
 *
 * <p>Computed as horizontal distance to the goal divided by the altitude above it.
 * Tapping opens {@link activities.GoalActivity}.
 *
 * <p><b>Display format:</b> large glide ratio with distance and altitude
 * difference in the secondary line.
 *
 * <p><b>Color coding:</b> climb color when the climb rate is non-negative, alert color otherwise.
 *
 * @see GlideToGoalField
 * @see activities.GoalActivity
 * @see geo.FlightStatus
 */
public class GoalDistanceField extends TwoLineField {

    public GoalDistanceField(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.glide_to_goal), null);
        sampleText = "444";
        secondSample = "33.5 km / -999 m";
        centered = false;
    }

    @Override
    protected void draw(Canvas canvas) {
        if (label != null && showUnit)
            drawLabel(canvas);

        FlightStatus nav = FlyMeApplication.navigator;
        if (!nav.valid) {
            drawValue(canvas, "-");
            return;
        }

        int currentAlt = FlyMeApplication.currentFix.altitude;
        int diff = currentAlt - nav.altitude;

        String glide;
        if (diff <= 0)
            glide = "\u221e";
        else {
            float ratio = (nav.distanceKm * 1000) / diff;
            if (ratio < 100)
                glide = Format.formatValue(ratio);
            else
                glide = ">100";
        }
        int climb = FlyMeApplication.navigator.climbRate();
        textPaint.setTextSize(valueTextSize);
        int col = climb >= 0 ? Settings2.colorClimb : Settings2.colorAlert;

        textPaint.setTextAlign(Paint.Align.LEFT);
        drawText(glide, baselineX, baselineY, col, canvas);

        textPaint.setColor(Settings2.colorBackground);
        textPaint.setTextSize(secondTextSize);
        canvas.drawText(
                Format.formatDistance(nav.distanceKm) + " " + Format.getDistanceUnit()
                + " / " + Format.formatAltitude(diff) + " " + Format.getAltitudeUnit(),
                baselineX, secondBaseY, textPaint);
    }

    @Override
    public void onTap() {
        Activity root = Helper.findActivity(panel);
        root.startActivity(new Intent(root, GoalActivity.class));
    }

}
