package app.gauge;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.rentatec.Helper;
import com.rentatec.Settings2;

import java.util.ArrayList;

import views.LivePanel;

/**
 * Abstract base for all live panel info displays.
 *
 * <p>An InfoField is a rectangular display area within {@link LivePanel}. Fields can contain
 * sub-fields for tap-to-cycle behavior (controlled via {@link #root()}, {@link #next()}, and
 * {@link #current()}).
 *
 * <p><b>Layout:</b> Each field has a label line (title) and a larger value line (baseline).
 * {@link #layout()} calculates text sizes to fit the available bounds. Subclasses may
 * override {@link #draw(Canvas)} for custom rendering.
 *
 * <p><b>Interaction:</b> A short press cycles through sub-fields, a longer one opens
 * {@link InfoboxEditDialog}. Touch events via {@link #onTouchDown}, {@link #onTouchMove},
 * {@link #onScroll}.
 *
 * @see LivePanel
 */
public abstract class InfoField {

    /** Field name identifier. */
    String name;
    /** Title displayed at top of field. */
    String label;
    /** Override text, resolved through the parent chain. */
    private String overrideText = null;
    /** Hidden flag. */
    boolean hidden = false;
    /** Parent field for sub-field hierarchy. */
    private InfoField parent = null;

    // Sub-field management
    /** List of sub-fields for tap cycling. */
    public ArrayList<InfoField> subFields = null;
    /** Currently selected sub-field index (-1 = root). */
    private int selectedIndex = -1;
    /** Shared paint objects (static, reused across all fields). */
    public static Paint linePaint, textPaint;
    /** Baseline Y coordinate for value text. */
    int baselineY;
    /** Baseline X coordinate for value text. */
    int baselineX;
    /** Value text size in pixels. */
    float valueTextSize;
    /** Digit width at label text size. */
    float digitWidth;
    /** Baseline Y coordinate for the label text. */
    int titleY;
    /** Digit width at value text size. */
    float valueDigitWidth;
    /** Stroke width for outlined text. */
    float strokeWidth;
    /** Label text size in pixels. */
    int labelTextSize;
    /** Horizontal padding in pixels. */
    int sidePad;
    public int left;
    int topPadDp = 2;
    public int top;
    public int width;
    int bottomPadDp = 4;
    public int height;
    // Padding and gap configuration
    /** Horizontal padding in DP. */
    int sidePadDp = 8;
    /** Top padding in pixels. */
    int topPad;
    /** Bottom padding in pixels. */
    int bottomPad;
    /** Extra padding around the value text (pixels). */
    int gap = 0;
    /** Clickable flag. */
    boolean clickable = true;
    /** Left edge has no border. */
    boolean leftEdgeOpen;
    /** Top edge has no border. */
    boolean topEdgeOpen;
    /** Time of the last touch or activation. */
    private long lastTouchTime = 0;
    /** Label text size in DP. */
    float labelTextSizeDp = 12f;
    /** Default text for sizing reference. */
    String sampleText = "88.8";
    /** Whether the label line is shown (set by layout). */
    boolean showUnit;
    /** Center text horizontally (false = left aligned). */
    boolean centered = true;
    /** Always show the label line. */
    boolean unitAlways = false;
    /** Selectable flag. */
    boolean selectable = false;
    /** Flash effect start time (0 = no flash). */
    long flashStart = 0;

    // Parent LivePanel for invalidate() callbacks
    LivePanel panel;
    /** Base label text (without unit suffix). */
    String baseLabel;

    /**
     * Creates info field.
     * @param panel Parent LivePanel for invalidate() callbacks
     * @param name Field name
     * @param label Title line text
     * @param unit Unit suffix (null = no unit)
     */
    public InfoField(LivePanel panel, String name, String label, String unit) {
        this.panel = panel;
        this.name = name;
        this.label = label;
        this.baseLabel = label;

        if (label != null && unit != null)
            this.label = this.label + " " + unit;
    }


    /** Initializes static paint objects (call once). */
    static void initPaints() {
        linePaint = new Paint();
        linePaint.setStrokeWidth(0);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
    }


    /** Called when field activated via tap cycling. */
    protected void onActivate() {}

    /**
     * Handles touch down event.
     * @param x Touch X coordinate
     * @param y Touch Y coordinate
     * @return true if event consumed
     */
    public boolean onTouchDown(float x, float y) {
        return false;
    }

    /**
     * Handles touch move event.
     * @param x Touch X coordinate
     * @param y Touch Y coordinate
     */
    public void onTouchMove(float x, float y) {}

    /** Handles scroll event. */
    public void onScroll(float lastX, int eventCount) {}

    public void reset() {
        selectedIndex = -1;
        touch();
        current().onActivate();
    }

    void touch() {
        lastTouchTime = System.currentTimeMillis();
    }

    void setOverrideText(String text) {
        overrideText = text;
    }

    /**
     * Sets field bounds and edge states.
     * @param left Left coordinate
     * @param top Top coordinate
     * @param width Width in pixels
     * @param height Height in pixels
     * @param topEdgeOpen Top edge drawn without border
     * @param leftEdgeOpen Left edge drawn without border
     */
    protected void setBounds(int left, int top, int width, int height, boolean topEdgeOpen, boolean leftEdgeOpen) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.leftEdgeOpen = leftEdgeOpen;
        this.topEdgeOpen = topEdgeOpen;
        touch();
    }

    /** Calculates text sizes and positions to fit field bounds. */
    protected void layout() {
        Paint p = textPaint;
        Rect boundsRect = new Rect();

        p.setTextSize(labelTextSize);
        p.getTextBounds("8888", 0, 4, boundsRect);
        digitWidth = boundsRect.width()/4;

        // Label line is shown when terrain display is on or the field always wants it
        showUnit = Settings2.showCaptions || unitAlways;
        float labelExtra = showUnit ? labelTextSize * 1.3f : 0;
        int usableWidth = width - 2 * sidePad;
        float usableHeight = height - topPad - bottomPad - labelExtra - 2 * gap;

        // Fit value text in remaining area
        valueTextSize = fitTextSize(sampleText, usableWidth - 2 * gap, usableHeight);
        p.setTextSize(valueTextSize);
        p.getTextBounds(sampleText, 0, sampleText.length(), boundsRect);

        float textHeight = boundsRect.height();
        float marginSlack = (usableHeight - textHeight) / 2;
        baselineY = Math.round(top - boundsRect.top + topPad + labelExtra + marginSlack + gap);
        baselineX = centered ? left + width/2 : left + sidePad;

        // Calculate title position and styling
        p.getTextBounds("8888", 0, 4, boundsRect);
        valueDigitWidth = boundsRect.width()/4;
        strokeWidth = valueTextSize * 0.08f;
        titleY = top + topPad + labelTextSize;
    }

    /** Selects next sub-field (tap cycling). */
    public void next() {
        if (subFields != null) {
            selectedIndex++;
            if (selectedIndex >= subFields.size())
                selectedIndex = -1;
        }
        touch();
        panel.invalidate();
        current().onActivate();
    }

    void addSubField(InfoField infoField) {
        if (subFields == null)
            subFields = new ArrayList<InfoField>();
        infoField.parent = this;
        subFields.add(infoField);
    }

    protected void loadDimensions() {
        topPad = Helper.dpToPx(topPadDp);
        bottomPad = Helper.dpToPx(bottomPadDp);
        sidePad = Helper.dpToPx(sidePadDp);
        labelTextSize = Helper.dpToPx(labelTextSizeDp);

        // Shrink the label when it exceeds 30% of the field height
        if (labelTextSize > height * 0.3)
            labelTextSize = (int)(labelTextSize * 0.7);
    }

    protected float fitTextSize(String text, float width, float height) {
        Paint p = textPaint;
        float testSize = 48f;
        p.setTextSize(testSize);
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);

        float widthRatio = width * testSize / bounds.width();
        float heightRatio = height * testSize / bounds.height();

        if (widthRatio < heightRatio)
            return widthRatio;
        else
            return heightRatio;
    }


    protected void draw(Canvas canvas) {
        if (label != null && showUnit)
            drawLabel(canvas);

        String text = getDefaultText();
        if (text != null)
            drawValue(canvas, text);
    }

    protected void drawLabel(Canvas canvas) {
        Paint p = textPaint;
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(Settings2.colorDimGray);
        p.setTextSize(labelTextSize);
        canvas.drawText(label, left + sidePad, titleY, p);
    }

    protected void drawBorders(Canvas canvas) {
        Paint paint = linePaint;
        paint.setColor(Settings2.colorBackground);
        int margin = Helper.dpToPx(4);
        if (!topEdgeOpen)
            canvas.drawLine(left + margin, top, left + width - margin, top, paint);

        if (!leftEdgeOpen)
            canvas.drawLine(left, top + margin, left, top + height - margin, paint);
    }

    protected void drawFlash(Canvas canvas) {
        if (flashStart != 0) {
            if ((System.currentTimeMillis() - flashStart) > 2000) {
                flashStart = 0;
                openDetails();
            }
            else {
                Paint p = textPaint;
                p.setColor(Settings2.colorGray);
                canvas.drawRect(left, top, left + width, top + height, p);
            }
        }
    }

    protected void drawOutlinedText(String txt, int x, int y, int fc, int oc, Canvas c) {
        Paint paint = textPaint;
        paint.setStrokeWidth(strokeWidth);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(oc);
        c.drawText(txt, x, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fc);
        c.drawText(txt, x, y, paint);

        paint.setStrokeWidth(0);
    }

    protected void drawText(String txt, int x, int y, int fc, Canvas c) {
        drawOutlinedText(txt, x, y, fc, Settings2.colorBackground, c);
    }

    protected void drawValue(Canvas canvas, String text) {
        Paint p = textPaint;
        p.setColor(Settings2.colorBackground);
        p.setTextSize(valueTextSize);
        p.setTextAlign(centered? Paint.Align.CENTER : Paint.Align.LEFT);
        canvas.drawText(text, baselineX, baselineY, p);
    }

    public void refresh() {}

    /** Returns currently selected sub-field (or self if none). */
    public InfoField current() {
        if (selectedIndex != -1)
            return subFields.get(selectedIndex);
        else
            return this;
    }

    /** Resolves override text through parent chain. */
    String resolveText() {
        if (parent != null)
            return parent.resolveText();

        return overrideText;
    }

    public String getName() {
        return name;
    }

    /** Returns root parent field (or self if no parent). */
    public InfoField root() {
        if (parent == null)
            return this;
        else
            return parent;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    long getLastTouchTime() {
        return lastTouchTime;
    }

    /** Returns default text to display (name by default). */
    protected String getDefaultText() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isTappable() { return false; }

    /** Starts flash highlight effect. */
    public void startFlash() {
        flashStart = System.currentTimeMillis();
        panel.invalidate();
    }

    /** Ends the flash; a short hold taps, a longer one opens the details dialog. */
    public void endFlash() {
        if (flashStart != 0) {
            long hold = System.currentTimeMillis() - flashStart;
            if (hold < Settings2.longPressMs)
                onTap();
            else if (hold < 5000)
                openDetails();
        }
        flashStart = 0;
        panel.invalidate();
    }

    /** Called on tap - default behavior cycles the root's sub-fields. */
    public void onTap() {
        root().next();
    }

    /** Opens the InfoboxEditDialog for this field. */
    public void openDetails() {
        flashStart = 0;
        Activity root = Helper.findActivity(panel);
        InfoboxEditDialog dialog = new InfoboxEditDialog();
        dialog.show(root, this);
    }

    public void onDetach() {}

}
