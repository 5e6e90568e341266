/*
 * Draws an altitude profile of the activity's recorded track over a ground-elevation fill, with
 * axis labels and a draggable marker that selects a track point. attach must run before the first
 * measure, because onMeasure sets text size and stroke width on the paints that attach creates.
 * onMeasure derives every margin and the number of chart columns from the view size.
 * drawAltitudeChart reads times, altitudes, groundElevations and the altitude range from the
 * activity. Touches move touchX, which seekToTouch turns into a point index passed to selectPoint.
 */
package views;

import activities.MapsActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentatec.Settings2;
import com.rentatec.Helper;

public class MapAltitudePanel extends View {

    int viewWidth,viewHeight;
    int leftMargin;
    private Paint pathPaint,fillPaint,textPaint;
    /**
     * sampleCount is the chart width in pixels between the two side margins.
     */
    private int topMargin,bottomMargin,sampleCount;
    private int textSize;
    private int touchX,touchY;
    private MapsActivity activity;

    public MapAltitudePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * Steps across the chart every 4 pixel columns and maps each column to a recorded point by
     * proportion: with 1000 points and 500 columns, samplePosition is 2, so column 8 reads point
     * 16. Altitudes are scaled linearly from minAltitude at the bottom margin up to maxAltitude at
     * the top margin.
     */
    private void drawAltitudeChart(Canvas canvas) {
        int tp_size = activity.times.size();
        if (tp_size==0) return;
        int padding=textSize/4;
        float chartHeight = (activity.maxAltitude - activity.minAltitude);
        float chartRange = viewHeight - bottomMargin - topMargin;
        float samplePosition = (float) tp_size / sampleCount;

        // The ground fill starts on the baseline, follows the ground elevations and is closed back
        // down to the baseline at the last column.
        Path fillShape = new Path();
        int ph = viewHeight - bottomMargin;
        fillShape.moveTo(leftMargin, ph - padding);
        float lastX = 0;
        Path path = new Path();
        for (int x = 0; x < sampleCount; x+=4) {
            int tp = (int) (x * samplePosition);
            if (tp >= tp_size)break;
            {
                float y = activity.altitudes.get(tp) - activity.minAltitude;
                float chartX = leftMargin + x;
                // Example: min 100 m, max 300 m and chartRange 140 px; an altitude of 200 m gives
                // y 100, half the range, so the point sits 70 px above the bottom margin.
                float chartY = viewHeight - bottomMargin - (((y / chartHeight))* chartRange);
                int px = Math.round(chartX);
                int py = Math.round(chartY);
                if (x==0)
                    path.moveTo(px, py);
                else if (px!=lastX)
                    path.lineTo(px, py);
            }
            // ground elevation is drawn relative to the minimum altitude, as the flight line
            if (tp< activity.groundElevations.size()) {
                float y = activity.groundElevations.get(tp) - activity.minAltitude;
                float chartX = leftMargin + x;
                float chartY = viewHeight - bottomMargin - (((y / chartHeight))* chartRange);
                int px = Math.round(chartX);
                int py = Math.round(chartY);
                // Ground higher than maxAltitude is clamped to the top margin so the fill stays
                // inside the chart.
                if (py<topMargin)py=topMargin;
                if (x==0||px!=lastX)
                    fillShape.lineTo(px, py);
            }
            lastX= leftMargin + x;
        }
        Paint paintBrush = new Paint();
        paintBrush.setColor(Settings2.colorYellow);
        paintBrush.setStrokeWidth(0);
        // The fill is drawn translucent first, then the same shape is outlined more opaquely, and
        // the flight line is drawn on top.
        paintBrush.setAlpha(100);
        fillShape.lineTo(lastX, ph - padding);
        canvas.drawPath(fillShape,paintBrush);
        paintBrush.setAlpha(200);
        paintBrush.setStyle(Paint.Style.STROKE);
        paintBrush.setStrokeWidth(Helper.dpToPx(1f));
        canvas.drawPath(fillShape, paintBrush);
        canvas.drawPath(path,pathPaint);
        // altitude axis
        canvas.drawLine(leftMargin-padding,topMargin,leftMargin-padding,viewHeight-bottomMargin,textPaint);
        canvas.drawLine(leftMargin+padding,viewHeight-bottomMargin+padding,viewWidth-leftMargin,viewHeight-bottomMargin+padding,textPaint);
        canvas.drawText(activity.maxAltitude + " m", leftMargin+padding, topMargin+textSize, textPaint);
        canvas.drawText(activity.minAltitude + " m", leftMargin+padding, viewHeight-bottomMargin-padding, textPaint);
        // times hold seconds relative to startTime, which is in milliseconds, hence the factor
        // 1000.
        String lefttime=Helper.formatMillisTime(activity.startTime+activity.times.get(0)*1000L);
        String righttime=Helper.formatMillisTime(activity.startTime+activity.times.get(tp_size-1)*1000L);
        // Without a start time the left label is marked UTC.
        canvas.drawText(activity.hasStartTime ? lefttime:lefttime+" UTC",leftMargin+padding,viewHeight-2*textSize/4,textPaint);
        canvas.drawText(righttime,viewWidth-leftMargin-2*textSize,viewHeight-2*textSize/4,textPaint);
    }

    /**
     * Maps the clamped touch column proportionally onto the points list: with 900 columns and 1000
     * points, column 450 gives round(0.5 × 1000) = 500. The index is capped at n − 1, then the
     * view redraws the marker.
     */
    private void seekToTouch() {
        float n = activity.points.size();
        if (n == 0) return;
        int x = touchX - leftMargin;
        if (x < 0)x = 0;
        if (x >= sampleCount) x = sampleCount - 1;
        int index = Math.round(x / (float) sampleCount * n);
        if (index >= n) index = (int) (n - 1);
        activity.selectPoint(index);
        invalidate();
    }

    /**
     * Must be called before the view is measured, since onMeasure and draw use the paints created
     * here.
     */
    public void attach(MapsActivity a) {
        activity=a;
        pathPaint =new Paint();
        pathPaint.setColor(0xFF0066DD);
        pathPaint.setStyle(Paint.Style.STROKE);
        fillPaint= new Paint();
        fillPaint.setColor(Settings2.colorAlert);
        fillPaint.setAlpha(100);
        textPaint =new Paint();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawAltitudeChart(canvas);
        // Selection marker: a 20 px wide translucent bar at touchX spanning the chart height.
        canvas.drawRect(touchX-10,topMargin,touchX+10,viewHeight-bottomMargin,fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 1000 and height 200 give leftMargin 50, sampleCount 900, textSize 20,
        // bottomMargin 40, topMargin 20 and a 5 px flight line.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec); viewHeight = MeasureSpec.getSize( heightMeasureSpec );
        leftMargin = viewWidth/20;
        sampleCount = viewWidth-leftMargin*2;
        setMeasuredDimension(viewWidth, viewHeight);
        textSize=viewHeight/10;
        textPaint.setTextSize(textSize);
        bottomMargin=2*textSize;
        topMargin=textSize;
        pathPaint.setStrokeWidth(textSize/4);
        // Each measure resets the marker to the chart's left edge.
        touchX=leftMargin;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                // Clamped to the chart area so the marker and seekToTouch stay within the columns.
                if (touchX > viewWidth - leftMargin) touchX = viewWidth - leftMargin;
                if (touchX < leftMargin) touchX = leftMargin;
                seekToTouch();
                return true;
        }
        // Up is reported as consumed; other actions are not.
        return (action == MotionEvent.ACTION_UP);
    }

}
