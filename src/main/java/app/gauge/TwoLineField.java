package app.gauge;

import android.graphics.Rect;

import com.rentatec.Settings2;

import views.LivePanel;

/**
 * Base class for two-line info fields: label + large primary value + smaller secondary value.
 *
 * <p>Layout section ordering (top to bottom):
 * <ol>
 *   <li>Label -- small text at top</li>
 *   <li>Primary value -- large text</li>
 *   <li>Secondary value -- smaller text below</li>
 * </ol>
 *
 * <p>Use {@link #sampleText} for primary value sizing, {@link #secondSample} for
 * secondary value sizing, so that the layout fits both lines without overlap.
 */
public abstract class TwoLineField extends InfoField {

    /** Sample text for secondary line sizing */
    String secondSample;

    /** Baseline Y of the second line (computed by layout) */
    int secondBaseY;

    /** Secondary text size in pixels (computed by layout) */
    float secondTextSize;

    /** Unit text size in pixels, proportionally smaller than primary (computed by layout) */
    float unitTextSize;

    /** Unit suffix string (e.g. "m AGL") -- used to size the unit text after the value */
    String unitText;

    /** Fraction of value-line height allocated to primary (large) text. Range 0-1. */
    float primaryRatio = 0.6f;

    /** Unit text size as a fraction of the primary value text size. */
    float unitRatio = 0.5f;

    public TwoLineField(LivePanel panel, String name, String label, String unit) {
        super(panel, name, label, unit);
        sampleText = "4444";
        secondSample = "+4444";
        unitText = "m AGL";
    }

    /** Layout two-line field. All sizes are derived from the field proportions. */
    @Override
    protected void layout() {
        int labelH = (int)(labelTextSize * 0.5f);
        float labelExtra = (Settings2.showCaptions || unitAlways) ? labelTextSize * 1.3f : 0;
        float usableW = width - 2 * sidePad;
        float usableH = height - topPad - bottomPad - labelExtra - labelH;
        Rect boundsRect = new Rect();

        float primaryH = usableH * primaryRatio;
        valueTextSize = fitTextSize(sampleText, usableW, primaryH);
        unitTextSize = valueTextSize * unitRatio;

        // Shrink all text if value + unit exceeds available width
        textPaint.setTextSize(valueTextSize);
        textPaint.getTextBounds(sampleText, 0, sampleText.length(), boundsRect);
        float valWidth = boundsRect.width();
        textPaint.setTextSize(unitTextSize);
        textPaint.getTextBounds(unitText, 0, unitText.length(), boundsRect);
        float totalWidth = valWidth + unitTextSize * 0.5f + boundsRect.width();
        if (totalWidth > usableW) {
            float scale = usableW / totalWidth;
            valueTextSize *= scale;
            unitTextSize *= scale;
        }

        secondTextSize = fitTextSize(secondSample, usableW, usableH * (1f - primaryRatio));

        // Digit width at the value text size, measured from "8888"
        textPaint.setTextSize(valueTextSize);
        textPaint.getTextBounds("8888", 0, 4, boundsRect);
        valueDigitWidth = boundsRect.width()/4;

        float contentH = usableH + labelH;
        float secH = secondTextSize;
        float priH = valueTextSize;
        float maxOverlap = priH * 0.2f;
        float actualOverlap = priH + secH - maxOverlap;
        float minGap;
        if (priH < secH)
            minGap = priH / 4;
        else
            minGap = secH / 4;
        if (minGap > bottomPad)
            minGap = bottomPad;
        if (actualOverlap + minGap > contentH)
            minGap = contentH - actualOverlap;

        float totalSpan = actualOverlap + minGap;
        int secBottomY = (int)(top + height - bottomPad - (contentH - totalSpan) / 2);
        secondBaseY = secBottomY;
        baselineY = (int)(secondBaseY - secH - minGap);
        baselineX = left + sidePad;
        strokeWidth = priH * 0.08f;

        titleY = top + topPad + labelTextSize;
    }

}
