/*
 * Draws a side view of the terrain ahead: a filled elevation polygon from terrainProfile, a
 * stepped trace from an airspace ray, a tick at the current altitude, a dashed glide line and the
 * profile length. layout sets plotRect and the altitude window. buildFillPath derives scaleY and
 * minAltitude, which drawTrace and the glide line reuse, so it runs first. While a thermal is
 * active the cached fill path is drawn and neither path is rebuilt.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import airspace.Ray;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import views.LivePanel;

public class TerrainProfilePanel extends InfoField {
	/**
	 * fillPath and linePath are created on first use and rewound afterwards, so no new Path is
	 * allocated per frame.
	 */
	Path fillPath = null, linePath = null, glidePath = new Path();
	Paint fillPaint, tracePaint, outlinePaint, glidePaint;	

	Rect plotRect = new Rect();
	float scaleY, scaleX;
	/**
	 * altitudeWindow is the meter span shown vertically, minAltitude the bottom of that span, and
	 * altitudeLineY the pixel row of the current altitude.
	 */
	int altitudeWindow, minAltitude, altitudeLineY;
	int tickLength, axisWidth = Helper.dpToPx(30);
	
	int textX, textY;
	
	int strokeWidth;
	
	public TerrainProfilePanel(LivePanel panel, String name) {
		super(panel, name, FlyMeApplication.resourceText(R.string.terrain_profile), null);

        strokeWidth = Helper.dpToPx(2f);
        float radius = Helper.dpToPx(8f);

        CornerPathEffect pathEffect = new CornerPathEffect(radius);        
        
		fillPaint = new Paint();
		fillPaint.setColor(Settings2.colorYellow);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setPathEffect(pathEffect);
		fillPaint.setStrokeWidth(1f);
		fillPaint.setAlpha(190);

		outlinePaint = new Paint();
		outlinePaint.setColor(Settings2.colorDefault);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		outlinePaint.setPathEffect(pathEffect);
		outlinePaint.setStrokeWidth(strokeWidth);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setAlpha(200);

		tickLength = Helper.dpToPx(6f);
    	
		glidePaint = new Paint();
        glidePaint.setStyle(Paint.Style.STROKE);
        float pattern = Helper.dpToPx(12f);
        glidePaint.setPathEffect(new DashPathEffect(new float[] { pattern, pattern * 0.4f}, 1.2f * pattern));
        glidePaint.setStrokeWidth(pattern / 4f);
        glidePaint.setAntiAlias(true);
        glidePaint.setColor(Settings2.colorDarkBlue);
		
        strokeWidth = Helper.dpToPx(2f);
        tracePaint = new Paint();
        tracePaint.setColor(Settings2.colorDarkRed);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(strokeWidth);
        tracePaint.setAntiAlias(false);
    }

	private void drawTrace(Ray ray, int samples) {
		if (linePath == null)
			linePath = new Path();
		else
			linePath.rewind();
		if (ray.count == 0)
			return;
		// Stretches the ray samples over the same width as the terrain profile. With 50 ray
		// samples and a 100-value profile, each ray sample spans two profile columns.
		float xScale = scaleX * (samples / (float) ray.count);
		// Starting at -2 makes the first sample draw its step unless that sample is itself -2.
		int previousZ = -2;
		int z = 0;
		// The path starts 100 px above and left of the plot, so its opening segment stays out of
		// view.
		int y0 = plotRect.top - 100;
		int x0 = plotRect.left - 100;
		linePath.moveTo(x0, y0);
		for (int i = 0; i < ray.count; i++) {
			z = ray.samples[i];
			int y = plotRect.top + plotRect.height() - (int) (scaleY * (z - minAltitude));
			x0 = plotRect.left + (int) (i * xScale) - strokeWidth / 2;
			// step at each change of the sample value
			if (z != previousZ) {
				linePath.lineTo(x0, y0);
				linePath.lineTo(x0, y);
			}
			previousZ = z;
			y0 = y;
		}
		// Closing along the top outside the plot makes the path enclose the area above the trace,
		// which the translucent fill shades.
		linePath.lineTo(plotRect.right + 100, y0);
		linePath.lineTo(plotRect.right + 100, plotRect.top - 100);
		linePath.lineTo(plotRect.left, plotRect.top - 100);
	}

	private void buildFillPath() {
		if (fillPath == null)
			fillPath = new Path();
		else
			fillPath.rewind();
		
		if (FlyMeApplication.terrainProfile.size == 0)
			return;
		
		int current = FlyMeApplication.currentFix.altitude;
		// The ceiling starts a quarter window above the current altitude: altitude 1000 with
		// window 2000 gives ceiling 1500 and floor -500.
		int ceiling = current + altitudeWindow / 4;
		int floor = ceiling - altitudeWindow;
		// Terrain rising above the ceiling but staying above the floor moves the ceiling halfway
		// toward maxElevation (max 2500 gives 2000). Terrain dipping below the floor but staying
		// under the ceiling moves it halfway toward minElevation plus the window.
		if (FlyMeApplication.terrainProfile.maxElevation > ceiling) {
			if (FlyMeApplication.terrainProfile.minElevation > floor)  {
				ceiling = (ceiling + FlyMeApplication.terrainProfile.maxElevation) / 2;
				
			}
			
		}
		else if (FlyMeApplication.terrainProfile.minElevation < floor) {
			if (FlyMeApplication.terrainProfile.maxElevation < ceiling)  {
				ceiling = (ceiling + (FlyMeApplication.terrainProfile.minElevation + altitudeWindow)) / 2;
			}
		}
		
		// Whatever the terrain, the ceiling stays at least 200 above the current altitude.
		int minimum = current + 200;
		if (ceiling < minimum)
			ceiling = minimum;
		minAltitude = ceiling - altitudeWindow;

		int delta = (ceiling - minAltitude);
		scaleY = 0;
		// delta equals altitudeWindow. A zero window, for example when lengthKm is 0, leaves
		// scaleY at 0 and flattens every point to the bottom.
		if (delta != 0)
			scaleY = ((float) plotRect.height()) / delta;
		altitudeLineY = plotRect.top + plotRect.height() - (int) (scaleY * (current - minAltitude));
		delta = plotRect.height() - (int) (scaleY * (FlyMeApplication.terrainProfile.values[0] - minAltitude));
	    // The outline starts 10 px left of the plot at the first elevation, so its left edge falls
	    // outside the visible area.
	    fillPath.moveTo(plotRect.left - 10, plotRect.top + delta);
	    scaleX = (float) plotRect.width()/ (float)FlyMeApplication.terrainProfile.size;
	    for (int i = 0; i < FlyMeApplication.terrainProfile.size; i++) {
            int value = FlyMeApplication.terrainProfile.values[i];
            int x = (int) (scaleX * i);
            int altitude = value;
            delta = plotRect.height() - (int) (scaleY * (altitude - minAltitude));
            fillPath.lineTo(plotRect.left + x, plotRect.top + delta);
		}
		// The polygon closes 10 px beyond the right and bottom edges, so the fill reaches the plot
		// bottom while the outline's closing sides stay out of view.
		fillPath.lineTo(plotRect.right + 10, plotRect.top + delta);
		fillPath.lineTo(plotRect.right + 10, plotRect.bottom + 10);
		fillPath.lineTo(plotRect.left - 10, plotRect.bottom + 10);
		fillPath.close();
	}

	private void drawProfile(Canvas canvas) {
		canvas.drawPath(fillPath, fillPaint);
		canvas.drawPath(fillPath, outlinePaint);

		if (linePath != null) {
			tracePaint.setStyle(Paint.Style.FILL);
			tracePaint.setAlpha(30);
			canvas.drawPath(linePath, tracePaint);
			tracePaint.setStyle(Paint.Style.STROKE);
			// setColor also resets the alpha from the color value, undoing the 30 alpha used for
			// the fill pass.
			tracePaint.setColor(Settings2.colorDarkRed);
			canvas.drawPath(linePath, tracePaint);
		}		
	}

    @Override
    protected void layout() {
        super.layout();
        // The value text is 1.2 times the label size, and the plot begins below the label.
        valueTextSize = labelTextSize * 1.2f;
        plotRect.set(left, top + topPad + labelTextSize, left + width, top + height);
        textX = left + width;
        textY = (int) (top + topPad + valueTextSize);
        // The window matches the horizontal meters-per-pixel, then takes a quarter. For height
        // 200, width 400 and 10 km this gives 5000 m, so the window is 1250: 6.25 m per pixel
        // vertically against 25 m per pixel horizontally, a fourfold exaggeration.
        int meters = (int) (height * 1000 * FlyMeApplication.terrainProfile.lengthKm / width);
		altitudeWindow = meters / 4;
    }
	
	@Override
	protected void draw(Canvas canvas) {
		
		// In a thermal the fill path is built only once, and the trace left from earlier frames is
		// drawn unchanged.
		if (FlyMeApplication.flightRecorder.isThermalActive()) {
			if (fillPath == null)
				buildFillPath();
			drawProfile(canvas);
		} else {
			buildFillPath();
            // traceRay fills dataStore with samples from the current position, which drawTrace
            // then scales to the profile's sample count.
            FlyMeApplication.airspaceManager.traceRay(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon, FlyMeApplication.dataStore);
			drawTrace(FlyMeApplication.dataStore, FlyMeApplication.terrainProfile.size);
			drawProfile(canvas);			
		}

		float pattern = Helper.dpToPx(3f);
		linePaint.setStrokeWidth(pattern);
		linePaint.setColor(Settings2.colorDarkBlue);
		// A short tick, four stroke widths long, marks the current altitude at the plot's left
		// edge.
		canvas.drawLine(plotRect.left, altitudeLineY, plotRect.left + pattern * 4, altitudeLineY, linePaint);
        float speed = FlyMeApplication.flightRecorder.getLastSpeed();

		// The glide line is drawn only when speed exceeds 4. It drops lengthKm divided by the
		// glide ratio for the heading: 10 km at ratio 8 loses 1250 m, so from 2000 m the line ends
		// at 750 m at the right edge.
		if (speed > 4) {
			float ratio = FlyMeApplication.flightRecorder.flightStats.ratioFor(FlyMeApplication.flightRecorder.getHeading());
			float finalHeightKm = FlyMeApplication.terrainProfile.lengthKm / ratio;
			int glideHeight = FlyMeApplication.currentFix.altitude - (int)(finalHeightKm * 1000);
			int delta = plotRect.top + plotRect.height() - (int) (scaleY * (glideHeight - minAltitude));
			glidePath.rewind();
			glidePath.moveTo(plotRect.left, altitudeLineY);
			glidePath.lineTo(plotRect.right, delta);
	    	canvas.drawPath(glidePath, glidePaint);
	    }
    	
    	textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(Settings2.colorBackground);
        
        // The profile length is right-aligned along the bottom, between arrows.
        canvas.drawText("⇽ " + Format.formatDistanceRounded(FlyMeApplication.terrainProfile.lengthKm) + " " + Format.getDistanceUnit() + " ⇾ " , textX, top + height - bottomPad, textPaint);
	}
}
