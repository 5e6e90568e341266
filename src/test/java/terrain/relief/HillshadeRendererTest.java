package terrain.relief;

import static org.junit.Assert.*;

import org.junit.Test;

public class HillshadeRendererTest {

    // Shade of pixel (2,1) of a 5x3 patch whose rows rise southwards by 100 m; columns 3 and 4 raised by dEast.
    private static int shadeOfSouthRise(int dEast) {
        short[] v = new short[15];
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++)
                v[y * 5 + x] = (short) (1000 + 100 * y + (x >= 3 ? dEast : 0));
        HillshadeRenderer r = new HillshadeRenderer(v, 5, 3, new ColorPalette(6)).setLight(315, 45, 1);
        r.render();
        return r.shade(7);
    }

    @Test
    public void aSlopeWithNoEastWestTiltIsLitLikeItsNeighbourWithAlmostNone() {
        assertEquals(shadeOfSouthRise(1), shadeOfSouthRise(0), 1);
    }
}
