/*
 * Projects each feature's longitude, latitude pairs with the flight recorder's last-point
 * projection, maps them through the caller's matrix to pixels, and strokes them as one polyline. A
 * NO_DATA box gets a grey outline plus diagonal hatching clipped to the box. Hotspots and features
 * with fewer than two points are skipped. finish drops the relief reference, so draw cannot run
 * after it.
 */
package terrain.relief;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;

import geo.Projection;

/**
 * Draws the vector features of the relief's tiles over the map: lines for the features, and a
 * hatched box for each tile that has no map data. Hotspots (type 20) are drawn by the map itself.
 */
public class TileDrawer {
    private ReliefImage relief;
    private final Paint linePaint = new Paint();
    private final Paint noDataPaint = new Paint();

    public TileDrawer(ReliefImage relief) {
        this.relief = relief;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(160, 60, 60, 60));
        linePaint.setStrokeWidth(Helper.dpToPx(1));
        noDataPaint.setStyle(Paint.Style.STROKE);
        noDataPaint.setColor(Color.argb(120, 128, 128, 128));
        noDataPaint.setStrokeWidth(Helper.dpToPx(1));
    }

    public TileDrawer draw(Matrix matrix, Canvas canvas) {
        Projection proj = FlyMeApplication.flightRecorder.lastPoint;
        for (Object item : relief.features) {
            PathRecord.PathSegment segment = (PathRecord.PathSegment) item;
            // coords holds pairs, so fewer than 4 values means fewer than two points and there is
            // no line to draw.
            if (segment.type == PathRecord.HOTSPOT || segment.coords.length < 4) continue;
            float[] pts = new float[segment.coords.length];
            for (int i = 0; i < pts.length; i += 2) {
                pts[i] = proj.lonToX(segment.coords[i]);
                pts[i + 1] = proj.latToY(segment.coords[i + 1]);
            }
            // mapPoints rewrites pts in place, so from here on they are screen pixels, which hatch
            // also relies on.
            matrix.mapPoints(pts);
            Path path = new Path();
            path.moveTo(pts[0], pts[1]);
            for (int i = 2; i < pts.length; i += 2) {
                path.lineTo(pts[i], pts[i + 1]);
            }
            if (segment.type == PathRecord.NO_DATA) {
                canvas.drawPath(path, noDataPaint);
                // hatch takes pts[0..1] and pts[4..5], the first and third corners, which are
                // opposite corners of the box built by PathRecord.rectangle.
                hatch(canvas, pts);
            } else {
                canvas.drawPath(path, linePaint);
            }
        }
        return this;
    }

    /** Diagonal lines across the box given by its corner points. */
    private void hatch(Canvas canvas, float[] pts) {
        // The bounds come from two opposite corners, so the hatching fits the box only while the
        // matrix keeps it axis-aligned.
        float left = Math.min(pts[0], pts[4]);
        float right = Math.max(pts[0], pts[4]);
        float top = Math.min(pts[1], pts[5]);
        float bottom = Math.max(pts[1], pts[5]);
        float gap = Helper.dpToPx(12);
        // save and restore bracket the clip, so later drawing on the canvas is not clipped.
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // Each line climbs 45° from bottom to top. d starts at minus the box height so the
        // lower-left corner is covered too. Example: a 100 by 40 box with a 12 px gap gives d =
        // -40, -28, and so on up to 92.
        for (float d = -(bottom - top); d < right - left; d += gap) {
            canvas.drawLine(left + d, bottom, left + d + (bottom - top), top, noDataPaint);
        }
        canvas.restore();
    }

    public void finish() {
        relief = null;
    }
}
