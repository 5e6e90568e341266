/*
 * Renders a square bitmap snapshot of the map around a GPS fix: relief tiles and pending dots,
 * then airspace outlines, the current task route, points of interest and the recorded flight path,
 * each layer painted over the earlier ones. update must run first, because it sets the size,
 * scale, projection-to-bitmap matrix, lat/lon bounds and canvas that the draw methods rely on.
 * Geographic positions go through the flight recorder's Projection into projection units, then
 * through matrix into bitmap pixels. cacheKey, dataVersion and time record what the snapshot was
 * built from.
 */
package views.infobox.flymemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import airspace.Airspace;

import app.feature.Task;

import app.gauge.InfoField;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;

import geo.GeoPoint;
import geo.GeoPoint2;
import geo.Point2D;
import geo.Projection;
import geo.Rect2;

import java.util.ArrayList;

import terrain.relief.ReliefImage;
import terrain.relief.TileDrawer;

import types.PoiPoint;

public class FlyMapRenderer {

    public Rect2 bounds = new Rect2();

    /**
     * Set from buildKey in update and cleared to null by reset.
     */
    public String cacheKey;

    /**
     * Projection version captured when update ran.
     */
    public long dataVersion;

    /**
     * Time of the current fix when drawFlightPath last ran; reset sets it to zero.
     */
    public long time;

    /**
     * Bitmap pixels per projection unit, applied through matrix.
     */
    public float scale;
    
    public float halfWidth;

    public float halfHeight;

    public Bitmap bitmap;

    /**
     * Side of the square bitmap; height always equals it.
     */
    public float width;

    public float height;

    /**
     * The fix in projection units; matrix maps this point to the bitmap centre.
     */
    public float screenX;
    public float screenY;

    /**
     * East-west distance across bounds, measured along its minimum latitude.
     */
    private float radius;

    /**
     * A quarter of the smaller view side; also the margin added on each side of the bitmap.
     */
    float threshold;

    /**
     * Shared by drawOutlines and drawPoints, so each sets style and colour before drawing.
     */
    Paint paint = new Paint();

    /**
     * Maps projection units to bitmap pixels: x = halfWidth + (px - screenX) * scale, y =
     * halfHeight - (py - screenY) * scale, so north is up.
     */
    private Matrix matrix = new Matrix();

    public float centerLat;
    public float centerLon;

    Canvas canvas;

    /**
     * Rounds position and scale to four decimals, e.g. lat 47.5, lon 8.5, 800x600, scale 1.25
     * gives "475000/85000/800/600/12500".
     */
    public static String buildKey(GeoPoint gnssFix,int width, int height, float scale) {
        long lat = (long) (Math.round(gnssFix.lat * 10000));
        long lon = (long) (Math.round(gnssFix.lon * 10000));
        long scale1 = (long) Math.round(scale * 10000);
        return lat + "/" + lon + "/" + width + "/" + height + "/" + scale1;
    }

    /**
     * Falls back to ARGB_4444, half the bytes per pixel, when ARGB_8888 runs out of memory; a
     * second failure propagates.
     */
    private Bitmap createBitmap(int w, int h) {
        Bitmap bitmap1;
        try {
            bitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            FlyMeApplication.logException(e);
            bitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        }
        return bitmap1;
    }

    /**
     * Draw airspace outlines.
     */
    private void drawOutlines() {
    	float strokeWidth = Helper.dpToPx(2);
        paint.setStyle(Paint.Style.STROKE);
        
        Projection proj = FlyMeApplication.flightRecorder.lastPoint;
    
        for (Airspace s : (ArrayList<Airspace>) FlyMeApplication.airspaceManager.getAirspaces()) {

            // Each airspace becomes one path in projection units, transformed to pixels in a
            // single step before drawing.
            Path path = new Path();
            for (int i = 0; i < s.getPointCount(); i++) {
                GeoPoint2 geoPoint = s.getPoint(i);
                float sx = proj.lonToX(geoPoint.lon);
                float sy = proj.latToY(geoPoint.lat);
                if (i == 0) {
                    path.moveTo(sx, sy);
                } else {
                    path.lineTo(sx, sy);
                }
            }
            path.transform(matrix);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Settings2.colorSink);
            // Alpha is set after setColor because setColor replaces the alpha channel.
            paint.setAlpha(120);
            canvas.drawPath(path, paint);
        }

    }

    /**
     * Draw a dot for each pending item, sized by the current scale.
     */
    private void drawDots() {

    	// Radius shrinks linearly below scale 100, e.g. scale 50 gives 3; below scale 10 it drops
    	// under 0.6 and nothing is drawn.
    	float dotRadius = 6;
    	if (scale < 100) {
    		dotRadius = dotRadius * (scale/100);
    	}
    	
    	if (dotRadius < 0.6F) {
    		return;
    	}

    	float width = dotRadius;

    	dotRadius = Helper.dpToPx(dotRadius);
    	
    	boolean labels = Settings2.showThermals;

    	// Dots also need an unscaled radius of at least 2 (scale about 33 or more), e.g. scale 20
    	// gives 1.2 and returns here.
    	if (width < 2 || !labels) {
    		return;
    	}
        Projection proj = FlyMeApplication.flightRecorder.lastPoint;
        
        Paint paint = new Paint(InfoField.textPaint);
        paint.setColor(Settings2.colorSink);
    	
    	for(Point2D point : (ArrayList<Point2D>) FlyMeApplication.pendingItems) {
    		float[] pointf = {proj.lonToX(point.lon), proj.latToY(point.lat)};
    		matrix.mapPoints(pointf);	
    		canvas.drawCircle(pointf[0], pointf[1], dotRadius, paint);
    	}
    }
    

    /**
     * Draw points of interest.
     */
    private void drawPoints() {
        // Same scale rule as drawDots.
        float turnpointRadius = 6;
        if (scale < 100) {
        	turnpointRadius = turnpointRadius * (scale/100);
        }
        if (turnpointRadius < 0.6F) {
        	return;
        }

        turnpointRadius = Helper.dpToPx(turnpointRadius);
    	
    	float insideRadius = turnpointRadius / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(turnpointRadius / 4);
        paint.setAntiAlias(true);
        
        for (PoiPoint item : (ArrayList<PoiPoint>) FlyMeApplication.trackList) {
			float[] point = projectPoint(item.lat, item.lon);
            paint.setColor(Settings2.colorDarkBlue);
            // The larger dark blue circle with a half-size gray-brown circle on top gives each
            // point a ring look.
            canvas.drawCircle(point[0], point[1], turnpointRadius, paint);
            paint.setColor(Settings2.colorGrayBrown);
            canvas.drawCircle(point[0], point[1], insideRadius, paint);
        }
    }

    /**
     * Checks whether an offset lies within the threshold.
     *
     * @param x - horizontal offset
     * @param y - vertical offset
     * @return <code>true</code> if within threshold, otherwise <code>false</code>
     */
    public boolean isWithin(float x, float y) {
        double distanceX = Math.abs(x);
        double distanceY = Math.abs(y);
        // Uses the larger of the two offsets, so the test area is a square; e.g. threshold 150:
        // (100, -140) is within, (150, 0) is not.
        return(Math.max(distanceX,distanceY) < threshold);
    }

    /**
     * Render the map around the given fix into a new bitmap.
     */
    public void update(GeoPoint gnssFix, int width, int height, float scaleFactor) {
        
        cacheKey = buildKey(gnssFix, width, height, scaleFactor);

        // Integer division before conversion, e.g. 800x600 gives 150.
        threshold = Math.min(width, height)/4;

        // Side is the larger view side plus twice threshold: 800x600 gives (400 + 150) * 2 = 1100.
        float newWidth = Math.max(width,height)/2F  + threshold;
        newWidth *= 2;
        this.width = newWidth;
        this.height = newWidth;
        this.halfWidth = newWidth / 2;
        this.halfHeight = newWidth / 2;
        this.scale = scaleFactor;

        Projection m = FlyMeApplication.flightRecorder.lastPoint;
        dataVersion = m.getVersion();

        bitmap = createBitmap(Math.round(this.width), Math.round(this.height));

        canvas = new Canvas(bitmap);
        paint.setAntiAlias(true);

        centerLat = gnssFix.lat;
        centerLon = gnssFix.lon;
        
        screenX = m.lonToX(centerLon);
        screenY = m.latToY(centerLat);

        matrix.reset();
        // preScale is applied before preTranslate, so points are first scaled with y negated, then
        // shifted so the fix lands at (halfWidth, halfHeight).
        matrix.preTranslate(halfWidth - screenX * this.scale, halfHeight + screenY * this.scale);
        matrix.preScale(scale, - this.scale);

        // Half the bitmap side converted back to projection units, then to lat/lon at the offset
        // corner.
        float radiusX = newWidth / 2 / this.scale;
    	float radiusY = this.height / 2 / this.scale;

    	float x = m.xToLon(screenX - radiusX);
        float y = m.yToLat(screenY - radiusY);
        // deltaX holds a latitude span and deltaY a longitude span; bounds mirrors them on both
        // sides of the fix.
        float deltaX = centerLat - y;
        float deltaY = centerLon - x;

        bounds.set(centerLat - deltaX, centerLon - deltaY, centerLat + deltaX, centerLon + deltaY);

        radius = Projection.distance(bounds.minLat,bounds.minLon,bounds.minLat,bounds.maxLon);

        
        // Call order is the layer order: later calls paint over earlier ones.
        drawTiles();
        drawOutlines();

        if (Task.current != null) {
            new TaskRouteDrawer().draw(Task.current, canvas, matrix, this.scale);
        }

        drawPoints();
        drawFlightPath();
    }

    public void drawTiles() {

        int alpha = Settings2.simplifiedMapOpacity;
        // An opacity of zero skips relief, tile drawing and drawDots alike.
        if (alpha == 0) {
            return;
        }

        int width = Math.round(this.width);
        int height = Math.round(this.height);
        
        float sampleRate = 2;
        
        // Relief is rendered at reduced resolution and stretched: a 1440x2560 screen at scale 5
        // gives sampleRate 6, so 1100 pixels become 183.
        if (Math.min(Settings2.screenWidth, Settings2.screenHeight) > 1080) {
        	sampleRate += 2;
        }

        if (Math.min(Settings2.screenWidth, Settings2.screenHeight) > 100 && this.scale < 10F) {
            sampleRate+=2;
        }
        
        int w = (int) (width/ sampleRate);
        int h = (int) (height/ sampleRate);
        int flags = Settings2.mapColors;
        ReliefImage ri = new ReliefImage(bounds, w, h, FlyMeApplication.mapDataCache, true);

        ri.render(flags);

        Bitmap bmap = Bitmap.createBitmap(ri.pixels, ri.width, ri.height, Bitmap.Config.ARGB_8888);

        Rect source = new Rect(0, 0, ri.width, ri.height);
        Rect2 grid = ri.grid;
        // Uses ri.grid, not bounds, so the image lands where the relief grid actually lies; top is
        // maxLat because latitude grows upward.
        RectF dest = new RectF(grid.minLon, grid.maxLat, grid.maxLon, grid.minLat);
        toScreenRect(dest);
        
        Paint paint = null;
        if (alpha < 100) {
            paint = new Paint();
            paint.setFilterBitmap(true);
            // Percent to 0-256 alpha, e.g. 50 gives 128; at 100 or more a null paint draws at full
            // opacity.
            paint.setAlpha(alpha * 256 / 100);
        }
        canvas.drawBitmap(bmap, source, dest, paint);
        

        TileDrawer tileDrawer = new TileDrawer(ri);

        tileDrawer.draw(matrix, canvas).finish();

        drawDots();

    }

    /**
     * Draw the recorded flight path, if any
     */
    public void drawFlightPath() {

    	// Records which fix the baked-in trail reaches.
    	time = FlyMeApplication.currentFix.time;

        Projection m = FlyMeApplication.flightRecorder.lastPoint;
    
    	Path path = new Path();

    	ArrayList<GeoPoint2> route = FlyMeApplication.flightRecorder.getPoints();

        for (int i = 0; i < route.size(); i++) {
            GeoPoint2 pos = route.get(i);
            float sx = m.lonToX(pos.lon);
            float sy = m.latToY(pos.lat);
            if (i == 0) {
                path.moveTo(sx, sy);
            } else {
                path.lineTo(sx, sy);
            }
        }
        path.transform(matrix);
        Paint paint = Helper.createStrokePaint(this.scale);
        paint.setColor(Settings2.colorBackground);
        paint.setStrokeWidth(Helper.dpToPx(3));

        // The wide background-coloured stroke under the narrow warning-coloured one outlines the
        // trail.
        canvas.drawPath(path, paint);

        paint.setColor(Settings2.colorWarn);
        paint.setStrokeWidth(Helper.dpToPx(1.5f));
        canvas.drawPath(path, paint);

    }

    /** Marks the baked-in route as stale: the live trail is then drawn in full and the snapshot is not reused. */
    public void reset() {
        time = 0;
        cacheKey = null;
    }

    /**
     * Input holds lat in top and bottom and lon in left and right; mapRect stores the bounding
     * box, so the y flip still leaves top above bottom.
     */
    public void toScreenRect(RectF rect) {
        Projection m = FlyMeApplication.flightRecorder.lastPoint;

        rect.top = m.latToY(rect.top);
        rect.bottom = m.latToY(rect.bottom);
        rect.left = m.lonToX(rect.left);
        rect.right = m.lonToX(rect.right);
        
        matrix.mapRect(rect);
    }

    /**
     * Takes latitude first; the fix itself maps to (halfWidth, halfHeight).
     */
    public float[] projectPoint(float y, float x) {
        Projection m = FlyMeApplication.flightRecorder.lastPoint;
        float[] point = {m.lonToX(x), m.latToY(y)};
        matrix.mapPoints(point);
        return point;
    }
}
