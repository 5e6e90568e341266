/*
 * Draws the current glide ratio as "1:" plus a value that the flight statistics give for the
 * current heading, then repaints the prefix in the accent colour.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import views.LivePanel;

/**
 * Glide ratio field. Format: "1:XX" where "1:" is drawn in the accent color.
 */
public class GlideRatioField extends InfoField {

    public GlideRatioField(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.glide_ratio), null);
        sampleText = "1:" + "444";
        // Left alignment lets the accent "1:" land exactly on the prefix of the full string drawn
        // first.
        centered = false;
    }

    @Override
    protected void drawValue(Canvas canvas, String text) {
        textPaint.setTextSize(valueTextSize);
        textPaint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
        
        // The text argument is ignored; the ratio is read live from the recorder's stats for the
        // current heading.
        String glideRatio = "1:" + Format.formatValue(FlyMeApplication.flightRecorder.flightStats.ratioFor(FlyMeApplication.flightRecorder.getHeading()));
        textPaint.setColor(Settings2.colorBackground);
        canvas.drawText(glideRatio, baselineX, baselineY, textPaint);
        textPaint.setColor(Settings2.colorAccent);
        // Drawn after the full string so the accent prefix paints over the background-coloured
        // one.
        canvas.drawText("1:", baselineX, baselineY, textPaint);
    }

}
