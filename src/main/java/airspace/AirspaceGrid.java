/*
 * Rasterizes the airspaces around an origin into a 200 by 200 grid so that position lookups and
 * look-ahead rays become array reads. load builds a raster over plus and minus 20 projection
 * units, loads the tile files that intersect it, and calls drawOutlines. drawOutlines fills each
 * polygon into a bitmap in a colour that encodes its list index, then quantizes the pixels back
 * into sectorIndex. computeLimits has to run after that, because it reads sectorIndex to store
 * each cell's floor in steps of 50.
 */
package airspace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.rentatec.FlyMeApplication;

import elevation.tiles.Raster;

import geo.Projection;
import geo.Rect2;
import geo.TileGrid;

import java.util.ArrayList;

public class AirspaceGrid {
	/**
	 * Indices in sectorIndex refer to positions in this list, so its order must not change after
	 * drawOutlines.
	 */
	public ArrayList airspaces;
	protected ArrayList visibleAirspaces;
	public short[] sectorIndex; // airspace index per cell, NONE where there is none
	private static final short NONE = 0xfff; // the index colorFromIndex(-1) reads back as

    private Raster grid; // lowest floor per cell, divided by 50

	public AirspaceGrid () {
		airspaces = new ArrayList();
		visibleAirspaces = new ArrayList();
		// One entry per cell, row-major: index = row * 200 + column.
		sectorIndex = new short[40000];
        grid = null;
	}

	private void quantizeBitmap(Bitmap bitmap) {
		int[] pixels = new int[40000];
		bitmap.getPixels(pixels, 0, 200, 0, 0, 200, 200);

		for (int y = 0, p = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++, p++) {
				int color = pixels[p];
				// Reverses colorFromIndex: each channel gets +2 before dividing by 8, so small
				// colour errors round to the same nibble; e.g. index 0x123 draws as rgb(8,16,24),
				// and (8+2)/8=1, (16+2)/8=2, (24+2)/8=3 rebuild 0x123.
				int quantizedColor = (((((color >> 16) + 2) & 0xff) / 8) << 8) |
						(((((color >> 8) + 2) & 0xff) / 8) << 4) |
						((((color + 2) & 0xff) / 8));
				sectorIndex[p] = (short) quantizedColor;
			}
		}
	}

	private static int colorFromIndex(int v) {
		// Packs a 12-bit index as one nibble per channel times 8, so each channel stays within
		// 0..120.
		return Color.rgb(((v >> 8) & 15) * 8, ((v >> 4) & 15) * 8, (v & 15) * 8);
	}

    private void computeLimits(float originLat, float originLon) {
        // The 20 by 20 terrain raster covers the same bounds, so each terrain cell spans 10 grid
        // cells, and x/10 rounded picks it.
        Raster terrain = new Raster(grid.bounds, 20, 20);
        FlyMeApplication.mapRenderer.fillRaster(terrain);
        for (int y = 0, p = 0; y < 200; y ++) {
            for (int x = 0; x < 200; x ++, ++p) {
                int obstacleHeight = Raster.elevation(terrain.clampedPixelAt(Math.round(x / 10f), Math.round(y / 10f)));
                short sectorIndexElement = sectorIndex[p];
                if (sectorIndexElement != NONE) {
                    Airspace airspace = (Airspace) airspaces.get(sectorIndexElement);
                    int floor = airspace.getFloor();
                    // Floors become steps of 50, with terrain added first for AGL floors; e.g. 500
                    // AGL over 1000 terrain gives 30, as does an MSL floor of 1500.
                    byte floorIndex = (byte) (airspace.floorAgl ? (floor + obstacleHeight) / 50 : floor / 50);
                    // A cell is overwritten when it holds 0xff or 0, or a higher step than this
                    // airspace; bytes are compared unsigned through & 0xff.
                    if ((grid.pixels[p] == (byte)0xff || grid.pixels[p] == 0) || (grid.pixels[p] & 0xff) > (floorIndex & 0xff)) {
                        grid.pixels[p] = floorIndex;
                    }
                } else {
                    // 0xff marks a cell with no airspace.
                    grid.pixels[p] = (byte)0xff;
                }
            }
        }
    }

    private void drawOutlines(Canvas canvas, Paint paint, Bitmap bitmap) {
		// Clearing to the colour of index -1 makes empty cells quantize to NONE.
		canvas.drawColor(colorFromIndex(-1));

		Path p = new Path();
		for (int a = 0; a < airspaces.size(); a++) {
			Airspace airspace = (Airspace) airspaces.get(a);
			p.reset();

			Projection projection = airspace.getProjection();

			int x, y;
			for (int i = 0; i < airspace.polygon.length; i+=2) {
				float lon = projection.xToLon(airspace.polygon[i] / 1000.0F);
				float lat = projection.yToLat(airspace.polygon[i + 1] / 1000.0F);

				x = grid.lonToColRounded(lon);
				y = grid.latToRowRounded(lat);

				if (i == 0) {
					p.moveTo(x, y);
				} else {
					p.lineTo(x, y);
				}
			}
			// Airspaces drawn later paint over earlier ones, so a cell keeps the index of the last
			// polygon covering it.
			paint.setColor(colorFromIndex(a));
			canvas.drawPath(p, paint);
		}

		quantizeBitmap(bitmap);
	}

	public ArrayList filterNearby(float radius) {
		ArrayList nearby = new ArrayList();

		float lat = FlyMeApplication.currentFix.lat;
		float lon = FlyMeApplication.currentFix.lon;

		for (int i = 0; i < airspaces.size(); i++) {
			Airspace a = (Airspace)airspaces.get(i);
			float d;
			if (a.containsPoint(lat, lon)) {
				// -1 keeps an airspace that contains the fix in the result for any radius above
				// -1.
				d = -1;
			} else {
				a.getProjection();
				d = a.distanceTo(lat, lon);
			}

			if (d < radius) {
				nearby.add(a);
			}
		}

		return nearby;
	}

    /**
     * y is latitude and x is longitude; the return value is the floor step and result[1] the
     * airspace index, with -1 returned for no grid, a cell outside the grid or a cell with no
     * airspace.
     */
    public int lookupAt(float y, float x, int[] result) {
        if (grid == null) return -1;

        int cellX = (int) grid.lonToX(x);
        int cellY = (int) grid.latToY(y);

        if (cellX >= 0 && cellY >= 0 && cellX < 200 && cellY < 200) {
            int p = cellY * 200 + cellX;
            short gridIndex = sectorIndex[p];
            result[1] = gridIndex;
            if (gridIndex == NONE) return -1;
            return result[0] = grid.pixels[p] & 0xff;
        }
        return -1;
    }

    public void traceRay(float y, float x, Ray ray) {
        if (airspaces.size() == 0 || grid == null) {
            ray.count = 0;
            return;
        }

        float cellX = grid.lonToX(x);
        float cellY = grid.latToY(y);

        float trackBearing = (float) Math.toRadians(FlyMeApplication.flightRecorder.getHeading());
        float aimX = ray.length * (float) Math.sin(trackBearing);
        float aimY = ray.length * (float) Math.cos(trackBearing);

        // Converts the ray's reach into numbers of cells along each axis.
        float cellsX = aimX / grid.cellLon;
        float cellsY = aimY / grid.cellLat;

        float sx, sy;
        int count;
        // The axis with more cells gets a full cell per step and the other a fraction; e.g. 40
        // cells east and 10 north gives sx=1, sy=0.25 and 40 steps.
        if (Math.abs(cellsX) > Math.abs(cellsY)) {
            sx = cellsX < 0 ? -1 : 1;
            sy = cellsY / Math.abs(cellsX);
            count = Math.round(Math.abs(cellsX));
        } else {
            sx = cellsX / Math.abs(cellsY);
            sy = cellsY < 0 ? -1 : 1;
            count = Math.round(Math.abs(cellsY));
        }

        for (int i = 0; i < count; i ++) {
            cellX = cellX + sx;
            // Subtracted because a positive north component must move to smaller rows.
            cellY = cellY - sy;
            int ix = Math.round(cellX);
            int iy = Math.round(cellY);

            int altitude;
            if (ix >= 0 && iy >= 0 && ix < 200 && iy < 200) {
                int p = iy * 200 + ix;
                if (sectorIndex[p] != NONE) {
                    altitude = (grid.pixels[p] & 0xff) * 50;
                } else {
                    // 10000 marks cells with no airspace.
                    altitude = 10000;
                }
            } else {
                altitude = 10000;
            }
            // samples holds 1000 entries, so count must not exceed that.
            ray.samples[i] = altitude;
        }
        ray.count = count;
    }

	public void load(float originLat, float originLon) {

        /* Rendering */
        Paint paint = new Paint();
        // Antialiasing and dithering are off so edge pixels keep exact index colours instead of
        // blends that quantize to another index.
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);

		Projection projection = new Projection(originLat, originLon);

        Rect2 bounds = new Rect2();
        bounds.extend(projection.yToLat(-20.0F), projection.xToLon(-20.0F));
        bounds.extend(projection.yToLat(20.0F), projection.xToLon(20.0F));
        grid = new Raster(bounds, 200, 200);
        grid.allocate();

		/* Parsing */
        ArrayList files = TileGrid.tileIdsFor(grid.bounds);
        AirspaceParser airspaceParser = new AirspaceParser();
        for (int i = 0; i < files.size(); i++) {
            airspaceParser.loadFile(FlyMeApplication.getAirspacePath() + "/openair-" + files.get(i) + ".as", grid.bounds);
        }
        // Appends without clearing, so each grid instance should be loaded once.
        airspaces.addAll(airspaceParser.airspaces);

        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawOutlines(canvas, paint, bitmap);

        computeLimits(originLat, originLon);

        refreshVisible();
	}

	public void refreshVisible() {
		visibleAirspaces = filterNearby(5);
	}
}
