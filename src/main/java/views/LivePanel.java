/*
 * Custom view that lays out info fields parsed from a numbered layout, draws them through a
 * renderer and routes touches to them. When onMeasure sees a new nonzero size it calls
 * layoutItems, which recycles the old fields, parses new ones for the orientation and layout
 * index, and marks a refresh. The next draw detaches every field and sub-field and reapplies
 * visibility before rendering. Visibility switches between showing the panel and showing the
 * hosting MainActivity's map view over the first ThermalAssistant field's rectangle.
 */
package views;

import app.gauge.InfoField;
import app.gauge.LayoutParser;
import app.gauge.PanelRenderer;
import app.gauge.ThermalAssistant;
import app.gauge.TimerField;

import activities.MainActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;

import gesture.GestureTracker;

public class LivePanel extends View {

    int viewWidth;
    int viewHeight;

    Paint paint;

    PanelRenderer renderer;
    /**
     * Top-level fields from the parser; each may hold subFields and exposes its active variant
     * through current().
     */
    InfoField[] items;
    /**
     * Field being touched or flashing; it is cleared on touch up or by the delayed release.
     */
    InfoField selected;

    public int touchX;
    public int touchY;

    /**
     * Index of the layout file to parse; advanceLayout wraps it to 0 when the next index has no
     * file.
     */
    int layoutIndex = 0;
    /**
     * Set whenever the fields are rebuilt; draw consumes it so that detaching and visibility run
     * once per rebuild.
     */
    boolean needsRefresh = true;
    /**
     * Non-null while a tappable field owns the touch sequence; onTouchEvent feeds it events until
     * it declines one.
     */
    private GestureTracker touchGesture = null;
    /**
     * panelVisible changes only when applyVisibility gets false as its second argument;
     * menuVisible follows every applied state that passes the early return.
     */
    private boolean panelVisible = true;
    private boolean menuVisible = true;
    private int textSize;

    public LivePanel(Context context, AttributeSet attribs) {
        super(context, attribs);
        init();
    }

    private void layoutItems() {
        textSize = Helper.dpToPx(23.0f);
        paint = new Paint();
        paint.setTextSize(textSize);

        recycleItems();
        selected = null;
        LayoutParser parser = new LayoutParser(isLandscape());
        items = parser.parseBoxes(this, layoutIndex, viewWidth, viewHeight);
        renderer.updatePanels(items);
        needsRefresh = true;
    }

    /**
     * Returns the active variant of the first top-level field whose rectangle strictly contains
     * the point. Points on a border miss, and sub-fields are not searched.
     */
    private InfoField itemAt(int x, int y) {
        for (InfoField item : items) {
            if (x > item.left && x < item.left + item.width) {
                if (y > item.top && y < item.top + item.height) {
                    return item.current();
                }
            }
        }
        return null;
    }

    private void init() {
        renderer = new PanelRenderer();
        needsRefresh = true;
        touchGesture = null;
    }

    private void releaseSelection(InfoField field) {
        if (selected == field) {
            selected.endFlash();
            selected = null;
            invalidate();
        }
    }

    /**
     * Searches top-level fields, then each one's direct sub-fields, in order and returns the first
     * name match or null; items must already be parsed.
     */
    public InfoField findItemByName(String name) {
        for (InfoField item : items) {
            if (item.getName().equals(name))
                return item;
            if (item.subFields != null) {
                for (InfoField subItem : item.subFields) {
                    if (subItem.getName().equals(name))
                        return subItem;
                }
            }
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Each field and sub-field is detached before visibility is reapplied.
        if (needsRefresh) {
            for (InfoField item : items) {
                item.onDetach();
                if (item.subFields != null) {
                    for (InfoField subItem : item.subFields) {
                        subItem.onDetach();
                    }
                }
            }
            refreshVisibility();
            needsRefresh = false;
        }
        renderer.drawPanels(canvas, items);
    }

    /**
     * Refreshes each sub-field before its parent; before the first layout, items is null and
     * nothing happens.
     */
    public void recycleItems() {
        if (items == null) {
            return;
        }
        for (InfoField item : items) {
            if (item.subFields != null) {
                for (InfoField subItem : item.subFields) {
                    subItem.refresh();
                }
            }
            item.refresh();
        }
    }

    public boolean isLandscape() {
        // Landscape only when width exceeds 1.3 times height: 1300x1000 is portrait, 1400x1000 is
        // landscape.
        return viewWidth > viewHeight * 1.3;
    }

    public int getLayoutIndex() {
        return layoutIndex;
    }

    public boolean isVisibleState() {
        return menuVisible;
    }

    /**
     * Taps the active variant of the first field whose current variant is exactly TimerField
     * (subclasses don't match), then stops.
     */
    public void stopActiveTimer() {
        for (InfoField item : items) {
            if (item.current().getClass() == TimerField.class) {
                item.current().onTap();
                break;
            }
        }
    }

    /**
     * When the shown state is visible, each ThermalAssistant field schedules a redraw; otherwise
     * the activity's map track view, if present, is redrawn.
     */
    public void onPanelAction() {
        if (isVisibleState()) {
            for (InfoField item : items) {
                if (item.getClass() == ThermalAssistant.class) {
                    ((ThermalAssistant) item).scheduleRedraw();
                }
            }
        } else {
            MainActivity act = (MainActivity) Helper.findActivity(this);
            if (act.mapTrackView != null) {
                act.mapTrackView.redrawAll();
            }
        }
    }

    public void refreshVisibility() {
        applyVisibility(panelVisible, false);
    }

    /**
     * Hiding is refused when the activity has no mapTrackView. Only the first field whose class is
     * exactly ThermalAssistant is handled, and the method returns after it; with no such field
     * only the flags change and nothing is invalidated.
     */
    public void applyVisibility(boolean visible, boolean savePreference) {
        MainActivity act = (MainActivity) Helper.findActivity(this);
        if (!visible && act.mapTrackView == null) {
            return;
        }
        if (!savePreference) {
            panelVisible = visible;
        }
        menuVisible = visible;
        for (InfoField item : items) {
            if (item.getClass() != ThermalAssistant.class)
                continue;

            // Showing resets the assistant; hiding advances it to its next variant when none is
            // selected (index -1).
            if (visible) {
                item.reset();
            } else if (item.getSelectedIndex() == -1) {
                item.next();
            }
            // The map is hidden while the panel shows; when hiding, it is moved and sized onto the
            // assistant's rectangle and shown.
            act.mapFragment.getView().setVisibility(visible ? View.GONE : View.VISIBLE);
            if (!visible) {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) act.mapFragment.getView().getLayoutParams();
                params.leftMargin = item.left;
                params.topMargin = item.top;
                params.width = item.width;
                params.height = item.height;
                act.mapFragment.getView().setLayoutParams(params);
                act.mapFragment.getView().setVisibility(View.VISIBLE);
                act.mapFragment.getView().invalidate();
                act.mapTrackView.redrawAll();
            }
            invalidate();
            return;
        }
    }

    /**
     * Nothing happens while panelVisible holds; otherwise a shown state that is still visible is
     * hidden again.
     */
    public void hideIfIdle() {
        if (panelVisible) {
            // The panel is kept visible; nothing to hide
        } else if (menuVisible) {
            applyVisibility(false, false);
        }
    }

    /**
     * Moves to the next index if a layout file exists for it in the current orientation, else
     * wraps to 0, then rebuilds and redraws.
     */
    public void advanceLayout() {
        int nextIndex = layoutIndex + 1;
        LayoutParser parser = new LayoutParser(isLandscape());
        if (parser.findLayoutFile(nextIndex, null) != null) {
            layoutIndex = nextIndex;
        } else {
            layoutIndex = 0;
        }
        relayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);
        // Zero sizes are ignored, so fields are parsed only once real dimensions arrive and again
        // only when they change.
        if (w == 0 || h == 0) return;
        if (w != viewWidth || h != viewHeight) {
            viewWidth = w;
            viewHeight = h;
            textSize = Helper.dpToPx(23.0f);
            paint = new Paint();
            paint.setTextSize(textSize);
            if (viewWidth != 0 && viewHeight != 0) {
                layoutItems();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An active gesture tracker gets first claim on every event; once it returns false it is
        // dropped and this same event goes through normal handling.
        if (touchGesture != null) {
            if (touchGesture.onTouch(event))
                return true;
            touchGesture = null;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                FlyMeApplication.broadcastEvent(4);
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                // Down selects the field under the finger; a tappable field hands the rest of the
                // sequence to a new GestureTracker.
                selected = itemAt(touchX, touchY);
                if (selected != null) {
                    if (selected.isTappable()) {
                        touchGesture = new GestureTracker(selected);
                        touchGesture.onTouch(event);
                        return true;
                    }
                    // Other fields flash, and a task posted for Settings2.longPressMs later ends
                    // the flash. The captured field lets releaseSelection ignore the task if a
                    // newer selection has replaced it.
                    selected.startFlash();
                    final InfoField field = selected;
                    FlyMeApplication.uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            releaseSelection(field);
                        }
                    }, Settings2.longPressMs);
                }
                invalidate();
                // The down event is consumed unless a hidden field was hit; an empty spot still
                // consumes it.
                return selected == null || !selected.isHidden();
            case MotionEvent.ACTION_UP:
                // Lifting the finger ends any flash at once, which turns the pending delayed
                // release into a no-op.
                if (selected != null) {
                    selected.endFlash();
                    selected = null;
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void relayout() {
        layoutItems();
        invalidate();
    }
}
