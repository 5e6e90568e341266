/*
 * Checks that LineSimplifier.simplify keeps the corner of an L-shaped track at a small tolerance
 * and drops it at a large one, leaving the chosen point indices in its indices list.
 */
package geodesy;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LineSimplifierTest {

    // An L-shaped track in millionths of a degree: 4 steps north (~444 m), then 4 steps east (~309 m).
    private static final float[] LATS = new float[9];
    private static final float[] LONS = new float[9];
    static {
        for (int i = 0; i < 9; i++) {
            LATS[i] = 46_000_000 + Math.min(i, 4) * 1000;
            LONS[i] = 14_000_000 + Math.max(i - 4, 0) * 1000;
        }
    }

    @Test
    public void keepsTheCornerOfAPolyline() {
        LineSimplifier s = new LineSimplifier();
        // The corner lies about 254 m off the straight line from point 0 to point 8.
        s.simplify(LATS, LONS, 9, 0.05);
        assertEquals(Arrays.asList(0, 4, 8), s.indices);
    }

    @Test
    public void dropsDetailSmallerThanTheTolerance() {
        LineSimplifier s = new LineSimplifier();
        s.simplify(LATS, LONS, 9, 1.0);
        assertEquals(Arrays.asList(0, 8), s.indices);
    }
}
