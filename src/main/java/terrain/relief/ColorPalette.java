package terrain.relief;

/**
 * Hypsometric tints: an opaque ARGB colour for each elevation in metres, interpolated between the
 * stops of the chosen scheme (pref map_colors, 0..6; other values use the default 6). Negative
 * elevations (no data) are transparent.
 */
public class ColorPalette {
    public static final int NO_DATA = 0x00000000;
    private static final int DEFAULT_SCHEME = 6;
    /** Table resolution in metres. */
    private static final int STEP = 10;
    private static final int MAX_ELEVATION = 9000;

    /** Per scheme: elevation (m), RGB, elevation, RGB, ... ascending. */
    private static final int[][] SCHEMES = {
            // 0: green lowlands, brown mountains, white peaks
            {0, 0x3A7D3A, 500, 0x8DB255, 1200, 0xD9C77A, 2000, 0xA8744A, 2800, 0x8C8C8C, 3500, 0xFFFFFF},
            // 1: grey
            {0, 0x505050, 1000, 0x8A8A8A, 2500, 0xC8C8C8, 4000, 0xFFFFFF},
            // 2: pastel
            {0, 0xC8E6C8, 800, 0xF0F0C0, 1600, 0xF0D8B0, 2400, 0xE0C8C8, 3200, 0xF8F8F8},
            // 3: alpine: meadows, forest, rock, glacier
            {0, 0x9CCB6B, 700, 0x5E9C46, 1500, 0x3F7040, 2100, 0x9A8F7E, 2800, 0xC4C0B8, 3300, 0xF4F8FF},
            // 4: high contrast
            {0, 0x00A000, 600, 0xFFFF00, 1200, 0xFF8000, 1800, 0xFF0000, 2500, 0x800080, 3500, 0xFFFFFF},
            // 5: blue to green to sand
            {0, 0x4A8FC0, 300, 0x6CB8A0, 1000, 0x9CCB7C, 2000, 0xE0D090, 3000, 0xF0F0F0},
            // 6: atlas (default)
            {0, 0x6FA86F, 300, 0xA8CC80, 800, 0xE8E0A0, 1500, 0xD8B080, 2200, 0xB08868, 3000, 0xC8C0C0, 4000, 0xFFFFFF},
    };

    private final int[] table = new int[MAX_ELEVATION / STEP + 1];

    public ColorPalette(int scheme) {
        int[] stops = SCHEMES[scheme >= 0 && scheme < SCHEMES.length ? scheme : DEFAULT_SCHEME];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xFF000000 | tint(stops, i * STEP);
        }
    }

    public int colorFor(int elevation) {
        if (elevation < 0) return NO_DATA;
        int i = elevation / STEP;
        return table[i < table.length ? i : table.length - 1];
    }

    private static int tint(int[] stops, int e) {
        if (e <= stops[0]) return stops[1];
        for (int k = 2; k < stops.length; k += 2) {
            if (e <= stops[k]) {
                float t = (e - stops[k - 2]) / (float) (stops[k] - stops[k - 2]);
                return mix(stops[k - 1], stops[k + 1], t);
            }
        }
        return stops[stops.length - 1];
    }

    private static int mix(int c1, int c2, float t) {
        int r = Math.round(((c1 >> 16) & 0xFF) * (1 - t) + ((c2 >> 16) & 0xFF) * t);
        int g = Math.round(((c1 >> 8) & 0xFF) * (1 - t) + ((c2 >> 8) & 0xFF) * t);
        int b = Math.round((c1 & 0xFF) * (1 - t) + (c2 & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }
}
