/*
 * Abstract base for gauges that draw a rotating arrow, needle or pointer shape in a circle at the
 * left of the box, with the value written to the right of the circle. layout() works out the
 * radius from the box's width and height, chooses the value font size and builds the shape path.
 * drawNeedle() and drawValue() then draw using those cached coordinates, so layout() must run
 * before any drawing. Subclasses pick the shape through style and can turn on a north-marker ring
 * with an "N" label.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.rentatec.Helper;
import com.rentatec.Settings2;

import views.LivePanel;

public abstract class ArcGauge extends InfoField {
    int color = Settings2.colorClimb;
    /**
     * Set by layout() when the width rather than the height limits the radius; drawValue() then
     * enlarges values shorter than sampleText.
     */
    boolean shrinkText;
    Path arcPath;
    /**
     * Circle bounds centered on the origin, because drawNeedle() translates the canvas to the
     * gauge center before using them.
     */
    RectF arcBounds;
    boolean hasNorthMarker = false;
    boolean limitRadius = true;
    boolean halfCircle = true;
    int style = 0;// 0=arrow 1=needle 2=pointer
    /**
     * Y offset of the "N" label from the gauge center, placed near the top of the circle.
     */
    float labelOffset;
    int unitX;
    int unitY;
    int centerY;
    int centerX;
    int arcLeft;

    public ArcGauge(LivePanel livePanel, String type, String text, String unit) {
        super(livePanel, type, text, unit);
        arcBounds = new RectF();
        sampleText = "888";
        centered = false;// text align on the left
    }

    @Override
    protected void layout() {

        super.layout();
        int top = this.top;
        int panelWidth = this.width;
        int panelHeight = this.height;
        showUnit = Settings2.showCaptions || unitAlways;
        // The unit caption is dropped when the box is shorter than four caption heights.
        if (panelHeight < Helper.dpToPx(labelTextSizeDp) * 4) {
            showUnit = false;
        }

        float labelTextUnits = (showUnit ? labelTextSize : 0);
        int twiceRadiusMax;
        // The circle may take at most half the box width, so the radius limit is a quarter of it.
        int radiusMax = (int) (panelWidth / 4f);
        float twiceLabelText = labelTextUnits * 2;

        if (halfCircle) {
            // Example with showUnit on, height 200, labelTextSize 20 and pads of 10: (200 - 40 -
            // 10 - 10) / 2 gives 70.
            twiceRadiusMax = (int) (panelHeight - twiceLabelText - topPad - bottomPad) / 2;
            if (hasNorthMarker) {
                twiceRadiusMax -= labelTextSize;
            }
        } else {
            twiceRadiusMax = (int) (panelHeight - labelTextUnits - topPad - bottomPad) / 2;
            if (hasNorthMarker) {
                twiceRadiusMax -= labelTextSize / 2;
            }
        }
        // use the smaller radius so the whole gauge fits
        float radius;
        // Example: a width of 200 gives radiusMax 50, which is below 70, so the width wins and
        // shrinkText becomes true.
        if (radiusMax < twiceRadiusMax) {
            radius = radiusMax;
            shrinkText = true;
        } else {
            radius = twiceRadiusMax;
            shrinkText = false;
        }
        float radiusf = -radius;
        labelOffset = -radius + labelTextSize / 2;
        // center x,y coordinates of the gauge
        centerX = (int) (left + radius + sidePad);
        centerY = top + panelHeight / 2;
        if (hasNorthMarker && showUnit) {
            centerY += (int) (0.7f * labelTextSize);
        }
        // Width left to the right of the circle for the value text; fitTextSize gets it along with
        // a height cap of 1.3 times the radius.
        float tmpWidth = width - (centerX - left) - radius - sidePad;
        if (hasNorthMarker) {
            tmpWidth -= digitWidth / 2f;
        }
        valueTextSize = fitTextSize(sampleText, tmpWidth, radius * 1.3f);
        baselineY = (int) (centerY + valueTextSize / 2f);
        baselineX = (int) (centerX + radius);
        if (hasNorthMarker) {
            baselineX += labelTextSize / 2;
        }
        unitX = left + sidePad;
        unitY = (int) (this.top + this.height - bottomPad - labelTextSize * 0.25f);
        // The bounds use the radius before the reductions below, so the north-marker arc keeps the
        // full radius while the shape path is made smaller.
        arcBounds.set(radiusf, radiusf, radius, radius);
        // Large gauges pull the shape in by a quarter label height to leave a margin inside the
        // circle.
        if (limitRadius && (radius > 2 * labelTextSize)) {
            radius -= labelTextSize / 4;
        }
        if (hasNorthMarker) {
            radius -= labelTextSize / 2;
        }

        if (style == 1) {
            arcPath = Helper.createNeedlePath(radius);
        } else if (style == 2) {
            arcPath = Helper.createPointerPath(radius);
        } else {
            arcPath = Helper.createArrowPath(radius);
        }
        this.arcLeft = this.left + sidePad;
    }

    protected void drawNeedle(Canvas canvas, int direction) {
        // Negative directions are wrapped once, for example -90 becomes 270.
        if (direction < 0) {
            direction = 360 + direction;
        }
        // Translating to the center lines up the origin-centered arcBounds and path; restore()
        // undoes both the translate and the rotation.
        canvas.save();
        canvas.translate(centerX, centerY);
        if (hasNorthMarker) {
            final float backArcAngle = -75;
            // Canvas angles run clockwise from the right, so a 330 degree sweep from -75 ends at
            // -105 and leaves a 30 degree gap at the top, where the "N" is drawn.
            canvas.drawArc(arcBounds, backArcAngle, 330, false, InfoField.linePaint);
            InfoField.textPaint.setTextSize(this.labelTextSize);
            InfoField.textPaint.setColor(Settings2.colorDarkRed);
            canvas.drawText("N", -digitWidth / 2f, labelOffset, InfoField.textPaint);
        }
        // The rotation comes after the marker, so the "N" stays fixed while only the shape turns.
        canvas.rotate(direction);
        InfoField.textPaint.setColor(color);
        canvas.drawPath(arcPath, InfoField.textPaint);
        canvas.restore();
    }

    @Override
    protected void drawValue(Canvas canvas, String text) {
        float sizeModifier = valueTextSize;
        if (shrinkText) {
            // Example: sample "888" with value "5" gives dif 2, so the font is 1.8 times
            // valueTextSize.
            int dif = sampleText.length() - text.length();
            // fewer digits than the sample get a larger font
            if (dif == 1) {
                sizeModifier *= 1.5;
            } else if (dif > 1) {
                sizeModifier *= 1.8;
            }
        }
        InfoField.textPaint.setColor(Settings2.colorBackground);
        InfoField.textPaint.setTextSize(sizeModifier);
        // The baseline is recomputed from the possibly enlarged size rather than taken from
        // baselineY, so a larger font stays around centerY.
        int adjustedY = (int) (centerY + sizeModifier * 0.37f);
        InfoField.textPaint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
        canvas.drawText(text, baselineX, adjustedY, InfoField.textPaint);
    }


}
