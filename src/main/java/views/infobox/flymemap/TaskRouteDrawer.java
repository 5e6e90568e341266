/*
 * Draws a task over the map. A dimmed polyline joins the points' sectorPoints, and a circle of
 * each point's radius is drawn around each point. When the task has a line goal, the last point's
 * circle is replaced by the goal line in the sink colour. An unreached point is highlighted when
 * the point before it was reached or when it comes first.
 */
package views.infobox.flymemap;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.feature.RoutePoint;
import app.feature.Task;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;

import geo.Projection;


public class TaskRouteDrawer {
    Paint paint;
    private final int dimColor;
    private final int highlightColor;
    Matrix matrix;
    float scale;
    Canvas canvas;
    Projection projection;

    public TaskRouteDrawer() {
        dimColor = 0x88008800;
        highlightColor = 0xFF00FF00;
    }

    /**
     * Only the centre goes through the matrix; the radius is multiplied by scale instead.
     */
    private void drawDot(float x, float y, float radius) {
        float[] points = {x, y};
        matrix.mapPoints(points);
        canvas.drawCircle(points[0], points[1], scale * radius, paint);
    }

    private void drawClosingSegment(Task task) {
        Path path = new Path();
        path.moveTo(projection.lonToX(task.goalLine[0].lon), projection.latToY(task.goalLine[0].lat));
        path.lineTo(projection.lonToX(task.goalLine[1].lon), projection.latToY(task.goalLine[1].lat));
        path.transform(matrix);
        paint.setStrokeWidth(Helper.dpToPx(2));
        paint.setColor(Settings2.colorSink);
        canvas.drawPath(path, paint);
        // Puts back the dim colour but keeps the 2 dp stroke for the remaining drawing.
        paint.setColor(dimColor);
    }

    public void draw(Task task, Canvas canvas, Matrix matrix, float scale) {
        if (task == null) {
            return;
        }

        // Kept in fields for drawDot and drawClosingSegment, which are called only from within
        // this method.
        this.matrix = matrix;
        this.scale = scale;
        this.canvas = canvas;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Helper.dpToPx(2));
        paint.setColor(dimColor);

        int count = task.points.size();

        projection = FlyMeApplication.flightRecorder.lastPoint;
        Path path = new Path();
        boolean start = true;
        // Starts true so an unreached first point is highlighted.
        boolean previousPassed = true;
        for (int i = 0; i < count; i++) {
            RoutePoint point = task.points.get(i);
            // A null point changes neither start nor previousPassed, so the line joins its
            // neighbours.
            if (point == null) {
                continue;
            }

            float pointX = projection.lonToX(point.lon);
            float pointY = projection.latToY(point.lat);

            // The route line runs through sectorPoint, which may differ from the circle's centre.
            float tx = projection.lonToX(point.sectorPoint.lon);
            float ty = projection.latToY(point.sectorPoint.lat);
            if (start) {
                path.moveTo(tx, ty);
            } else {
                path.lineTo(tx, ty);
            }

            // With a line goal, the last point gets no circle, but its sectorPoint is still on the
            // route line.
            if (i == count - 1 && task.lineGoal) {
                drawClosingSegment(task);
            } else {
                // highlight the first point not yet passed after a passed one
                if (previousPassed && !point.reached) {
                    paint.setColor(highlightColor);
                } else {
                    paint.setColor(dimColor);
                }

                drawDot(pointX, pointY, point.radius);
            }

            previousPassed = point.reached;
            start = false;
        }

        // The whole path is transformed once at the end, after every point was added in projected
        // units.
        path.transform(this.matrix);
        paint.setColor(dimColor);
        this.canvas.drawPath(path, paint);
    }
}
