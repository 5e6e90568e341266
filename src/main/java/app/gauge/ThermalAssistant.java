/*
 * Draws a moving-map gauge that works in two modes, chosen each frame by whether the thermal
 * detector returns a result. With a thermal, it zooms around the thermal and draws rings, a short
 * climb trail and the altitude gain. Without one, it draws a background snapshot rendered on a
 * worker thread, the flight path, task lines, traffic, POI labels, the glide line and a scale bar.
 * draw() sets the view center and scale, asks for a new snapshot when needed (requestSnapshot,
 * then buildSnapshot, then onSnapshotReady on the UI thread) and builds viewMatrix to map
 * projected coordinates to the screen. In follow mode the map turns with the heading; a drag pans
 * and leaves follow mode, and a tap returns to it or opens chat with nearby traffic.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.rentatec.FlyMeApplication;
import com.rentatec.FlightSample;
import com.rentatec.FlightTracker;
import com.rentatec.Helper;
import com.rentatec.Settings;
import com.rentatec.Settings2;
import com.rentatec.ThermalDetector.ThermalResult;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import geo.FlightStatus;
import geo.GeoPoint;
import geo.Projection;
import geo.Rect2;
import livetrack.OtherAircraft;
import app.feature.Task;

import java.util.ArrayList;

import types.PoiPoint;

import views.LivePanel;
import views.infobox.flymemap.CellGrid;
import views.infobox.flymemap.FlyMapOverlay;
import views.infobox.flymemap.FlyMapRenderer;
import views.infobox.flymemap.LineRenderer;
import common.CircularBuffer;

public class ThermalAssistant extends InfoField {
    /**
     * scheduleRedraw sets STATE_SCHEDULED. A state other than STATE_IDLE makes the next draw
     * without a thermal call requestSnapshot, which may find the cached snapshot still valid and
     * go back to idle.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SCHEDULED = 1;
    private static final int STATE_WANT_HINT = 2;

    /**
     * The three bitmaps are decoded once in the constructor and reused every frame for icon size
     * and placement.
     */
    private Bitmap gliderBitmap;
    private Bitmap waypointBitmap;
    private Bitmap trafficBitmap;
    /**
     * Shared by drawTrail and drawFlightPath; each rewinds it before building its own path.
     */
    Path trailPath = new Path();
    Paint trailPaint;
    /**
     * Base radius for climb dots in drawTrail; it is multiplied by a climb rate capped at 4, so
     * dots range from just over 4dp up to 16dp.
     */
    float dotRadius = Helper.dpToPx(4); 
    
    /**
     * Background map rendered off the UI thread. It is replaced only in onSnapshotReady, and set
     * to null by layout and by drawSnapshot when the recorder's projection version changes.
     */
    private FlyMapRenderer snapshot;
    private float focusLat;         // current view center
    private float focusLon;
    float centerX;
    float centerY;
    /**
     * Pixels per projected unit. scaleMetres holds width / scale, which is the view width in
     * projected units.
     */
    float scale;
    float scaleMetres;
    /**
     * Recomputed in draw from focusLat/focusLon through the recorder's projection.
     */
    float viewX; 	        		// projected X,Y of the point where view centered
    float viewY;
    float halfWidth;
    float halfHeight;
    float edgeMargin;

    /**
     * Keeps labels from overlapping: drawOutlinedText draws only when markCell accepts the cell,
     * and draw clears the grid each frame.
     */
    private CellGrid hitGrid;
    
    float iconHalfWidth;
    float iconHalfHeight;
	public boolean followPosition;
	private FlyMapOverlay trackOverlay;
	private LineRenderer taskLines;
    /**
     * scaleMetres as it was when a pinch began; onScroll divides it by the gesture factor.
     */
    private float savedScale;
    /**
     * Set when a new zoom is applied; drawSnapshot waits until 100 ms after it before asking for a
     * fresh render.
     */
    private long lastDragTime;
    /**
     * Maps projected x/y to screen pixels, including heading rotation in follow mode; it is
     * rebuilt in draw before the overlays are drawn.
     */
    private Matrix viewMatrix = new Matrix();
    /**
     * Lat/lon box of the current view, used to skip traffic and POIs outside it.
     */
    private Rect2 viewBounds = new Rect2();
    private boolean labelBelow = true;
	private ArrayList pendingItems = new ArrayList();
	private float compassRadius;
	private Path needlePath;
	private RectF arcRect;
	private int arcRadius;
	private int state = STATE_IDLE;
	/**
	 * True while a worker thread is rendering, so requestSnapshot does not start a second one.
	 */
	private boolean snapshotPending;
	int arcStrokeWidth;
	/**
	 * Center of the wind dial, near the bottom-left corner; set in layout.
	 */
	float headX;
    float headY;
    boolean showCompass;
    RectF arcBox;
    float labelTextSize2;
    float labelY;
    
    /**
     * Registers the field and loads icons and the compass needle path. Settings2.thermalViewMetres
     * is seeded from the stored setting; because layout zeroes scaleMetres, the first draw without
     * a thermal sees a difference and applies this zoom.
     */
    public ThermalAssistant(LivePanel owner) {
        super(owner, "thermal_assistant", FlyMeApplication.resourceText(R.string.thermal_assistant), null);
        selectable = true;
        clickable = false;

        gliderBitmap = BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(), R.drawable.map_glider);
        waypointBitmap = BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(), R.drawable.wp_red);
        trafficBitmap = BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(), R.drawable.livetrack_glider);
        trailPaint = Helper.createStrokePaint(scale);
        compassRadius = Helper.dpToPx(24f);
        needlePath = Helper.createPointerPath(compassRadius);
        taskLines = new LineRenderer();
        Settings2.thermalViewMetres = Settings.getMap2Kmpw();
        labelTextSizeDp = 14f;
        trackOverlay = new FlyMapOverlay();
    }

    /**
     * Starts a background render of the view around the focus point, unless one is already
     * running.
     */
    private void requestSnapshot() {
        if (snapshotPending) {
            return;
        }

        GeoPoint center = new GeoPoint();
        center.lat = focusLat;
        center.lon = focusLon;

        // A scheduled redraw checks the cache key for the current center, size and scale first. If
        // it matches the snapshot's key, the snapshot is still valid, so the state drops to idle
        // and no thread is started.
        if (snapshot != null && state == STATE_SCHEDULED) {
            String key = FlyMapRenderer.buildKey(center, width, height, scale);
            if (key.equals(snapshot.cacheKey)) {
                state = STATE_IDLE;
                return;
            }
        }

        state = STATE_IDLE;
        snapshotPending = true;
        // The worker gets the scale as it was now, so later zoom changes do not alter a render
        // already in progress.
        final float capturedScale = scale;

        new Thread(() -> buildSnapshot(center, capturedScale)).start();
    }

    /**
     * Hides the toggle hint for this session. Passing true also stores the choice in settings, so
     * the hint stays hidden later.
     */
    private void dismissHint(boolean savePref) {
        if (savePref) {
            Settings.setShowHintToggleMap(false);
        }

        Settings2.showHintToggleMap = false;
    }

    /**
     * Places the snapshot bitmap under the map in one of two ways, depending on whether it was
     * rendered at the current scale.
     */
    private void drawSnapshot(Canvas c) {
        // During zoom the scale differs, so the bitmap is stretched to the screen rectangle of its
        // geographic bounds. The top-left corner comes from maxLat/minLon because screen y grows
        // downward.
        if (snapshot.scale != scale) {
            float[] snapTL = new float[2];
            toScreen(snapshot.bounds.maxLat, snapshot.bounds.minLon, snapTL);

            float[] snapBR = new float[2];
            toScreen(snapshot.bounds.minLat, snapshot.bounds.maxLon, snapBR);

            RectF dst = new RectF(snapTL[0], snapTL[1], snapBR[0], snapBR[1]);
            Rect src = new Rect(0, 0, (int) snapshot.width, (int) snapshot.height);
            c.drawBitmap(snapshot.bitmap, src, dst, null);

            // While zoom keeps changing (lastDragTime is refreshed on each change), no new render
            // is asked for; 100 ms after the last change one is scheduled.
            if (System.currentTimeMillis() - lastDragTime > 100) {
                scheduleRedraw();
            }

            FlyMeApplication.broadcastEvent(3);
        } else {
            // At the same scale the bitmap is shifted by how far the view center has moved since
            // the render. dy is flipped because projected y grows upward and screen y downward.
            float dx = (snapshot.screenX - viewX) * scale;
            float dy = (viewY - snapshot.screenY) * scale;

            float realLeft = (centerX - snapshot.halfWidth) + dx;
            float realTop = (centerY - snapshot.halfHeight) + dy;

            c.drawBitmap(snapshot.bitmap, realLeft, realTop, null);

            long newVersion = FlyMeApplication.flightRecorder.lastPoint.getVersion();
            // A new version of the recorder's lastPoint discards the snapshot. With snapshot null,
            // the next draw requests a fresh one.
            if (newVersion != snapshot.dataVersion) {
                snapshot = null;
            } else if (!snapshot.isWithin(dx, dy)) {
                scheduleRedraw();
            }
        }
    }

    /**
     * Draws up to eight shrinking circles stepping back from the thermal center plus its mean
     * offset. With radius 30 and scale 2: baseRadius is 60 px, drawradius 40 and minRadius 5, so
     * the circles are 60, 55, ... 25 px. Ring i is centered at center + mean * (1 - i/2).
     */
    private void drawThermalRings(Canvas c, ThermalResult t) {
        if (t == null || t.sampleCount < 3) {
            return;
        }
        linePaint.setStrokeWidth(Helper.dpToPx(5));
        linePaint.setColor(Settings2.colorDarkRed);

        float baseRadius = t.radius * scale;
        float ringX = t.centerX;
        float ringY = t.centerY;
        float dX = t.meanX / 2;
        float dY = t.meanY / 2;
        float ringX2 = ringX + t.meanX * 1.0f;
        float ringY2 = ringY + t.meanY * 1.0f;
        float drawradius = baseRadius;
        // Only two thirds of the first radius is spread across the smaller rings, so the innermost
        // one stays larger than zero.
        drawradius -= drawradius / 3.0f;
        int alpha = 230;
        int rings = 8;
        float minRadius = drawradius / rings;

        if (t.sampleCount < 3) {
            rings = 1;
        }
        for (int i = 0; i < rings; i++) {
            c.drawCircle(centerX + (ringX2 - viewX) * scale, centerY - (ringY2 - viewY) * scale, baseRadius, linePaint);
            baseRadius -= minRadius;
            ringX2 -= dX;
            ringY2 -= dY;
            // The first ring uses the dark red colour at 5dp. setColor also resets alpha, so the
            // later rings are sink-coloured at 1dp and fade from alpha 202 down to 34 in steps of
            // 28.
            if (i == 0) {
                linePaint.setColor(Settings2.colorSink);
                linePaint.setStrokeWidth(Helper.dpToPx(1));
            }
            alpha -= 28;
            linePaint.setAlpha(alpha);
        }
    }

    /**
     * Draws the glide line from the current fix. When the terrain profile reports a ground hit, a
     * gray-brown line runs to the profile end and a blue line to the hit point; otherwise one blue
     * line runs to the end.
     */
    private void drawNavLines(Canvas c) {
        if (FlyMeApplication.terrainProfile.size == 0) {
            return;
        }

        Projection proj = FlyMeApplication.flightRecorder.lastPoint;
        // All three points are mapped through viewMatrix in one call, as x/y pairs.
        float[] coords = new float[]{
              proj.lonToX(FlyMeApplication.currentFix.lon), proj.latToY(FlyMeApplication.currentFix.lat),
              proj.lonToX(FlyMeApplication.terrainProfile.endLon), proj.latToY(FlyMeApplication.terrainProfile.endLat),
              proj.lonToX(FlyMeApplication.terrainProfile.hitLon), proj.latToY(FlyMeApplication.terrainProfile.hitLat)
        };
        viewMatrix.mapPoints(coords);

        linePaint.setStrokeWidth(Helper.dpToPx(3));

        if (FlyMeApplication.terrainProfile.groundHit) {
            linePaint.setColor(Settings2.colorGrayBrown);
            linePaint.setAlpha(160);
            c.drawLine(coords[0], coords[1], coords[2], coords[3], linePaint);
            linePaint.setColor(Settings2.colorDarkBlue);
            c.drawLine(coords[0], coords[1], coords[4], coords[5], linePaint);
        } else {
            linePaint.setColor(Settings2.colorDarkBlue);
            c.drawLine(coords[0], coords[1], coords[2], coords[3], linePaint);
        }
    }

    private void drawNavTarget(Canvas c) {
        // Draws the waypoint icon centered on the active navigation target; nothing is drawn when
        // the navigator is inactive.
        FlightStatus nav = FlyMeApplication.navigator.active ? FlyMeApplication.navigator : null;
        if (nav == null) {
            return;
        }
        float halfSize = waypointBitmap.getWidth() / 2;
        float halfHeight = waypointBitmap.getHeight() / 2;
        textPaint.setColor(Settings2.colorRed);
        textPaint.setTextSize(labelTextSize);

        Projection proj = FlyMeApplication.flightRecorder.lastPoint;
        float[] coords = new float[]{
              proj.lonToX(nav.lon), proj.latToY(nav.lat)
        };
        viewMatrix.mapPoints(coords);

        c.drawBitmap(waypointBitmap,
              coords[0] - halfSize,
              coords[1] - halfHeight,
              null);
    }

    /**
     * Shows the toggle-map hint with a pulsing alpha. Elapsed ms / 10, masked to 0..127, gives an
     * alpha of 50..177 that ramps up and restarts every 1.28 s.
     */
    private void drawHint(Canvas c) {
        long time = System.currentTimeMillis();
        float sz = Helper.dpToPx(30);
        textPaint.setColor(Settings2.colorLift);
        textPaint.setTextSize(sz);
        // Centered alignment is left set here; draw resets it to LEFT at the start of each frame.
        textPaint.setTextAlign(Paint.Align.CENTER);

        long a = (time - FlyMeApplication.getInstance().startTime) / 10;
        int alpha = (int) a & 0x7f;
        textPaint.setAlpha(50 + alpha);
        String txt = FlyMeApplication.resourceText(R.string.hint_toggle_map);
        String[] lines = txt.split("\n");
        float lineHeight = sz * 1.5f;
        int xPos = left + this.width / 2;
        float yPos = lineHeight * 3;

        for (String line : lines) {
            c.drawText(line, xPos, yPos, textPaint);
            yPos += lineHeight;
        }
        // Once 7 s have passed since app start, the hint is hidden for the session only.
        if (time > FlyMeApplication.getInstance().startTime + 7000) {
            dismissHint(false);
        }
    }

    /**
     * Draws a label with a gray-brown halo (stroked text) and a fill on top, but only if its cell
     * in hitGrid is still free. A label that would overlap one drawn earlier this frame is
     * skipped.
     */
    private void drawOutlinedText(Canvas c, String text, float x, float y) {
        if (!hitGrid.markCell((int) x, (int) y)) {
            return;
        }
        textPaint.setStrokeWidth(Helper.dpToPx(2));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Settings2.colorGrayBrown);
        c.drawText(text, x, y, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Settings2.colorBackground);
        c.drawText(text, x, y, textPaint);
    }

    /**
     * Draws each visible aircraft icon with a callsign and altitude label. The icon is raised by
     * 65% of its height, so the tip of the glider sits near the projected point. The label starts
     * at the point, shifted down by a fifth of the text size.
     */
    private void drawTrafficLabels(Canvas c) {
        float halfWidth = trafficBitmap.getWidth() / 2;
        float halfHeight = trafficBitmap.getHeight() * 0.65f;

        float offset = this.labelTextSize * 0.2f;

        textPaint.setTextSize(this.labelTextSize);

        Projection proj = FlyMeApplication.flightRecorder.lastPoint;

        for (OtherAircraft ac : FlyMeApplication.pilotRegistry.aircraft.values()) {
            if (viewBounds.contains(ac.lat, ac.lon)) {
                float[] coords = new float[]{
                      proj.lonToX(ac.lon), proj.latToY(ac.lat)
                };
                viewMatrix.mapPoints(coords);

                // Draw icon
                c.drawBitmap(trafficBitmap,
                      coords[0] - halfWidth,
                      coords[1] - halfHeight,
                      null);

                String label = ac.callsign + " " + Format.formatAltitude(ac.altitude) + Format.getAltitudeUnit();
                float labelX = coords[0] + 0;
                float labelY = coords[1] + offset;

                drawOutlinedText(c, label, labelX, labelY);
            }
        }
    }

    /**
     * Picks a bar length of 1, 3, 5, 10, 20, 30 or 50 distance units, so the bar length is a whole
     * number of units. For example, if maxPixelLength is 120 px and pixelsPerMeter is 20: 20 is
     * not below 15 but is below 30, so unitLength is 10 and the bar is 200 px.
     */
    private void drawScaleBar(Canvas c) {
        float unitsToPixels = Format.getBaseScale();
        float pixelsPerMeter = scale * unitsToPixels;
        float maxPixelLength = Helper.dpToPx(40); 
        int unitLength;
        // always represent whole units
        if (pixelsPerMeter < maxPixelLength / 16) {
            unitLength = 50;
        } else if (pixelsPerMeter < maxPixelLength / 12) {
            unitLength = 30;
        } else if (pixelsPerMeter < maxPixelLength / 8) {
            unitLength = 20;
        } else if (pixelsPerMeter < maxPixelLength / 4) {
            unitLength = 10;
        } else if (pixelsPerMeter < maxPixelLength / 2) {
            unitLength = 5;
        } else if (pixelsPerMeter < maxPixelLength) {
            unitLength = 3;
        } else {
            unitLength = 1;
        }
        // The bracket sits at the top-left: two end ticks one pad tall, joined along the bottom,
        // with the unit text just above the bottom line.
        int pad = Helper.dpToPx(6);
        float scaleBarLeft = left + pad;
        float scaleBarBottom = top + pad * 3;
        float scaleBarTop = scaleBarBottom - pad;
        float scaleBarLength = unitLength * pixelsPerMeter;
        linePaint.setColor(Settings2.colorBackground);
        linePaint.setStrokeWidth(Helper.dpToPx(2));
        c.drawLine(scaleBarLeft, scaleBarTop, scaleBarLeft, scaleBarBottom,linePaint);
        c.drawLine(scaleBarLeft, scaleBarBottom, scaleBarLeft + scaleBarLength, scaleBarBottom, linePaint);
        c.drawLine(scaleBarLeft + scaleBarLength, scaleBarBottom,  scaleBarLeft + scaleBarLength, scaleBarTop,linePaint);

        textPaint.setColor(Settings2.colorBackground);
        textPaint.setTextSize(Helper.dpToPx(14));
        String text = unitLength + " " + Format.getDistanceUnit();
        int textOffset = pad / 2;
        c.drawText(text, scaleBarLeft + textOffset, scaleBarBottom - textOffset, textPaint);        
	}

	/**
	 * Shows the altitude gain in the current thermal, right-aligned to the compass ring's right
	 * edge and on the same baseline as the wind label. Positive values get a leading "+".
	 */
	private void drawThermalGain(Canvas c) {
		int gain = FlyMeApplication.flightRecorder.thermals.altitudeGain();

		textPaint.setColor(Settings2.colorBackground);
		float rightX = arcRect.right;
		textPaint.setTextAlign(Paint.Align.RIGHT);
		String value = Format.formatAltitude(gain);
	    if (gain > 0) {
	      	value = "+" + value;
	    }
	    value = value + " " + Format.getAltitudeUnit(); 

	    c.drawText(value, rightX, labelY, textPaint);
	    // Alignment is reset because the other helpers assume LEFT.
	    textPaint.setTextAlign(Paint.Align.LEFT);
	}
	
	/**
	 * Builds a path through at most the last 40 samples. It also draws climb dots for samples
	 * newer than 30 s whose next sample climbs faster than 1, with the rate capped at 4.
	 */
	private void drawTrail(Canvas c, int thermalSamples) {
        textPaint.setColor(Settings2.colorLift);
        textPaint.setAlpha(80);
        trailPath.rewind();
        CircularBuffer fb = FlyMeApplication.flightRecorder.getSamples();
        int sz = fb.size();

        // Need at least 3 fixes
        if (sz < 3) {
            return;
        }

        // These cutoffs are measured back from the newest sample's time, not from the clock.
        long oldtime = ((FlightSample) fb.getLast()).time - 30000;
        long veryOldTime = ((FlightSample) fb.getLast()).time - 15000;
        int idx = sz - 40;
        if (idx < 0) {
            idx = 0;
        }
        FlightSample o = (FlightSample) fb.get(idx);

        float x0 = centerX + (o.x - viewX) * scale; 
        float y0 = centerY - (o.y - viewY) * scale; 

        trailPath.moveTo(x0, y0);

        idx++;
        while (idx < sz) {
            FlightSample f = (FlightSample) fb.get(idx);
            float xx = centerX + (f.x - viewX) * scale; 
            float yx = centerY - (f.y - viewY) * scale; 

            trailPath.lineTo(xx, yx);
            // The last sample gets no dot, because its rate is read from the sample after it.
            if (idx < sz - 1 && f.time > oldtime) {
                float delta = ((FlightSample) fb.get(idx + 1)).altitudeRate;
                if (delta > 1) {
                    if (delta > 4) {
                        delta = 4;
                    }
                    float diameter = delta * dotRadius;
                    // Dots start at alpha 80. Once a sample newer than 15 s is reached, alpha is
                    // raised to 160 and stays there for the rest of this call.
                    if (f.time > veryOldTime) {
                        textPaint.setAlpha(160);
                    }
                    c.drawCircle(xx, yx, diameter, textPaint);
                }
            }

            idx++;
        }
        trailPaint.setColor(Settings2.colorRed);
        c.drawPath(trailPath, trailPaint);
    }
    
	
    /**
     * Strokes the whole recorded track every 10th sample: a wide faint halo in the background
     * colour, then a thin line in the warning colour.
     */
    private void drawFlightPath(Canvas c) {
      trailPath.rewind();
      CircularBuffer fb = FlyMeApplication.flightRecorder.getSamples();
      int sz = fb.size();

      if (sz < 3) {
          return;
      }
      int i = 1;

      FlightSample o = (FlightSample) fb.get(0);
      // If the snapshot is older than the oldest sample, reset is called on it. Otherwise samples
      // before the snapshot time are skipped, and the path starts at the first sample at or after
      // it.
      if (snapshot != null) {
          if (snapshot.time < o.time) {
              snapshot.reset();
          } else {
              for (; i < sz; i++) {
                  o = (FlightSample) fb.get(i);
                  if (o.time >= snapshot.time) {
                      break;
                  }
              }
          }
      }

      float x0 = centerX + (o.x - viewX) * scale; 
      float y0 = centerY - (o.y - viewY) * scale; 

      trailPath.moveTo(x0, y0);

      for (; i < sz; i += 10) {
          FlightSample f = (FlightSample) fb.get(i);
          float xx = centerX + (f.x - viewX) * scale; 
          float yx = centerY - (f.y - viewY) * scale; 

          trailPath.lineTo(xx, yx);
      }
      
      trailPaint.setStrokeWidth(Helper.dpToPx(4));
      trailPaint.setColor(Settings2.colorBackground);
      trailPaint.setAlpha(80);
      c.drawPath(trailPath, trailPaint);

      trailPaint.setStrokeWidth(Helper.dpToPx(2));
      trailPaint.setColor(Settings2.colorWarn);
      c.drawPath(trailPath, trailPaint);
    }

	/**
	 * Draws names of track points inside the view, 6dp to the right of their point. They are
	 * shifted down by 0.3 text size when labelBelow is false. hitGrid removes names that would
	 * collide.
	 */
	private void drawPoiLabels(Canvas c) {
        float offX = Helper.dpToPx(6); 
        float offY = labelBelow ? 0 : labelTextSize * 0.3f;
        textPaint.setColor(Settings2.colorRed);
        textPaint.setTextSize(labelTextSize);
        textPaint.setStrokeWidth(Helper.dpToPx(2));
        Projection proj = FlyMeApplication.flightRecorder.lastPoint;

        for (PoiPoint pw : (ArrayList<PoiPoint>) FlyMeApplication.trackList) {
        	if (viewBounds.contains(pw.lat, pw.lon)) {
	            float[] coords = new float[] {
	                proj.lonToX(pw.lon), proj.latToY(pw.lat)
	            };
	            viewMatrix.mapPoints(coords);

	            int iconX = (int) (coords[0] + offX);
	            int iconY = (int) (coords[1] + offY);

	            drawOutlinedText(c, pw.name, iconX, iconY);
        	}
        }
    }

    /**
     * Returns the visible aircraft whose mapped point lies within half an icon of the touch,
     * choosing the closest one. The touch y is moved down by a quarter of the icon height before
     * comparing.
     */
    private OtherAircraft findNearestTraffic(int touchX, int touchY) {
        Projection proj = FlyMeApplication.flightRecorder.lastPoint;
        OtherAircraft nearest = null;
        // The starting bound hw + hh is larger than any distance inside the box, since
        // sqrt(dx²+dy²) < dx + dy. So the first candidate found is always accepted, and later ones
        // replace it only if they are closer.
        int bestDist = (trafficBitmap.getHeight() / 2) + (trafficBitmap.getWidth() / 2);
        int halfWidth = trafficBitmap.getWidth() / 2;
        int halfHeight = trafficBitmap.getHeight() / 2;
        int y = touchY + halfHeight / 2;

        for (OtherAircraft ac : FlyMeApplication.pilotRegistry.aircraft.values()) {
            if (viewBounds.contains(ac.lat, ac.lon)) {
                float[] coords = new float[]{proj.lonToX(ac.lon), proj.latToY(ac.lat)};
                viewMatrix.mapPoints(coords);

                float dx = Math.abs(coords[0] - touchX);
                float dy = Math.abs(coords[1] - y);

                if (dx < halfWidth && dy < halfHeight) {
                    int dist = (int) (Math.sqrt(dx * dx + dy * dy));
                    if (dist < bestDist) {
                        bestDist = dist;
                        nearest = ac;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * The next draw without a thermal will call requestSnapshot, which checks the cache key before
     * rendering.
     */
    public void scheduleRedraw() {
        state = STATE_SCHEDULED;
        panel.invalidate();
    }

    /**
     * Runs on the UI thread through uiHandler, so snapshot is only swapped there. Clearing
     * snapshotPending lets later requests start.
     */
    private void onSnapshotReady(FlyMapRenderer newSnapshot) {
        snapshot = newSnapshot;
        snapshotPending = false;
        FlyMeApplication.broadcastEvent(3);
    }

    /**
     * Runs on the worker thread and reads width and height when it runs. On failure the exception
     * is logged and nothing is posted, so snapshotPending stays set until layout clears it.
     */
    private void buildSnapshot(GeoPoint center, float scale) {
        try {
            FlyMapRenderer newSnapshot = new FlyMapRenderer();
            newSnapshot.update(center, width, height, scale);

            FlyMeApplication.uiHandler.post(() -> onSnapshotReady(newSnapshot));
        } catch (Exception e) {
            FlyMeApplication.logException(e);
        }
    }

    /**
     * Pans the view by the given screen offset, converted to projected units. For example, at
     * scale 2, x = 10 lowers projected x by 5. Screen y is added because projected y points up.
     * Panning also leaves follow mode.
     */
    @Override
    public boolean onTouchDown(float x, float y) {
        Projection proj = FlyMeApplication.flightRecorder.lastPoint;
        float centerProjX = proj.lonToX(focusLon) - x / scale;
        float centerProjY = proj.latToY(focusLat) + y / scale;
        focusLon = proj.xToLon(centerProjX);
        focusLat = proj.yToLat(centerProjY);
        followPosition = false;
        dismissHint(false);
        return true;
    }

    @Override
    public void onScroll(float vSize, int count) {
		if (count == 0) {
			savedScale = scaleMetres;
		}
		
		Settings2.thermalViewMetres = savedScale / vSize;
		FlyMeApplication.broadcastEvent(3);
		
	}

    @Override
    protected void layout() {
        // Recomputes every size-dependent value after a resize and restarts the view centered on
        // the current fix in follow mode.
        super.layout();
        halfWidth = width / 2f;
        halfHeight = height / 2f;
        centerX = left + halfWidth;
        centerY = top + halfHeight;
        iconHalfWidth = gliderBitmap.getWidth() / 2;
        iconHalfHeight = gliderBitmap.getHeight() * 0.34f;

        headX = left + compassRadius + sidePad;
        headY = top + height - (compassRadius + bottomPad);
        arcBox = new RectF(-compassRadius, -compassRadius, compassRadius, compassRadius);
        
        valueTextSize = labelTextSize * 1.3f;
        // The ring radius is half the shorter side minus 0.7 of the value text size, which leaves
        // room for the letters drawn on the ring.
        arcRadius = (int) ((Math.min(width, height) / 2) - valueTextSize * 0.7f);
		arcRect = new RectF(
			centerX - arcRadius,
			centerY - arcRadius,
			centerX + arcRadius,
			centerY + arcRadius
		);

        textPaint.setTextSize(valueTextSize);
        Rect digitBounds = new Rect();
        textPaint.getTextBounds("8888", 0, 4, digitBounds);
        // Average width of one '8' at value size, used to center the compass letters.
        valueDigitWidth = digitBounds.width() / 4;
        arcStrokeWidth = (int) (valueTextSize);
        // This reduces to max(width, height) / 2 > 5 * compassRadius. With a 24dp needle, the
        // longer half-side must exceed 120dp before the wind needle and dial are shown.
        showCompass =  (Math.max(width, height)/2) - arcRadius + arcRadius > compassRadius*2.5f*2; 

        // A zero scaleMetres makes the next draw apply Settings2.thermalViewMetres. The snapshot
        // is dropped because it was rendered for the old size.
        scaleMetres = 0;
        snapshotPending = false;
        snapshot = null;
        hitGrid = new CellGrid(width, height, labelTextSize);
        labelTextSize2 = Helper.dpToPx(16);
        labelY = headY + arcBox.bottom - labelTextSize2*0.09f;

		GeoPoint fix = FlyMeApplication.currentFix;
		focusLat = fix.lat;
		focusLon = fix.lon;
		followPosition = true;
    }

	/**
	 * Draws the compass ring as four 90° arcs; canvas angles run clockwise from 3 o'clock.
	 * -135..-45 is the top quarter (north, sink colour), 45..135 is the bottom (red), and the side
	 * quarters are gray. When the radius is no more than six stroke widths, everything is drawn at
	 * alpha 100.
	 */
	public void drawCompassRing(Canvas canvas) {
		float x = centerX;
		float y = centerY;
		int r = arcRadius;
		int w = this.arcStrokeWidth;
		int alpha = r > w * 6 ? 255 : 100;

		Paint arcPaint = linePaint;
		arcPaint.setStrokeWidth(w);
		arcPaint.setColor(Settings2.colorSink);
		arcPaint.setAlpha(alpha);
		canvas.drawArc(arcRect, -135f, 90f, false, arcPaint); 
		arcPaint.setColor(Settings2.colorDimGray);
		arcPaint.setAlpha(alpha);
		canvas.drawArc(arcRect, -225f, 90f, false, arcPaint);
		canvas.drawArc(arcRect, -45f, 90f, false, arcPaint);
		arcPaint.setColor(Settings2.colorRed);
		arcPaint.setAlpha(alpha);
		canvas.drawArc(arcRect, 45f, 90f, false, arcPaint);

		float digitHalfWidth = this.valueDigitWidth / 2f;
		float labelSize = this.valueTextSize;

		Paint p = textPaint;
		p.setTextSize(labelSize);
		p.setColor(Settings2.colorBackground);
		p.setAlpha(alpha);

		// Each letter is laid out once at the top of the ring and then turned about the center.
		// Rotating 90° puts E on the right, adding 180° puts W on the left, and -90° from there
		// puts S at the bottom.
		int bbDown = (int) (this.valueTextSize / 12);
		float cx = x - digitHalfWidth;
		float cy = y - r + (0.5f * labelSize) - bbDown;

		canvas.save();
		canvas.rotate(90f, x, y);
		canvas.drawText("E", cx, cy, p);
		canvas.rotate(180f, x, y);
		canvas.drawText("W", cx, cy, p);
		canvas.rotate(-90f, x, y);
		p.setColor(Settings2.colorGrayBrown);
		canvas.drawText("S", cx, cy, p);
		canvas.restore();

		// Draw North label
		canvas.drawText("N", cx, cy, p);
	}

	/**
	 * Places the needle on the ring opposite windDirection (direction + 180°), using sin for east
	 * and cos for north; north is subtracted from screen y. For example, direction 0 gives an
	 * offset of (0, -r), so ty = centerY + r, at the bottom of the ring, with the needle
	 * unrotated.
	 */
	public void drawWindNeedle(Canvas canvas) {
		int r = arcRadius;
		int windDirection = FlyMeApplication.flightRecorder.getWindDirection();

		float rad = (float) Math.toRadians(windDirection + 180);
		float fr = r;
		float offsetX = fr * (float) Math.sin(rad);    // East movement
		float offsetY = fr * (float) Math.cos(rad);    // North movement

		float tx = centerX + offsetX;
		float ty = centerY - offsetY;

		canvas.save();
		canvas.translate(tx, ty);
		canvas.rotate(windDirection);

		// Draw circular background
		textPaint.setColor(Settings2.colorGrayBrown);
		textPaint.setAlpha(200);
		canvas.drawCircle(0, 0, compassRadius, textPaint);

		// Draw arrow
		textPaint.setColor(Settings2.colorBackground);
		canvas.drawPath(needlePath, textPaint);

		canvas.restore();
	}

	/**
	 * Draws a small fixed dial at headX/headY for use when the map is not rotated. The 330° arc
	 * leaves a 30° gap at the top (-105..-75) that is drawn in the sink colour. The needle turns
	 * by the wind direction.
	 */
	public void drawWindDial(Canvas canvas) {
		canvas.save();	
		canvas.translate(headX, headY);
		textPaint.setColor(Settings2.colorGrayBrown);
		textPaint.setAlpha(200);
		canvas.drawArc(arcBox, -75, 330, false, textPaint);
		textPaint.setColor(Settings2.colorBackground);
		Paint arcPaint = linePaint;
		arcPaint.setColor(Settings2.colorSink);
		arcPaint.setStrokeWidth(Helper.dpToPx(2));
		canvas.drawArc(arcBox, -105, 30, false, arcPaint);
		arcPaint.setColor(Settings2.colorRed);
		arcPaint.setStrokeWidth(1);
		canvas.drawArc(arcBox, -75, 330, false, arcPaint);
		float angle = FlyMeApplication.flightRecorder.getWindDirection();
		canvas.rotate(angle);
		textPaint.setColor(Settings2.colorBackground);
		canvas.drawPath(needlePath, textPaint);
		canvas.restore();
		textPaint.setColor(Settings2.colorGrayBrown);
        textPaint.setTextSize(labelTextSize2);
        // The wind-speed box starts at the dial's bottom-right corner, is 3.8 text sizes wide, and
        // ends at its bottom edge; the text shares labelY with drawThermalGain.
        float recLeft = headX + arcBox.right;
        float recTop = headY + arcBox.bottom;

        // Backing rectangle for speed value text
		canvas.drawRect(recLeft, recTop-labelTextSize2+labelTextSize2*0.09f, recLeft+labelTextSize2*3.8f, recTop, textPaint);

		// Draw speed value text
		String windText = Format.formatSpeedValue(FlyMeApplication.flightRecorder.getWindSpeed()) + " " + Format.getSpeedLabel();
		textPaint.setColor(Settings2.colorBackground);
		canvas.drawText(windText, recLeft + labelTextSize2*0.09f, labelY, textPaint);
    }
    
    @Override
    protected void draw(Canvas canvas) {
        FlightTracker rec = FlyMeApplication.flightRecorder;
        Projection proj = rec.lastPoint;
        // Without a projection and with no samples, the last saved location is fed in as a fix one
        // second old so the recorder can build one. If there is still no projection, nothing is
        // drawn.
        if (proj == null) {
            if (rec.getSamples().size() == 0) {
    			GeoPoint s = new GeoPoint();
    			Settings.loadLastLocation(s);
    			s.time = System.currentTimeMillis() - 1000;
    			FlyMeApplication.onLocationUpdate(s);    			
            } 
            proj = FlyMeApplication.flightRecorder.lastPoint;
            if (proj == null) {
                return;
            }
        }
 
        textPaint.setTextAlign(Paint.Align.LEFT);

        // A focus latitude of 0 is treated as unset, and the focus takes the current fix.
        if (followPosition || focusLat == 0) {
			GeoPoint fix = FlyMeApplication.currentFix;
        	focusLat = fix.lat;
        	focusLon = fix.lon;
        }
        
        viewX = proj.lonToX(focusLon);
        viewY = proj.latToY(focusLat);
        ThermalResult t =  FlyMeApplication.flightRecorder.thermals.snapshot();

        if (t != null) {
            if (showUnit) {
				drawLabel(canvas);
        	}
    		float thermalRadius = t.radius;
            float lowMargin = width * 0.13f;
            
            // With a thermal, scale moves a quarter of the way toward making the thermal radius
            // 13% of the width. For example, with width 1000 and radius 50 the target is 2.6, so
            // from 2.0 the scale becomes (2.6 + 6) / 4 = 2.15. A thermal also forces follow mode.
            scale = ((lowMargin / thermalRadius)+ scale * 3) / 4;
            scaleMetres = width / scale; 
            followPosition = true;
        } else {
            float saved = scaleMetres; 
            float requestedMetres = Settings2.thermalViewMetres; 
            
            if (saved != requestedMetres) {
                scaleMetres = requestedMetres;
                // The requested width is clamped to 2..500 and written back, so later pinches
                // start from the clamped value.
                if (scaleMetres > 500) {
                	scaleMetres = 500;
                	Settings2.thermalViewMetres = scaleMetres;
                } else if (scaleMetres < 2) {
                	scaleMetres = 2;
                	Settings2.thermalViewMetres = scaleMetres;
                }
        		scale = width / scaleMetres;
                lastDragTime = System.currentTimeMillis();
            }
            if (snapshot == null || state != STATE_IDLE) {
            	requestSnapshot();
            }
        }

		// Half-extents of the view in degrees, found by projecting back from the edge offsets;
		// they set the box used to cull traffic and POIs.
		float deltaLon = focusLon - proj.xToLon(viewX - halfWidth / scale);
        float deltaLat = focusLat - proj.yToLat(viewY - halfHeight / scale);

        viewBounds.set(focusLat - deltaLat, focusLon - deltaLon, focusLat + deltaLat, focusLon + deltaLon);
        hitGrid.clear();

        // Everything up to restore is drawn in screen coordinates around centerX/centerY, so
        // rotating by minus the heading turns these layers track-up in follow mode.
        canvas.save();                
        if (followPosition) {
        	// We must rotate background
        	canvas.rotate(-FlyMeApplication.flightRecorder.getHeading(), centerX, centerY);
        }

    	if (t == null) {
        	if (snapshot != null) {
        		drawSnapshot(canvas);
        	}
        	drawFlightPath(canvas);
    	} else {
    		drawTrail(canvas, t.sampleCount);	    		
    	}

    	// Draw compass ring centered on screen before restoring rotation
        if (followPosition) {
        	drawCompassRing(canvas);
        	if (showCompass) {
				drawWindNeedle(canvas);
			}
        }

        if (t != null) {
            drawThermalRings(canvas, t);
    	}
    	canvas.restore();	// Restore rotation
		
    	// The matrix gives x' = centerX + (x - viewX) * scale and y' = centerY - (y - viewY) *
    	// scale, the same as toScreen. The rotation added below matches the canvas, so overlays
    	// drawn after restore land on the rotated map while their text stays upright.
    	viewMatrix.reset();
        viewMatrix.preTranslate(centerX - viewX * scale, centerY + viewY * scale);
        viewMatrix.preScale(scale, -scale);

    	if (followPosition) {
        	// Rotate to match canvas
        	viewMatrix.postRotate(-FlyMeApplication.flightRecorder.getHeading(), centerX, centerY);
        }
        
        if (t == null) {
            if (Task.isActive()) {
                taskLines.draw(canvas, viewMatrix, scale);
            }
            if (Settings2.faiAssistant) {
            	trackOverlay.draw(canvas, viewMatrix, width, height);
            }
            if (FlyMeApplication.pilotRegistry != null) {
            	drawTrafficLabels(canvas);
            }
			if (Settings2.showGlideLine) {
				drawNavLines(canvas);
			}
			drawScaleBar(canvas);
        	// POI labels are drawn only when the view is narrower than 30 units.
        	if (scaleMetres < 30) {
    			drawPoiLabels(canvas);
        	}	 
    		drawNavTarget(canvas);			
        } else {
    		drawNavTarget(canvas);			
	    	drawThermalGain(canvas);
        }
 
       	// In follow mode the map turns under a fixed glider icon at the center. Otherwise the
       	// glider is drawn at its projected position, turned by the heading.
       	if (followPosition) {
			canvas.drawBitmap(gliderBitmap, centerX - iconHalfWidth, centerY - iconHalfHeight, null);
        } else {
        	// Draw glider relative to canvas
			if (showCompass) {
				drawWindDial(canvas);
			}
        	canvas.save();
    		float gliderX = proj.lonToX(FlyMeApplication.currentFix.lon);
            float gliderY = proj.latToY(FlyMeApplication.currentFix.lat);

    		float screenX = centerX + (gliderX - viewX) * scale;
            float screenY = centerY - (gliderY - viewY) * scale;

            float x = screenX - iconHalfWidth;
            float y = screenY - iconHalfHeight;
            
        	canvas.rotate(FlyMeApplication.flightRecorder.getHeading(), screenX, screenY);
        	canvas.drawBitmap(gliderBitmap, x, y, null);

            // While moving, the focus jumps back to the current fix once the glider's screen point
            // leaves the view's inner margins.
            if (FlyMeApplication.flightRecorder.isMoving()) {
        		// Recenter the view when the glider leaves it
                if (screenX < left + iconHalfWidth || screenX > left + width - edgeMargin || screenY < top + iconHalfHeight || screenY > top + height - iconHalfHeight) {
                	GeoPoint fix = FlyMeApplication.currentFix;
	            	focusLat = fix.lat;
	            	focusLon = fix.lon;
                }
            }
            canvas.restore();    		        	
        }

        if (Settings2.showHintToggleMap) {
        	drawHint(canvas);
        }
    }

	/**
	 * Asks for a redraw with a non-idle state, which also makes the next draw without a thermal
	 * call requestSnapshot.
	 */
	public void onHintRequested() {
		state = STATE_WANT_HINT;
		panel.invalidate();
	}

	/**
	 * Converts lat/lon to unrotated screen coordinates using the same formula as viewMatrix but
	 * without heading rotation; drawSnapshot uses it to place the stretched bitmap.
	 */
	public void toScreen(float latitude, float longitude, float[] output) {
		Projection proj = FlyMeApplication.flightRecorder.lastPoint;
		float geoX = proj.lonToX(longitude);
		float geoY = proj.latToY(latitude);
		float screenX = centerX + (geoX - viewX) * scale;
		float screenY = centerY - (geoY - viewY) * scale;
		
		output[0] = screenX;
		output[1] = screenY;
	}
	
	@Override
	public void refresh() {
		// Stores the current zoom so the constructor can restore it next time.
		Settings.setMap2Kmpw(Settings2.thermalViewMetres);
    }

	@Override
	public boolean isTappable() {
		return true;
	}

	@Override
	public void onTap() {
        // With livetrack chat enabled, a tap on an aircraft broadcasts event 18 with its id and
        // name, and does not change the view.
        if (Settings2.enableLivetrack && Settings2.enableLivechat) {
            LivePanel p = panel;
            OtherAircraft ac = findNearestTraffic(p.touchX, p.touchY);
            if (ac != null) {
                Bundle b = new Bundle();
                b.putString("uid", String.valueOf(ac.id));
                b.putString("name", ac.name);
                FlyMeApplication.broadcastEventWithExtras(18, b);
                return;
            }
        }

        // A first tap after panning only returns to follow mode. A tap while already following
        // hides the hint permanently, clears the popup request and changes the panel's visibility.
        if (!followPosition) {
			dismissHint(false);
			followPosition = true;
			return;
		}

		dismissHint(true);
		Settings2.thermalPopupRequested = false;
		panel.applyVisibility(false, false);			
	}

	@Override
	public void openDetails() {
		FlyMeApplication.broadcastEvent(13);
	}
}
