/*
 * Draws a task box whose value depends on Task.current. With no task it shows a tap-to-select
 * prompt, before a time-gated, unannounced start it counts down, and otherwise it shows the
 * remaining distance to the finish. draw switches the label text per state and draws it last, and
 * a tap opens the task list.
 */
package app.gauge;

import activities.TasksActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.Format;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import app.feature.Task;

import views.LivePanel;

/**
 * Task field that adapts to the current task state:
 * - No task: "Select" prompt (tap to open TasksActivity)
 * - Before a time-gated start: countdown
 * - Otherwise: distance to finish
 */
public class CompetitionInfoField extends InfoField {

    /**
     * startText and finishText are swapped into label by draw for the countdown and finish states;
     * selectText is the no-task prompt.
     */
    private String startText;
    private String finishText;
    private String selectText;
    private int stateCode = 0;
    private Bitmap icon = null;

    public CompetitionInfoField(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.competition_info), null);
        startText = FlyMeApplication.resourceText(R.string.time_to_start);
        finishText = FlyMeApplication.resourceText(R.string.dist_to_finish);
        selectText = FlyMeApplication.resourceText(R.string.click_to_select);
        sampleText = "444 km";
    }

    /**
     * Seconds from the current fix time to the task start, truncated: a start 90,500 ms after the
     * fix gives 90. A fix time of 0 means no fix, so the wall clock is used instead.
     */
    private int secondsToStart() {
        Task task = Task.current;
        long time = task.startMillis - FlyMeApplication.currentFix.time;
        if (FlyMeApplication.currentFix.time == 0)
            time = task.startMillis - System.currentTimeMillis();
        return (int)(time / 1000);
    }

    @Override
    protected void draw(Canvas canvas) {
        Task task = Task.current;

        if (task != null) {
            int seconds;
            // secondsToStart runs only when the first two checks pass; a result of 0 or less falls
            // through to the distance branch.
            if (!task.announced && task.timeGated && (seconds = secondsToStart()) > 0) {
                // Task countdown
                label = startText;
                String s = Helper.formatDurationText(seconds);
                drawValue(canvas, s);
            } else if (task.currentPoint != null) {
                // Distance to finish
                label = finishText;
                // Distance to finish is the main navigator's distance to the current point plus
                // that point's remaining distance, e.g. 3.2 + 41.5 gives 44.7 before rounding.
                drawValue(canvas, Format.formatDistanceRounded(FlyMeApplication.getMainNavigator().distanceKm
                        + task.currentPoint.remainingDistance) + " " + Format.getDistanceUnit());
            }
            else
                drawValue(canvas, "-");
        } else {
            // Select text
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(labelTextSize);
            textPaint.setColor(Settings2.colorBackground);
            // The prompt is left aligned at the side padding and placed half a label size below
            // the field's vertical middle.
            canvas.drawText(selectText, left + sidePad, top + height/2 + labelTextSize/2, textPaint);
        }
        // Draw label
        if (label != null && showUnit)
            drawLabel(canvas);
    }

    @Override
    protected void drawValue(Canvas canvas, String text) {
        // textPaint is shared by all fields, so colour, size and alignment are set on every call.
        textPaint.setColor(Settings2.colorBackground);
        textPaint.setTextSize(valueTextSize);
        textPaint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
        canvas.drawText(text, baselineX, baselineY, textPaint);
    }

    @Override
    public void onTap() {
        Activity root = Helper.findActivity(panel);
        // A tap does nothing when no activity can be found for the panel.
        if (root != null) {
            Intent i = new Intent(root, TasksActivity.class);
            FlyMeApplication.launchIntent(root, i);
        }
    }

}
