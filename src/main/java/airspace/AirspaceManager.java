/*
 * Keeps the current AirspaceGrid and replaces it from a background build when the position leaves
 * viewBounds or a reload is requested. The build regenerates per-tile files from the enabled
 * OpenAir files, loads a new grid at the current fix, and posts applyGrid to the UI handler.
 * applyGrid swaps the grid and view bounds, bumps generation, and broadcasts event 7. The loading
 * flag allows one build at a time, and reloadPending queues one more for when it finishes.
 */
package airspace;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings;

import geo.BoundingBox;
import geo.Projection;
import geo.Rect2;

import app.elevation.ElevationSampler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AirspaceManager {
    private AirspaceGrid grid;
    private Rect2 viewBounds;
    private boolean loading;
    private boolean reloadPending;
    private int generation;

    public AirspaceManager() {
        this.grid = new AirspaceGrid();
        this.viewBounds = new Rect2();
        this.loading = false;
        this.reloadPending = false;
        this.generation = 0;
    }

    /**
     * Runs on the UI handler; view bounds are centred on the same lat/lon the new grid was loaded
     * at.
     */
    private void applyGrid(float lat, float lon, AirspaceGrid newGrid) {
        Projection projection = new Projection(lat, lon);
        BoundingBox box = new BoundingBox();
        projection.bounds(lat, lon, 10.0f, box);
        viewBounds.set(box.minLat, box.minLon, box.maxLat, box.maxLon);
        grid = newGrid;
        generation += 1;

        FlyMeApplication.broadcastEvent(7);
        loading = false;
        // A reload requested during the build starts right after this one completes.
        if (reloadPending) {
            startLoadIfNeeded();
        }
    }

    private void buildGridAsync() {
        ArrayList selectedAirspaceFiles = new ArrayList();

        Iterator enabledAirspaceFiles = Settings.getAirspaceFiles().iterator();
        while (enabledAirspaceFiles.hasNext()) {
            String filePath = FlyMeApplication.getStorage().getExternalSubdir("airspaces") + "/" + ((String) enabledAirspaceFiles.next());
            if (new File(filePath).exists()) {
                selectedAirspaceFiles.add(filePath);
            }
        }

        String targetPath = FlyMeApplication.getAirspacePath() + "/openair-";
        AirspaceExporter conv = new AirspaceExporter(null);
        conv.exportAll(selectedAirspaceFiles, targetPath);

        // The fix is read after the export, on the background thread, and captured for both load
        // and applyGrid.
        float lat = FlyMeApplication.currentFix.lat;
        float lon = FlyMeApplication.currentFix.lon;

        AirspaceGrid tmp = new AirspaceGrid();
        tmp.load(lat, lon);

        FlyMeApplication.uiHandler.post(() -> applyGrid(lat, lon, tmp));
    }

    private void startLoadIfNeeded() {
        // No build starts until storage is ready and the map renderer has a tile, since
        // computeLimits fills terrain from that renderer.
        if (!FlyMeApplication.getStorage().isStorageReady()) {
            return;
        }
        if (loading) {
            return;
        } else {
            ElevationSampler renderer = FlyMeApplication.mapRenderer;
            if (renderer != null && renderer.hasTile()) {
                loading = true;
                reloadPending = false;
                new Thread(() -> buildGridAsync()).start();
            }
        }
    }

    public ArrayList getAirspaces() {
        return grid.airspaces;
    }

    public PointInfo getAirspaceAt(float lat, float lon) {
        // Leaving the view bounds starts a rebuild, but this call still answers from the current
        // grid.
        if (!viewBounds.contains(lat, lon) && !loading) {
            startLoadIfNeeded();
        }

        PointInfo result = new PointInfo();
        int[] resultA = new int[]{0, 0};
        int floor = grid.lookupAt(lat, lon, resultA);
        if (floor == -1) {
            result.outside = true;
        } else {
            result.outside = false;
            Airspace airspace = (Airspace) grid.airspaces.get(resultA[1]);
            // The grid keeps floors in steps of 50, so this is the floor rounded down to 50,
            // including terrain for AGL floors.
            result.altitude = floor * 50;
            result.name = airspace.name;
            result.floor = airspace.getFloor();
            if (airspace.floorAgl) result.agl = true;
        }
        return result;
    }

    public ArrayList getVisible() {
        return grid.visibleAirspaces;
    }

    public void traceRay(float lat, float lon, Ray ray) {
        grid.traceRay(lat, lon, ray);
    }

    public void requestReload() {
        if (!loading) {
            startLoadIfNeeded();
        } else {
            reloadPending = true;
        }
    }

    /**
     * Only recomputes the nearby list; no files are reloaded.
     */
    public void rebuild() {
        grid.refreshVisible();
    }
}
