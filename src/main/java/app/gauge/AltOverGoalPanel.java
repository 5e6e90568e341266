/*
 * Draws the altitude-over-goal text from a ValueSource, in the alert color when the text starts
 * with '-' or '<' and in the climb color otherwise.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.Settings2;

import views.LivePanel;

public class AltOverGoalPanel extends InfoField {
    ValueSource valueSource;

    public AltOverGoalPanel(LivePanel livePanel, String type, ValueSource valueSource, String text, String unit, String sampletext) {
        super(livePanel, type, text, unit);
        this.valueSource = valueSource;
        this.sampleText = sampletext;
    }

    @Override
    protected String getDefaultText() {
        return valueSource.getText();
    }

    @Override
    protected void drawValue(Canvas canvas, String value) {
        Paint tmp = InfoField.textPaint;
        tmp.setTextSize(valueTextSize);
        tmp.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);

        // For example "-120" or "<5" are drawn in the alert color, while "+300" is drawn in the
        // climb color.
        char ch = value.charAt(0);
        int color = (ch == '-' || ch == '<') ? Settings2.colorAlert : Settings2.colorClimb;

        drawText(value, baselineX, baselineY, color, canvas);
    }
}
