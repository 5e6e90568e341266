/*
 * Draws the navigator's glide ratio as "1:value", coloured by the sign of the climb rate, then
 * redraws the "1:" prefix in white with an accent outline. A ratio of zero or below shows an
 * infinity sign, and an invalid navigator shows a dash.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import geo.FlightStatus;

import views.LivePanel;

/**
 * Glide ratio to the goal, displayed in "1:ratio" format.
 *
 * <p><b>Color coding:</b> climb color when the climb rate is non-negative, alert color
 * otherwise, with an outlined "1:" prefix in the accent color.
 *
 * @see GlideRatioField
 * @see geo.FlightStatus#glideRatio()
 */
public class GlideToGoalField extends InfoField {

    public GlideToGoalField(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.glide_to_goal), null);
        centered = false;
        // The extra 3 dp gap shrinks the area layout fits the value into and moves the baseline
        // down by the same amount.
        gap = Helper.dpToPx(3);
        sampleText = "1:" + "444";
    }

    @Override
    protected void drawValue(Canvas canvas, String text) {
        Paint p = textPaint;
        p.setTextSize(valueTextSize);
        p.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);

        FlightStatus nav = FlyMeApplication.navigator;

        if (nav.valid) {
            float ratio = nav.glideRatio();

            // Values above 999 are capped for display, e.g. 1250 shows as 1:999, matching the
            // three-digit sample used for sizing.
            if (ratio > 0) {
                int color = FlyMeApplication.navigator.climbRate() >= 0 ? Settings2.colorClimb : Settings2.colorAlert;

                drawText(ratio > 999 ? "1:999" : "1:" + Format.formatValue(ratio), baselineX, baselineY, color, canvas);
                // Drawn last so the white-filled, accent-outlined prefix covers the prefix of the
                // coloured string.
                drawOutlinedText("1:", baselineX, baselineY, Color.WHITE, Settings2.colorAccent, canvas);
            } else {
                // A ratio of zero or below is shown as infinity.
                p.setColor(Settings2.colorBackground);
                canvas.drawText("\u221e", baselineX, baselineY, textPaint);
            }
        } else {
            p.setColor(Settings2.colorBackground);
            canvas.drawText("-", baselineX, baselineY, textPaint);
        }
    }

}
