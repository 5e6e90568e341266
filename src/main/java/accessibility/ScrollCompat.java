/*
 * Static helpers that pass a maximum horizontal or vertical scroll offset straight through to an
 * accessibility record.
 */
package accessibility;

import android.view.accessibility.AccessibilityRecord;

public abstract class ScrollCompat {
    public static void setMaxScrollX(AccessibilityRecord record, int maxX) {
        record.setMaxScrollX(maxX);
    }

    public static void setMaxScrollY(AccessibilityRecord record, int maxY) {
        record.setMaxScrollY(maxY);
    }
}
