package terrain.relief;

import geo.Rect2;

/**
 * Widens an image area to whole cells of the 1/200 degree elevation grid, so that the relief lines
 * up with the tile samples, and gives the image size for the widened area at the same pixel
 * density.
 */
public class TileResizer {
    private static final int CELLS_PER_DEGREE = 200;

    public Rect2 bounds;
    public int width;
    public int height;
    private float pixelsPerLon;
    private float pixelsPerLat;

    public TileResizer(Rect2 bounds, int width, int height) {
        this.bounds = new Rect2();
        this.bounds.set(bounds);
        this.width = width;
        this.height = height;
    }

    /** Takes the pixel density of the requested image. */
    public void prepare() {
        pixelsPerLon = width / bounds.lonSpan();
        pixelsPerLat = height / bounds.latSpan();
    }

    /** Snaps the area outwards to the grid and sizes the image for it. */
    public void resize() {
        bounds.set(snap(bounds.minLat, false), snap(bounds.minLon, false),
                snap(bounds.maxLat, true), snap(bounds.maxLon, true));
        width = Math.max(1, Math.round(bounds.lonSpan() * pixelsPerLon));
        height = Math.max(1, Math.round(bounds.latSpan() * pixelsPerLat));
    }

    private static float snap(float degrees, boolean up) {
        // the tolerance keeps float noise from widening an area already on the grid
        double cells = degrees * (double) CELLS_PER_DEGREE;
        return (float) ((up ? Math.ceil(cells - 1e-3) : Math.floor(cells + 1e-3)) / CELLS_PER_DEGREE);
    }
}
