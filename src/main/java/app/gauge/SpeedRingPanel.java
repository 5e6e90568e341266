/*
 * Draws smoothed speed per heading from the flight recorder's active heading histogram. layout()
 * sizes the ring and precomputes eight label points at 45 degree steps, and draw() then paints the
 * optional label, twelve spokes, the speed labels and a circling or straight icon. Layout must run
 * before drawing, since drawing reads the centre, radius and tick arrays it fills. Spoke colour
 * and icon both follow whether the recorder reports thermal activity.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.HeadingHistogram;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import views.LivePanel;

/**
 * Speed ring: smoothed speed per heading, drawn as spokes with labels every 45 degrees.
 */
public class SpeedRingPanel extends InfoField {
    /**
     * Label anchor points for headings 0, 45, ..., 315, indexed by heading / 45 and filled in
     * layout().
     */
    int[] tickX;
    int[] tickY;
    int centerX, centerY;
    float radius, labelRadius;
    int iconX, iconY;
    float[] tickSin;
    float[] tickCos;
    Bitmap circlingBitmap;
    Bitmap straightBitmap;

	public SpeedRingPanel(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.speed_ring), Format.getSpeedUnit());
        tickX = new int[8];
        tickY = new int[8];
        tickSin = new float[8];
        tickCos = new float[8];
        circlingBitmap = BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(), R.drawable.turning_circling);
        straightBitmap = BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(), R.drawable.turning_straight);
    }

    private void drawRing(Canvas canvas) {
        linePaint.setStrokeWidth(1);
        linePaint.setColor(Settings2.colorBackground);
        canvas.drawCircle(centerX, centerY, radius, linePaint);

        HeadingHistogram histogram = FlyMeApplication.flightRecorder.getActiveStats();
        int degrees = 360;
        int sectors = 12; // number of wedges in full circle
        float radian = (float) (2 * Math.PI / sectors);
        float maxValue = histogram.maxValue;
        float stroke = Helper.dpToPx(2.0f);
        linePaint.setStrokeWidth(stroke);
        linePaint.setColor(FlyMeApplication.flightRecorder.isThermalActive() ? Settings2.colorDarkBlue
                : Settings2.colorBackground);
        float r = radius - stroke;
        // a is 360 / 12 = 30, so the spokes sample the histogram at headings 0, 30, ..., 330.
        float a = degrees / sectors;
        // Spokes are scaled so the largest value reaches r; at a maxValue of 1 or below only the
        // outline circle is drawn, which also avoids dividing by zero.
        if (maxValue > 1.0f) {
            // Starting at -90 degrees puts heading 0 straight up, and since screen y grows
            // downward the headings then run clockwise.
            float angle = (float) (-Math.PI / 2);

            for (int sector = 0, index = 0; sector < sectors; sector++, index += a) {
                double length = histogram.getSmoothedValue(index) / maxValue * r;
                double sin = Math.sin(angle);
                double cos = Math.cos(angle);
                int x = (int) (length * cos);
                int y = (int) (length * sin);

                canvas.drawLine(centerX, centerY, centerX + x, centerY + y, linePaint);
                angle += radian;
            }
        }
    }

    private void drawTicks(Canvas canvas) {
        int h = (int) labelTextSize;
        HeadingHistogram histogram = FlyMeApplication.flightRecorder.getActiveStats();
        int index = 0;
        // inc is 2, so index / inc recovers the tick number 0..7 for heading i.
        int inc = 720 / 360;
        float s = labelTextSize * 0.6F;

        textPaint.setColor(Settings2.colorDefault);
        for (int i = 0; i < 360; i += 45, index += inc) {
            float value = histogram.getSmoothedValue(i);

            int x = tickX[index / inc];
            int y = tickY[index / inc];

            // Values above 9 are shifted further left (7/8 of s instead of half) to keep the
            // longer text roughly centred on its point.
            float align = value > 9.0f ? 7 * s / 8 : s / 2;
            canvas.drawText(Format.formatSpeed(value), (int) (x - align), y + h / 3, textPaint);
        }

        canvas.drawBitmap(FlyMeApplication.flightRecorder.isThermalActive() ? circlingBitmap : straightBitmap, iconX, iconY, null);
    }

    @Override
    protected void layout() {
        super.layout();
        int size = Math.min(width, height);
        // Boxes smaller than seven label heights drop the label, which also keeps draw() from
        // calling drawLabel.
        if (size < 7 * labelTextSize)
            label = null;
        float ls = Settings2.showCaptions && label != null ? labelTextSize : 0f;
        // Fits the height left after caption, top padding and two label lines, then caps by the
        // width left for side labels; e.g. height 200, label size 20, top pad 10, captions shown:
        // (200 - 20 - 10 - 40) / 2 = 65.
        radius = (float) (height - ls - topPad - 2 * labelTextSize) / 2;
        float r = (width - 3.5f * labelTextSize) / 2;
        if (radius > r)
            radius = r;
        float gap = labelTextSize * 0.7f;
        // The ring sits low in the box, leaving 0.9 label heights below it for the 180 degree
        // label.
        centerY = (int) (top + height - radius - labelTextSize * 0.9f);
        labelRadius = radius + labelTextSize / 3;
        centerX = (int) (left + radius + sidePad + gap);
        iconX = left + width - sidePad - circlingBitmap.getWidth();
        iconY = (int) (top + topPad + labelTextSize * 1.2f);
        // Move the ring one more gap right only when its right-hand labels still clear the icon.
        if (centerX + labelRadius + labelTextSize < iconX)
            centerX += gap;
        int index = 0;
        for (int degree = 0; degree < 360; degree += 45, index++) {
            float angle = (float) (-Math.PI / 2);
            angle += (float) Math.toRadians(degree);
            float labelRadius = degree == 0 || degree == 180 ? this.labelRadius : this.labelRadius + (labelTextSize / 4);
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            tickSin[index] = sin;
            tickCos[index] = cos;
            tickX[index] = centerX + (int) (labelRadius * cos);
            tickY[index] = centerY + (int) (labelRadius * sin);
        }
        // Index 4 is the 180 degree label under the ring, nudged a further 2 dp down.
        tickY[4] += Helper.dpToPx(2.0f);
    }

    @Override
    protected void draw(Canvas canvas) {
        // Without drawLabel the text paint is still set up here, since drawTicks relies on its
        // size and alignment.
        if (label != null && showUnit)
            drawLabel(canvas);
        else {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Settings2.colorDefault);
            textPaint.setTextSize(labelTextSize);
        }
        drawRing(canvas);
        drawTicks(canvas);
    }
}
