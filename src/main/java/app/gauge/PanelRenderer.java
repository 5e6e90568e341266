/*
 * Draws and lays out the arrays of InfoFields built from a layout. drawPanels() clips each box to
 * its bounds and draws the field it currently shows. It adds page dots for boxes that have
 * sub-fields and moves auto-cycling boxes on to their next field. updatePanels() reloads
 * dimensions and reruns layout for every primary field and sub-field.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.Settings2;

public class PanelRenderer {

    public PanelRenderer() {
        // The paints are static and shared by all fields, so they are set up once here, before any
        // drawing.
        InfoField.initPaints();
    }

    /**
     * Draws count + 1 dots, for indices -1 through count - 1, along the bottom right of the box.
     * The one equal to getSelectedIndex() is highlighted. Example: labelTextSize 20 gives r 5 and
     * a step of 12.5 between centers.
     */
    private void drawPageDots(Canvas canvas, InfoField current) {
        int count = current.subFields.size();
        float r = current.labelTextSize / 4;
        float d = 1.5f * r;
        float cx = current.left + current.width - r - 4f * r * count;// first center
        int posY = Math.round(current.top + current.height - 1.1f * r);
        int selected = current.getSelectedIndex();
        Paint tmp = InfoField.textPaint;
        int first = -1;
        for (int i = first; i < count; i++) {
            tmp.setColor(i == selected ? Settings2.colorBackground : Settings2.colorDimGray);
            canvas.drawCircle(cx, posY, r, tmp);
            cx += r + d;
        }
    }

    public void drawPanels(Canvas canvas, InfoField[] fields) {
        for (InfoField panel : fields) {
            InfoField current = panel.current();
            canvas.save();
            // Clipping keeps each field's drawing inside its own box; restore() removes the clip
            // before the page dots are drawn.
            canvas.clipRect(current.left, current.top, current.left + current.width, current.top + current.height);
            current.drawFlash(canvas);
            InfoField.linePaint.setStrokeWidth(0);
            current.drawBorders(canvas);
            current.draw(canvas);
            canvas.restore();
            if (panel.subFields != null) {
                if (!panel.selectable) {
                    drawPageDots(canvas, panel);
                }
                if (panel.current().clickable) {
                    // next() is called during any draw pass made more than 5000 ms after the last
                    // touch.
                    if (System.currentTimeMillis() - panel.getLastTouchTime() > 5000) {
                        panel.next();
                    }
                }
            }
        }
    }

    public void updatePanels(InfoField[] runningPanels) {
        for (InfoField panel : runningPanels) {
            panel.loadDimensions();
            panel.layout();
            if (panel.subFields != null) {
                for (InfoField tmp : panel.subFields) {
                    tmp.loadDimensions();
                    tmp.layout();
                }
            }
        }
    }

}
