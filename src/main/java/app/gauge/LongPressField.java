/*
 * Shows a fixed hint from resources, split on newlines and drawn line by line, centred
 * horizontally, in dark blue at 1.2 times the label size.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import views.LivePanel;

/**
 * Informational field showing the long-press hint text, centered on several lines.
 */
public class LongPressField extends InfoField {

    private String[] lines;
    private float lineHeight;
    private float baselineStart;
    private float centerX;

    public LongPressField(LivePanel panel) {
        // The null label makes the inherited draw skip the label line; the empty name is non-null,
        // so drawValue still runs, and it ignores its text argument.
        super(panel, "", null, null);
        String text = FlyMeApplication.resourceText(R.string.long_press_to_select);
        lines = text.split("\n");
    }

    @Override
    protected void layout() {
        super.layout();
        // The size is enlarged after super.layout has placed everything else, so only the hint
        // lines are drawn at it.
        labelTextSize *= 1.2;
        lineHeight = labelTextSize * 1.2f;

        centerX = left + width / 2;
        int centerY = top + height / 2;
        // Uses integer division of the line count: with 3 lines, lineHeight 20 and centerY 100,
        // the first baseline is 100 - 20 + 10 = 90, then 110 and 130.
        baselineStart = centerY - (lines.length / 2) * lineHeight + lineHeight / 2f;
    }

    @Override
    protected void drawValue(Canvas canvas, String text) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(Settings2.colorDarkBlue);

        float y = baselineStart;
        for (String line : lines) {
            canvas.drawText(line, centerX, y, textPaint);
            y += lineHeight;
        }
    }

}
