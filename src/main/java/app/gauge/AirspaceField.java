/*
 * Renders an info box that either names the airspace at the current position, with its floor and
 * the vertical distance to it, or alternates that view with an alert for the closest airspace that
 * is near in height. draw drives everything. It reruns findNearest at most every 30 s, flips
 * showingAlert on a 1.5 s timer while a nearest airspace exists, and then picks drawAlert or the
 * current-airspace view. findNearest and draw share nearest, nearestDistance, nearestAlt,
 * showingAlert and the two timers.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.AlertSound;
import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import airspace.Airspace;
import airspace.PointInfo;

import java.util.ArrayList;

import views.LivePanel;

/**
 * Info box showing the nearest airspace when it is close.
 * Toggles between alert display and current airspace inside field area.
 */
public class AirspaceField extends TwoLineField {

    private String alertText;
    PointInfo currentHit;
    boolean showingAlert = false;
    /**
     * Epoch millis of the next flip between the alert and normal views; 0 forces a flip on the
     * next draw.
     */
    long nextToggle = 0;
    /**
     * Epoch millis after which draw runs findNearest again; the initial 0 makes the first draw
     * scan.
     */
    long nextRefresh = 0;
    Airspace nearest = null;
    /**
     * Horizontal distance and verticalDistance result of the winning airspace, shown by drawAlert;
     * they only mean something while nearest is non-null.
     */
    float nearestDistance;
    int nearestAlt;

    public AirspaceField(LivePanel panel) {
        super(panel, "airspace", FlyMeApplication.resourceText(R.string.airspace), null);
        alertText = FlyMeApplication.resourceText(R.string.alert);
        centered = false;
        // The samples size the primary value and the second line; unitAlways makes layout reserve
        // the label line whatever the captions setting.
        sampleText = "4444";
        unitText = "m AGL";
        secondSample = "+9999";
        this.unitAlways = true;
    }

    private void findNearest() {
        ArrayList<Airspace> active = FlyMeApplication.airspaceManager.getVisible();
        int alt = FlyMeApplication.currentFix.altitude;
        int groundElevation = FlyMeApplication.getTerrainElevation();
        // Only airspaces closer than 2, in the units distanceTo returns, can win; a containing
        // airspace counts as 0 and so beats any outside one.
        float best = 2f;
        Airspace bestArsp = null;

        for (Airspace arsp : active) {
            int vert = arsp.verticalDistance(alt, groundElevation);
            // Keeps only airspaces within 300 either side vertically, as measured by
            // verticalDistance from the fix altitude and terrain elevation.
            if (Math.abs(vert) < 300) {
                float horiz;
                if (arsp.containsPoint(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon))
                    horiz = 0;
                else
                    horiz = arsp.distanceTo(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon);
                // Strict less-than keeps the first of equally distant airspaces, so two containing
                // airspaces resolve to the earlier one in the visible list.
                if (horiz < best) {
                    best = horiz;
                    bestArsp = arsp;
                    nearestDistance = best;
                    nearestAlt = vert;
                }
            }
        }
        // With no candidate, nearest is cleared and showingAlert stays false, so draw neither
        // toggles the alert nor reads nearest.name.
        if (bestArsp == null) {
            nearest = null;
            showingAlert = false;
        }
        else {
            // The sound plays only when the winner differs by name from the previous result, so a
            // rescan that finds the same airspace stays silent.
            if ((nearest == null) || !(nearest.name.equals(bestArsp.name)))
                new AlertSound().playSoundTimedAsync(R.raw.airspace, 5, 5000);
            nearest = bestArsp;
            showingAlert = false;
            // A zero toggle time makes the next draw flip showingAlert to true at once, so a newly
            // found airspace appears as an alert immediately.
            nextToggle = 0;
        }
    }

    private void drawAlert(Canvas canvas) {
        Paint p = textPaint;
        drawLabel(canvas);

        p.setTextSize(secondTextSize);
        p.setColor(Settings2.colorDarkRed);
        canvas.drawText(alertText, baselineX, baselineY, p);

        p.setTextSize(unitTextSize);
        p.setColor(Settings2.colorBackground);
        canvas.drawText(Format.formatDistance(nearestDistance) + Format.getDistanceUnit()
                + " / " + Format.formatAltitude(nearestAlt) + Format.getAltitudeUnit(),
                baselineX, secondBaseY, p);
    }

    @Override
    protected void draw(Canvas canvas) {
        long now = System.currentTimeMillis();

        // Scanning is throttled to once per 30 s; between scans the alert keeps showing the stored
        // distances rather than live ones.
        if (now > nextRefresh) {
            findNearest();
            nextRefresh = now + 30000;
        }

        // airspace alert
        if (nearest != null) {
            // Both branches rearm the timer 1.5 s ahead, so the alert and current-airspace views
            // alternate every 1.5 s while nearest is set.
            if (now > nextToggle) {
                if (showingAlert) {
                    showingAlert = false;
                    nextToggle = now + 1500;
                } else {
                    showingAlert = true;
                    nextToggle = now + 1500;
                }
            }
        }

        if (showingAlert) {
            // The alert borrows the label line for the nearest airspace's name; the other branch
            // sets it back.
            label = nearest.name;
            drawAlert(canvas);
        } else {
            Paint p = textPaint;
            currentHit = FlyMeApplication.airspaceManager.getAirspaceAt(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon);

            if (currentHit.outside) {
                label = baseLabel;
                drawLabel(canvas);
                canvas.drawText("-", baselineX, baselineY, p);
            } else {
                label = currentHit.name;
                drawLabel(canvas);

                String altStr = Format.formatAltitude(currentHit.floor);
                p.setTextSize(valueTextSize);
                p.setColor(Settings2.colorBackground);
                canvas.drawText(altStr, baselineX, baselineY, p);

                p.setTextSize(unitTextSize);
                p.setColor(Settings2.colorAccent);
                // The unit starts after the value's estimated width: digit width times character
                // count plus half the unit size. For example, 4 characters at 30 px and unit size
                // 20 give baselineX + 130.
                float unitX = baselineX + valueDigitWidth * altStr.length() + unitTextSize / 2;
                canvas.drawText(Format.getAltitudeUnit() + (currentHit.agl ? " AGL" : " MSL"), unitX, baselineY, p);

                // Positive diff means the airspace altitude is above the fix. 1500 minus 1200
                // gives +300 in climb colour; a negative diff keeps its own minus sign in alert
                // colour, and zero shows unsigned in climb colour.
                int diff = currentHit.altitude - FlyMeApplication.currentFix.altitude;
                String diffStr = diff > 0 ? "+" + Format.formatAltitude(diff) : Format.formatAltitude(diff);
                p.setTextSize(secondTextSize);
                int col = diff < 0 ? Settings2.colorAlert : Settings2.colorClimb;
                drawText(diffStr, baselineX, secondBaseY, col, canvas);
            }
        }
    }
}
