/*
 * Chooses two far-apart track points, builds a translucent curved shape and two distance labels
 * around them, and draws them over the map. draw calls updateState every frame, which reuses
 * stored points unless the track bounding box changed or 60000 of fix time has passed. A recompute
 * picks the pair, does the geometry in lastPoint's local plane and stores the results as lat/lon.
 * draw then maps them to pixels through lastPoint and the view matrix.
 */
package views.infobox.flymemap;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.Format;

import app.gauge.InfoField;

import geo.BoundingBox;
import geo.GeoMath;
import geo.GeoPoint;
import geo.GeoPoint2;
import geo.Projection;
import geo.Rect2;

import java.util.ArrayList;

import types.Coord;

/**
 * Draws a semi-transparent shape built around the two furthest-apart track points, with distance labels.
 */
public class FlyMapOverlay {

  /**
   * Pairs shorter than this turn the overlay off.
   */
  private static int minLength = 1;

  private boolean showGuides = true;


  // Selected pair
  static class SegmentPair {
    float x1, y1;   // first point latitude, longitude
    float x2, y2;   // second point latitude, longitude
    float length;   // distance between the two points
    int indexA, indexB; // track point indices of the pair
    Coord coordA = new Coord(); // first point projected coord
    Coord coordB = new Coord(); // second point projected coord

    /**
     * Reads both points' lat/lon from the recorder's current list by index and takes dist as
     * given; coordA and coordB are only filled later by updateState.
     */
    void setPair(int a, int b, float dist) {
      setIndices(a, b);
      ArrayList<GeoPoint2> points = FlyMeApplication.flightRecorder.getPoints();
      GeoPoint2 p1 = points.get(a);
      GeoPoint2 p2 = points.get(b);
      setCoords(p1.lat, p1.lon, p2.lat, p2.lon);
      this.length = dist;
    }

    /**
     * Copies indices and length only; coordinates are read again from the point list.
     */
    void copyFrom(SegmentPair other) {
      setPair(other.indexA, other.indexB, other.length);
    }

    void setCoords(float lat1, float lon1, float lat2, float lon2) {
      this.x1 = lat1;
      this.y1 = lon1;
      this.x2 = lat2;
      this.y2 = lon2;
    }

    void setIndices(int a, int b) {
      this.indexA = a;
      this.indexB = b;
    }
  }

  /**
   * seedPair holds choosePair's raw result; pairState, the one drawn, is either a copy of it or
   * selectPair's refinement.
   */
  SegmentPair seedPair = new SegmentPair(); // longest pair found
  SegmentPair pairState = new SegmentPair();   // currently used pair

  // Shape geometry
  Path path = new Path();
  private Paint fillPaint = new Paint();

  // Scene state
  BoundingBox region = new BoundingBox();   // track bounding box at last update
  private long lastUpdate = 0;      // fix time of last update

  private float perpA;    // perpendicular offset for the long radius
  private float perpB;    // perpendicular offset for the short radius

  // Whether the overlay is shown
  public boolean active = false;

  // View dimensions
  private float viewWidth;
  private float viewHeight;

  // --- Reused temporaries ---
  private Coord userCoord = new Coord();
  private Coord centerCoord = new Coord();
  private Coord endA = new Coord();
  private Coord endB = new Coord();
  private Coord ringA = new Coord();
  private Coord ringB = new Coord();
  private Coord ringC = new Coord();
  private Coord ringD = new Coord();
  private Coord labelPoint = new Coord();
  private Coord labelEnd = new Coord();

  private GeoPoint2 projCenter = new GeoPoint2();
  private GeoPoint2 projEndA = new GeoPoint2();
  private GeoPoint2 projEndB = new GeoPoint2();
  private GeoPoint2 projRingA = new GeoPoint2();
  private GeoPoint2 projRingB = new GeoPoint2();
  private GeoPoint2 projRingC = new GeoPoint2();
  private GeoPoint2 projRingD = new GeoPoint2();
  private GeoPoint2 projLabel = new GeoPoint2();
  private GeoPoint2 projLabelEnd = new GeoPoint2();
  private GeoPoint2 projOrigin = new GeoPoint2();

  private float[] textPosA = new float[2];
  private float[] textPosB = new float[2];
  private float[] screenC = new float[2];
  private float[] screenD = new float[2];
  private float[] guideA = new float[2];
  private float[] guideB = new float[2];

  private Matrix matrix;
  private Coord auxCoord = new Coord();
  /**
   * Two-slot output shared by every circlePoints and intersectCircles call; each result is copied
   * out before the next call overwrites it.
   */
  private Coord[] ends = new Coord[2];
  private int textSize;

  public FlyMapOverlay() {
    ends[0] = new Coord();
    ends[1] = new Coord();

    fillPaint.setColor(Settings2.colorSink);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAlpha(64);

    textSize = Helper.dpToPx(12.0f);

    active = false;
  }

  /**
   * For a pair length of 700 the three factors give 900 (scaleUp), 1100 (scaleWide) and about
   * 445.5 (scaleDown).
   */
  private float scaleUp(float a) {
    return a * 1.2857144f;
  }

  private float scaleWide(float a) {
    return a * 1.5714285f;
  }

  private float scaleDown(float a) {
    return a / 1.5714285f;
  }

  /**
   * endA takes the candidate nearer the user and every later point takes the candidate nearer
   * endA, keeping the shape on one side of the pair, so endA must come first. Needs perpA, perpB
   * and centerCoord set beforehand.
   */
  private void computeRingPoints(float shortDist, float longDist, float labelDist) {
    Coord pivot = GeoMath.midpoint(pairState.coordA, centerCoord);
    FlyMeApplication.flightRecorder.lastPoint.toGeoPoint(pivot, projOrigin);
    GeoMath.circlePoints(centerCoord, pivot, centerCoord, perpA, ends, false);
    int i = nearestEnd(userCoord, ends);
    endA.set(ends[i]);

    GeoMath.circlePoints(centerCoord, pivot, centerCoord, perpB, ends, false);
    i = nearestEnd(endA, ends);
    endB.set(ends[i]);

    float diag = pairState.length * 0.866f;
    GeoMath.circlePoints(centerCoord, pivot, centerCoord, diag, ends, false);
    i = nearestEnd(endA, ends);
    ringA.set(ends[i]);

    GeoMath.intersectCircles(pairState.coordB, labelDist, pairState.coordA, pairState.length, ends);
    i = nearestEnd(endA, ends);
    ringB.set(ends[i]);

    GeoMath.intersectCircles(pairState.coordA, labelDist, pairState.coordB, pairState.length, ends);
    i = nearestEnd(endA, ends);
    ringC.set(ends[i]);

    GeoMath.circlePoints(centerCoord, pivot, centerCoord, perpA * 1.18f, ends, false);
    i = nearestEnd(endA, ends);
    ringD.set(ends[i]);

    // labelPoint uses the midpoint of endB and ringB, the point halfway from endB to it, and a
    // radius of 0.46 times shortDist.
    GeoMath.midpoint(endB, ringB, auxCoord);
    Coord auxPivot = GeoMath.midpoint(endB, auxCoord);
    GeoMath.circlePoints(auxPivot, auxCoord, auxCoord, shortDist * 0.46f, ends, false);
    i = nearestEnd(endA, ends);
    labelPoint.set(ends[i]);

    GeoMath.reflect(labelPoint, centerCoord, endA, labelEnd);
  }

  /**
   * A point at distance d from both pair ends lies sqrt(d² − (length/2)²) from the midpoint;
   * length 700 gives perpA ≈ 829.2 and perpB ≈ 275.5. scaleDown divides by less than 2, so both
   * roots are real for any positive length.
   */
  private void computeOffsets(float shortDist, float longDist) {
    float halfLen = pairState.length / 2;
    float halfSq = halfLen * halfLen;
    perpA = (float) Math.sqrt(longDist * longDist - halfSq);
    perpB = (float) Math.sqrt(shortDist * shortDist - halfSq);
  }

  /**
   * Lat/lon results let draw place these points with whatever lastPoint holds on later frames
   * without recomputing.
   */
  private void projectPoints() {
    Projection proj = FlyMeApplication.flightRecorder.lastPoint;
    proj.toGeoPoint(endA, projEndA);
    proj.toGeoPoint(endB, projEndB);
    proj.toGeoPoint(ringA, projRingA);
    proj.toGeoPoint(centerCoord, projCenter);
    proj.toGeoPoint(ringB, projRingB);
    proj.toGeoPoint(ringC, projRingC);
    proj.toGeoPoint(ringD, projRingD);
    proj.toGeoPoint(labelPoint, projLabel);
    proj.toGeoPoint(labelEnd, projLabelEnd);
  }

  /**
   * Each label is first drawn stroked 2 dp in gray-brown, then filled in the background colour
   * over it, giving an outline. A length of 700 gives 700/0.44 ≈ 1590.9 and 700/0.28 = 2500 before
   * formatting. Leaves the shared textPaint in FILL with the background colour.
   */
  private void drawLabels(Canvas canvas) {
    float distM = pairState.length;
    String labelB = Format.formatDistance(distM / 0.44f) + " " + Format.getDistanceUnit();
    String labelA = Format.formatDistance(distM / 0.28f) + " " + Format.getDistanceUnit();
    Paint paint = InfoField.textPaint;
    paint.setTextSize(textSize);
    paint.setStrokeWidth(Helper.dpToPx(2.0f));
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(Settings2.colorGrayBrown);
    canvas.drawText(labelB, textPosA[0], textPosA[1], paint);
    canvas.drawText(labelA, textPosB[0], textPosB[1], paint);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Settings2.colorBackground);
    canvas.drawText(labelB, textPosA[0], textPosA[1], paint);
    canvas.drawText(labelA, textPosB[0], textPosB[1], paint);
  }

  /**
   * Searches only points up to seedPair.indexA, each against every earlier point; a distance below
   * half the best so far skips 8 more inner indices. The result is dropped for a copy of seedPair
   * unless it exceeds 0.6 of seedPair's length and its first point lies more than half that length
   * from seedPair's second point.
   */
  private void selectPair() {
    ArrayList<GeoPoint2> points = FlyMeApplication.flightRecorder.getPoints();
    float bestDist = 0;
    int bestA = 0;
    int bestB = 0;
    GeoPoint2 pt;

    for (int i = 1; i <= seedPair.indexA; i++) {
      pt = points.get(i);
      Projection proj = new Projection(pt.lat, pt.lon);
      for (int j = 0; j < i; j++) {
        pt = points.get(j);
        float dist = proj.distanceTo(pt.lat, pt.lon);
        if (dist > bestDist) {
          bestDist = dist;
          bestA = j;
          bestB = i;
        } else if (dist < bestDist / 2) {
          j += 8;
        }
      }
    }

    pt = points.get(bestA);
    Projection proj = new Projection(pt.lat, pt.lon);
    pt = points.get(seedPair.indexB);
    float seedDist = proj.distanceTo(pt.lat, pt.lon);

    if (!(bestDist > seedPair.length * 0.6) || !(seedDist > seedPair.length / 2)) {
      pairState.copyFrom(seedPair);
      return;
    }

    // The second scan keeps the point farthest from bestA, ending a third of the way from bestB to
    // seedPair.indexA: bestB 40 and indexA 100 give 60.
    int end = seedPair.indexA;
    int nearStart = bestB;
    end = (end - nearStart) / 3 + nearStart;
    for (int i = bestA; i < end; i++) {
      pt = points.get(i);
      float dist = proj.distanceTo(pt.lat, pt.lon);
      if (dist > bestDist) {
        bestDist = dist;
        bestB = i;
      } else if (dist < bestDist / 2) {
        i += 8;
      }
    }
    pairState.setPair(bestA, bestB, bestDist);
  }

  /**
   * Brute-force search over all pairs of points outside outer, with the smaller index in bestA.
   * With no such pair, indices and length stay 0, which updateState treats as too short.
   * Overwrites seedPair and returns whether its indices changed.
   */
  private boolean choosePair() {
    ArrayList<GeoPoint2> points = FlyMeApplication.flightRecorder.getPoints();
    Rect2 inner = new Rect2(region.minLat, region.minLon, region.maxLat, region.maxLon);
    Rect2 outer = new Rect2();
    // outer is region passed through Rect2.inflate by -0.001 per axis.
    outer.inflate(inner, -0.001f, -0.001f);

    GeoPoint pos = FlyMeApplication.currentFix;
    GeoPoint2 fixPt = new GeoPoint2(pos.lat, pos.lon);
    Projection proj = new Projection(fixPt.lat, fixPt.lon);

    int len = points.size();
    float bestDist = 0;
    int bestA = 0;
    int bestB = 0;
    for (int i = 1; i < len; i++) {
      GeoPoint2 pt = points.get(i);
      if (!outer.contains(pt.lat, pt.lon)) {
        Projection p2 = new Projection(pt.lat, pt.lon);
        for (int j = 0; j < i; j++) {
          GeoPoint2 pt2 = points.get(j);
          if (!outer.contains(pt2.lat, pt2.lon)) {
            float dist = p2.distanceTo(pt2.lat, pt2.lon);
            if (dist > bestDist) {
              bestDist = dist;
              bestA = j;
              bestB = i;
            }
          }
        }
      }
    }

    boolean changed = (bestA != seedPair.indexA) || (bestB != seedPair.indexB);
    seedPair.setPair(bestA, bestB, bestDist);
    return changed;
  }

  /**
   * Ties return 1.
   */
  private int nearestEnd(Coord origin, Coord[] candidates) {
    float dist0 = GeoMath.distance(origin, candidates[0]);
    float dist1 = GeoMath.distance(origin, candidates[1]);
    return (dist0 < dist1) ? 0 : 1;
  }

  private boolean isOnScreen(float[] pt) {
    return (!(pt[0] < 0) && !(pt[0] > viewWidth) && !(pt[1] < 0) && !(pt[1] > viewHeight));
  }

  /**
   * Needs draw to have set matrix first; the mapping is done in place.
   */
  private void toScreen(float lat, float lon, float[] outXY) {
    outXY[0] = FlyMeApplication.flightRecorder.lastPoint.lonToX(lon);
    outXY[1] = FlyMeApplication.flightRecorder.lastPoint.latToY(lat);
    matrix.mapPoints(outXY);
  }

  /**
   * Returns true, leaving active as is, when the stored geometry is still current; otherwise
   * returns false, with active cleared for fewer than two points or a too-short seed pair.
   */
  private boolean updateState() {
    long now = FlyMeApplication.currentFix.time;
    BoundingBox box = FlyMeApplication.flightRecorder.getTrack();
    if (region.matches(box) && now - lastUpdate < 60000) {
      return true;
    }
    lastUpdate = now;
    ArrayList<GeoPoint2> points = FlyMeApplication.flightRecorder.getPoints();
    if (points.size() < 2) {
      active = false;
      return false;
    }
    active = true;
    // Copied before refreshPair, since choosePair builds its search rectangle from region.
    region.copyFrom(box);
    refreshPair();
    if (seedPair.length < minLength) {
      active = false;
      return false;
    }
    int firstIndex, secondIndex;
    if (points.get(pairState.indexA).lon > points.get(pairState.indexB).lon) {
      firstIndex = pairState.indexA;
      secondIndex = pairState.indexB;
    }

    // Midpoint and circle geometry work on these local-plane coords of lastPoint.
    Projection projection = FlyMeApplication.flightRecorder.lastPoint;
    projection.project(pairState.x1, pairState.y1, pairState.coordA);
    projection.project(pairState.x2, pairState.y2, pairState.coordB);
    projection.project(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon, userCoord);

    GeoMath.midpoint(pairState.coordA, pairState.coordB, centerCoord);

    float d1 = scaleDown(pairState.length);

    float d2 = scaleUp(pairState.length);
    float d3 = scaleWide(pairState.length);

    computeOffsets(d1, d2);
    computeRingPoints(d1, d2, d3);
    projectPoints();
    return false;
  }

  /**
   * Without a new seed pair, pairState keeps its earlier value.
   */
  private void refreshPair() {
    if (choosePair()) {
      selectPair();
    }
  }

  public void draw(Canvas canvas, Matrix matrix, int viewW, int viewH) {
    viewWidth = viewW;
    viewHeight = viewH;
    this.matrix = matrix;
    updateState();
    if (!active) return;

    Projection projection = FlyMeApplication.flightRecorder.lastPoint;
    float[] pos = {0, 0};
    toScreen(projRingD.lat, projRingD.lon, pos);
    float x3 = pos[0];
    float y3 = pos[1];

    // textPosA (endB) and textPosB (endA) also anchor the labels; textPosA starts and ends the
    // outline.
    toScreen(projEndB.lat, projEndB.lon, textPosA);
    toScreen(projEndA.lat, projEndA.lon, textPosB);
    toScreen(projRingB.lat, projRingB.lon, screenC);
    toScreen(projRingC.lat, projRingC.lon, screenD);

    if (showGuides) {
      toScreen(pairState.x1, pairState.y1, guideA);
      toScreen(pairState.x2, pairState.y2, guideB);
      int onScreen = 0;
      if (isOnScreen(guideA)) onScreen++;
      if (isOnScreen(guideB)) onScreen++;
      if (isOnScreen(textPosA)) onScreen++;
      // The guide triangle is drawn only when at least two of its three corners are on screen.
      if (onScreen > 1) {
        Paint line = InfoField.linePaint;
        line.setColor(Settings2.colorSink);
        line.setStrokeWidth(Helper.dpToPx(1.0f));
        canvas.drawLine(guideA[0], guideA[1], guideB[0], guideB[1], line);
        canvas.drawLine(guideB[0], guideB[1], textPosA[0], textPosA[1], line);
        canvas.drawLine(textPosA[0], textPosA[1], guideA[0], guideA[1], line);
      }
    }

    // Three quadratic curves close the outline: endB to ringB bent toward labelPoint, on to ringC
    // bent toward ringD, and back to endB bent toward labelEnd.
    path.rewind();
    toScreen(projLabel.lat, projLabel.lon, pos);
    path.moveTo(textPosA[0], textPosA[1]);
    path.quadTo(pos[0], pos[1], screenC[0], screenC[1]);
    path.quadTo(x3, y3, screenD[0], screenD[1]);
    toScreen(projLabelEnd.lat, projLabelEnd.lon, pos);
    path.quadTo(pos[0], pos[1], textPosA[0], textPosA[1]);

    // Filled at alpha 64 first, then outlined 1 dp in dark red with the shared linePaint.
    canvas.drawPath(path, fillPaint);

    Paint p = InfoField.linePaint;
    p.setStrokeWidth(Helper.dpToPx(1.0f));
    p.setColor(Settings2.colorDarkRed);
    canvas.drawPath(path, p);

    drawLabels(canvas);
  }
}
