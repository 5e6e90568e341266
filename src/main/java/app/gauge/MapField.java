package app.gauge;

import android.graphics.Canvas;

import views.LivePanel;

/**
 * Sub-field "googlemap" of the thermal assistant box: while it is selected the Google map view
 * is laid over the box (LivePanel.applyVisibility), so the field itself draws nothing. It is not
 * clickable, so that the box does not cycle back to the thermal assistant by itself.
 */
public class MapField extends InfoField {

    public MapField(LivePanel panel, String name, String label) {
        super(panel, name, label, null);
        clickable = false;
    }

    @Override
    protected void draw(Canvas canvas) {
    }
}
