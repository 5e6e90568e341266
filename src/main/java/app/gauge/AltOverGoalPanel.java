package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.Settings2;

import views.LivePanel;

public class AltOverGoalPanel extends InfoField {
    Labeled valueSource;

    public AltOverGoalPanel(LivePanel livePanel, String type, Labeled numericPanel, String text, String unit, String sampletext) {
        super(livePanel, type, text, unit);
        this.valueSource = numericPanel;
        this.sampleText = sampletext;
    }

    @Override
    protected String getDefaultText() {
        return valueSource.getLabel();
    }

    @Override
    protected void drawValue(Canvas canvas, String value) {
        Paint tmp = InfoField.textPaint;
        tmp.setTextSize(valueTextSize);
        tmp.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);

        char ch = value.charAt(0);
        int color = (ch == '-' || ch == '<') ? Settings2.colorAlert : Settings2.colorClimb;

        drawText(value, baselineX, baselineY, color, canvas);
    }
}
