/*
 * Checks BilinearSampler on a 5x4 grid that holds the plane 10x + 30y, which bilinear
 * interpolation must reproduce to 1e-9. It samples along a row sweep and at scattered points,
 * including the grid corners (0,0) and (4,3).
 */
package terrain.relief;

import static org.junit.Assert.*;

import org.junit.Test;

public class BilinearSamplerTest {

    @Test
    public void interpolatesAPlaneExactlyInSweepsAndJumps() {
        int w = 5, h = 4;
        short[] v = new short[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                v[y * w + x] = (short) (10 * x + 30 * y);
        BilinearSampler s = new BilinearSampler(w, h, v);
        for (double x = 0; x <= 4; x += 0.25)
            assertEquals(10 * x + 30 * 1.5, s.sample(x, 1.5), 1e-9);
        double[][] pts = {{3.5, 0.2}, {0.1, 2.9}, {4, 3}, {0, 0}, {2.75, 1.25}};
        for (double[] p : pts)
            assertEquals(10 * p[0] + 30 * p[1], s.sample(p[0], p[1]), 1e-9);
    }
}
