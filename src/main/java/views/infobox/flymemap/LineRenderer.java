/*
 * Draws the active task leg as a two-tone dashed line from the user's fix to the current route
 * point's sector point. When the next route point has a sector point, it adds a translucent line
 * from the current sector point to that one. Points are placed with the flight recorder's
 * lastPoint projection and then the view matrix.
 */
package views.infobox.flymemap;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;

import app.feature.RoutePoint;
import app.feature.Task;

import geo.Projection;

public class LineRenderer {

  Paint dashPaint, solidPaint;
  float outerWidth, innerWidth;

  public LineRenderer() {
    dashPaint = new Paint();
    dashPaint.setStyle(Paint.Style.STROKE);
    float dash = Helper.dpToPx(12.0f);
    // Dashes are 12 dp long with gaps of 0.4 of that, starting 1.2 dashes into the pattern; both
    // strokes of a double line share it, so inner dashes sit on the outer ones.
    dashPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash * 0.4f}, dash * 1.2f));
    dashPaint.setStrokeWidth(dash / 4);
    dashPaint.setAntiAlias(true);
    dashPaint.setColor(Settings2.colorWarn);

    outerWidth = Helper.dpToPx(6.0f);
    innerWidth = Helper.dpToPx(4.0f);

    solidPaint = new Paint();
    solidPaint.setStyle(Paint.Style.STROKE);
    solidPaint.setStrokeWidth(Helper.dpToPx(3.0f));
    solidPaint.setColor(Settings2.colorLift);
  }

  /**
   * setColor also resets alpha, so an opaque line is not left at the 180 of an earlier translucent
   * call; the wider lift-coloured stroke goes first so the warn colour shows as its core.
   */
  private void drawDoubleLine(Canvas canvas, float x0, float y0, float x1, float y1, boolean opaque) {
    dashPaint.setStrokeWidth(outerWidth);
    dashPaint.setColor(Settings2.colorLift);
    if (!opaque) dashPaint.setAlpha(180);
    canvas.drawLine(x0, y0, x1, y1, dashPaint);

    dashPaint.setStrokeWidth(innerWidth);
    dashPaint.setColor(Settings2.colorWarn);
    if (!opaque) dashPaint.setAlpha(180);
    canvas.drawLine(x0, y0, x1, y1, dashPaint);
  }

  public void draw(Canvas canvas, Matrix matrix, float lineWidth) {
    Task task = Task.current;
    RoutePoint current = task.currentPoint;
    // Nothing is drawn without a current sector point.
    if (current == null || current.sectorPoint == null) {
      return;
    }

    Projection projection = FlyMeApplication.flightRecorder.lastPoint;
    float userX = projection.lonToX(FlyMeApplication.currentFix.lon);
    float userY = projection.latToY(FlyMeApplication.currentFix.lat);

    RoutePoint next = task.nextPoint();
    if (next == null || next.sectorPoint == null) {
      float[] pts = new float[]{
          userX, userY,
          projection.lonToX(current.sectorPoint.lon),
          projection.latToY(current.sectorPoint.lat)
      };
      matrix.mapPoints(pts);
      drawDoubleLine(canvas, pts[0], pts[1], pts[2], pts[3], true);
      return;
    }

    float[] pts = new float[]{
        projection.lonToX(next.sectorPoint.lon),
        projection.latToY(next.sectorPoint.lat),
        projection.lonToX(current.sectorPoint.lon),
        projection.latToY(current.sectorPoint.lat),
        userX, userY,
        projection.lonToX(task.currentPoint.lon),
        projection.latToY(task.currentPoint.lat)
    };
    // mapPoints converts every coordinate pair in place; the user leg is drawn opaque, the
    // following leg at alpha 180.
    matrix.mapPoints(pts);
    drawDoubleLine(canvas, pts[2], pts[3], pts[4], pts[5], true);
    drawDoubleLine(canvas, pts[0], pts[1], pts[2], pts[3], false);
  }
}
