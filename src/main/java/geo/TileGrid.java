package geo;

import java.util.ArrayList;

/** The fixed world grid of 10 x 10 degree tiles that airspace files are split into; ids start at 1. */
public class TileGrid {
    private static final int SIZE = 10;
    private static final int ROWS = 180 / SIZE;
    private static final int COLS = 360 / SIZE;

    public static int tileCount() {
        return ROWS * COLS;
    }

    public static Rect2 tileBounds(int id) {
        int row = (id - 1) / COLS;
        int col = (id - 1) % COLS;
        float lat = row * SIZE - 90;
        float lon = col * SIZE - 180;
        return new Rect2(lat, lon, lat + SIZE, lon + SIZE);
    }

    /** The ids of all tiles that the area touches. */
    public static ArrayList tileIdsFor(Rect2 area) {
        ArrayList ids = new ArrayList();
        int row0 = clamp((int) Math.floor((area.minLat + 90) / SIZE), ROWS);
        int row1 = clamp((int) Math.floor((area.maxLat + 90) / SIZE), ROWS);
        int col0 = clamp((int) Math.floor((area.minLon + 180) / SIZE), COLS);
        int col1 = clamp((int) Math.floor((area.maxLon + 180) / SIZE), COLS);
        for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) {
                ids.add(Integer.valueOf(row * COLS + col + 1));
            }
        }
        return ids;
    }

    private static int clamp(int i, int n) {
        return Math.max(0, Math.min(n - 1, i));
    }
}
