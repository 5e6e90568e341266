/*
 * Supplies terrain elevations from raster tiles, keeping one current tile near the live position
 * and one fallback tile for lookups at other points. Tile loads run on new background threads.
 * Results and tile swaps are posted back through the UI handler, so currentTile, fallbackTile and
 * the requested flag change on that thread. getElevation triggers a prefetch once the fix leaves
 * the tile's inner viewport. The requested flag keeps a second prefetch from starting until
 * applyTile clears it.
 */
package app.elevation;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import com.rentatec.HotspotList;

import geo.GeoPoint;
import geo.Projection;
import geo.Rect2;
import geo.ResultCallback;

import java.util.ArrayList;
import java.util.HashSet;

import elevation.tiles.TerrainProfile;
import elevation.tiles.Raster;
import elevation.tiles.ZipTileLoader;

public class ElevationSampler {
    ZipTileLoader tileSource;
    private Raster currentTile = null;
    private Raster fallbackTile = null;
    /**
     * Inner area of currentTile, inset 24 km from each edge, where a fix needs no new prefetch.
     */
    private Rect2 visibleRect = new Rect2();
    private boolean requested = false;

    public ElevationSampler(ZipTileLoader zipTileLoader) {
        tileSource = zipTileLoader;
    }

    /**
     * Passes the loader a one-degree box centred on the point before loading the tile containing
     * it; overlays found during loading go into out.
     */
    private Raster loadTileAt(float lat, float lon, ArrayList<HotspotList> out) {
        Rect2 r = new Rect2(lat - 0.5f, lon - 0.5f, lat + 0.5f, lon + 0.5f);
        tileSource.tilesFor(r);
        return tileSource.loadTileAt(lat, lon, out, new HashSet<>());
    }

    private void updateViewport() {
        Raster t = this.currentTile;
        // Halving the width minus 48 km gives a margin of 24 km per side: a 200 km wide tile
        // yields a half-width of 76 km around its centre.
        float halfWidth = (t.widthKm - 48.0f) / 2.0f;
        float halfHeight = (t.heightKm - 48.0f) / 2.0f;
        Projection projection = new Projection(this.currentTile.bounds.centerLat(), this.currentTile.bounds.centerLon());
        this.visibleRect.set(
                projection.yToLat(-halfHeight),
                projection.xToLon(-halfWidth),
                projection.yToLat(halfHeight),
                projection.xToLon(halfWidth));
    }

    /**
     * Runs on the UI thread, so the callback receives the value there, and later requestElevation
     * calls inside this tile answer synchronously.
     */
    private void deliverFallback(final Raster tile, final float lat, final float lon, final ResultCallback callback) {
        this.fallbackTile = tile;
        int value = this.elevationFromFallback(lat, lon);
        callback.onResult(value);
    }

    private void loadAndDeliver(final float lat, final float lon, final ResultCallback callback) {
        final Raster tile = this.loadTileAt(lat, lon, null);
        FlyMeApplication.uiHandler.post(() -> deliverFallback(tile, lat, lon, callback));
    }

    /**
     * Order matters: the viewport must be rebuilt from the new tile before requested is cleared,
     * or getElevation could test the old rectangle and skip a needed prefetch.
     */
    private void applyTile(Raster newTile, ArrayList<HotspotList> overlays) {
        this.currentTile = newTile;
        this.updateViewport();
        this.requested = false;
        FlyMeApplication.applyTaskList(overlays);
        tileSource.trimCache();
    }

    private void prefetchTile(final float lat, final float lon) {
        final ArrayList<HotspotList> overlays = new ArrayList<HotspotList>();
        final Raster tile = this.loadTileAt(lat, lon, overlays);
        final ArrayList<HotspotList> finalOverlays = HotspotList.extractPoints(overlays);
        FlyMeApplication.uiHandler.post(() -> this.applyTile(tile, finalOverlays));
    }

    private static void deliverResult(ResultCallback callback, int[] result) {
        callback.onResult(result);
    }

    /**
     * Uses the nearest pixel without interpolation and reloads a tile only when a point leaves the
     * current tile's bounds. lats must be non-empty and lons at least as long, since lats[0] seeds
     * the first load.
     */
    private void sampleAlong(Rect2 bounds, float[] lats, float[] lons, ResultCallback callback) {
        if (bounds != null) {
            tileSource.tilesFor(bounds);
        }
        int length = lats.length;
        int[] result = new int[length];
        Raster currentTile = tileSource.loadTileAt(lats[0], lons[0], null, null);
        for (int i = 0; i < length; i++) {
            float lat = lats[i];
            float lon = lons[i];
            if (!currentTile.bounds.contains(lat, lon)) {
                currentTile = tileSource.loadTileAt(lat, lon, null, null);
            }
            float x = currentTile.lonToX(lon);
            int col = Math.round(x);
            float y = currentTile.latToY(lat);
            int row = Math.round(y);
            // Rows are 200 pixels wide, the same stride interpolateElevation uses.
            int pixelIndex = row * 200 + col;
            int elevation = Raster.elevation(currentTile.pixels[pixelIndex]);
            result[i] = elevation;
        }
        FlyMeApplication.uiHandler.post(() -> deliverResult(callback, result));
    }

    private int elevationFromCurrent(float lat, float lon) {
        return this.interpolateElevation(lat, lon, this.currentTile);
    }

    private int elevationFromFallback(float lat, float lon) {
        return this.interpolateElevation(lat, lon, this.fallbackTile);
    }

    public void mergeTile(Raster raster) {
        this.currentTile.merge(raster);
    }

    /** Fills dst (its own bounds and size) from the current elevation tile. */
    public void fillRaster(Raster dst) {
        this.currentTile.resampleInto(dst);
    }

    public boolean hasTile() {
        return this.currentTile != null;
    }

    /**
     * Blends the nearest pixel with its left and upper neighbours only; right and bottom reuse the
     * centre. With rx = 0.2, fx = 0.3·left + 0.7·centre, and the result averages that with the
     * vertical blend. Edge neighbours fall back to the centre when the index would leave the
     * array.
     */
    public int interpolateElevation(float lat, float lon, Raster raster) {
        float x = raster.lonToX(lon);
        float y = raster.latToY(lat);
        int ix = Math.round(x);
        int iy = Math.round(y);
        int index = iy * 200 + ix;
        byte[] pixels = raster.pixels;
        float center = Raster.elevation(pixels[index]);
        float left = index > 0 ? Raster.elevation(raster.pixels[index - 1]) : center;
        float top = index > 200 ? Raster.elevation(raster.pixels[index - 200]) : center;
        float bottom = center;
        float right = center;

        float rx = x - ix;
        float ry = y - iy;

        float fx = (0.5f - rx) * left + (0.5f + rx) * right;

        float f = (fx + (0.5f - ry) * top + (0.5f + ry) * bottom) / 2.0f;
        return Math.round(f);
    }

    /**
     * Returns -1 when no current tile covers the fix. Inside the tile but outside the inner
     * viewport, it returns the value and also starts one background prefetch centred on the fix.
     */
    public int getElevation() {
        GeoPoint pos = FlyMeApplication.currentFix;
        final float cLat = pos.lat, cLon = pos.lon;
        int elevation = -1;
        if (this.currentTile != null && this.visibleRect.contains(cLat, cLon)) {
            return this.elevationFromCurrent(cLat, cLon);
        }

        if (this.currentTile != null && this.currentTile.bounds.contains(cLat, cLon)) {
            elevation = this.elevationFromCurrent(cLat, cLon);
        }

        if (this.requested) {
            return elevation;
        } else {
            this.requested = true;
            new Thread(() -> this.prefetchTile(cLat, cLon)).start();
            return elevation;
        }
    }

    /**
     * Calls the callback synchronously when the current or fallback tile covers the point;
     * otherwise it loads a tile on a new thread and answers later on the UI thread.
     */
    public void requestElevation(final float lat, final float lon, final ResultCallback callback) {

        if (this.currentTile != null && this.currentTile.bounds.contains(lat, lon)) {
            int elevation = this.elevationFromCurrent(lat, lon);
            callback.onResult(elevation);
            return;
        }

        if (this.fallbackTile != null && this.fallbackTile.bounds.contains(lat, lon)) {
            int elevation = this.elevationFromFallback(lat, lon);
            callback.onResult(elevation);
            return;
        }

        new Thread(() -> this.loadAndDeliver(lat, lon, callback)).start();
    }

    /**
     * Casts a line from the current fix along the recorded heading, sampling one pixel per step,
     * and marks the first sample where a descending glide leaves too little clearance.
     */
    public void fillProfile(TerrainProfile profile) {
        if (this.currentTile == null) {
            profile.size = 0;
            return;
        }
        float lat, lon;
        double x = this.currentTile.lonToX(FlyMeApplication.currentFix.lon);
        double y = this.currentTile.latToY(FlyMeApplication.currentFix.lat);
        int heading = FlyMeApplication.flightRecorder.getHeading();
        float rads = (float) Math.toRadians(heading);
        float dirLen = profile.lengthKm;
        float dx = (float) Math.sin(rads) * dirLen;
        float dy = dirLen * (float) Math.cos(rads);

        float cellLon = this.currentTile.cellLon;
        float cellLat = this.currentTile.cellLat;
        // in tiles
        dx /= cellLon;
        dy /= cellLat;

        // Pixel y grows southward, so moving north subtracts dy.
        lat = this.currentTile.yToLat((float) (y - dy));
        profile.endLat = lat;
        lon = this.currentTile.xToLon((float) (x + dx));
        profile.endLon = lon;

        float iterX, iterY;
        int count;

        // Steps one pixel along the longer axis and a fraction along the shorter one. For dx = 30
        // and dy = -10: iterX = 1, iterY = -1/3, count = 30, so y rises by one third per step. The
        // else branch swaps the values so that iterY becomes the unit step.
        if (Math.abs(dx) > Math.abs(dy)) {
            iterX = dx < 0 ? -1 : 1;
            iterY = dy / Math.abs(dx);
            count = Math.round(Math.abs(dx));
        } else {
            iterX = dy < 0 ? -1 : 1;
            iterY = dx / Math.abs(dy);
            count = Math.round(Math.abs(dy));
            float temp = iterX;
            iterX = iterY;
            iterY = temp;
        }

        // The array is reused and only grown; profile.size marks how many entries are valid.
        if (profile.values.length < count) profile.values = new int[count];
        float glideRatio = FlyMeApplication.flightRecorder.flightStats.ratioFor(heading);
        // Metres lost per sample. For a 10 km profile and a glide ratio of 8, the total drop is
        // 1250 m; over 50 samples that is 25 m each.
        float step = (Settings2.profileLengthKm * 1000 / glideRatio) / count;
        int lowest = 9999;
        int highest = -9999;
        boolean hit = false;
        for (int i = 0; i < count; ++i) {
            x += iterX;
            y -= iterY;
            int xx = (int) Math.round(x);
            int yy = (int) Math.round(y);
            int value = Raster.elevation(this.currentTile.safePixelAt(xx, yy));
            profile.values[i] = value;
            if (value < lowest) lowest = value;
            if (value > highest) highest = value;
            int altitude = (int) (FlyMeApplication.currentFix.altitude - step * i);
            // Requires 40 m clearance for the first three samples and 100 m after that.
            int diff = (altitude - value) - (i < 3 ? 40 : 100);
            if (!hit && diff < 0) {
                hit = true;
                lat = this.currentTile.yToLat((float) y);
                profile.hitLat = lat;
                lon = this.currentTile.xToLon((float) x);
                profile.hitLon = lon;
            }
        }
        profile.groundHit = hit;
        profile.maxElevation = highest;
        profile.minElevation = lowest;

        profile.size = count;
    }

    public void requestPath(float[] lats, float[] lons, Rect2 bounds, ResultCallback callback) {
        // Each call starts its own thread; the result array reaches the callback on the UI thread.
        new Thread(() -> sampleAlong(bounds, lats, lons, callback)).start();
    }
}
