/*
 * Checks that TileLoader.loadArea copies a tile's pixels to the right place in an area two tiles
 * high, and fills the tile that has no file with 255. The loader's path and prefetch hooks are
 * overridden so that it reads only a temporary folder.
 */
package elevation.tiles;

import static org.junit.Assert.*;

import geo.Rect2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anAreaOfTwoDegreesKeepsEachTilesPixelsInPlace() throws Exception {
        byte[] gel = new byte[200 * 200]; // n46e13: 10 in its northern half, 20 in its southern half
        // The first 20000 bytes are rows 0-99, so latitude 46.75 must map into them and 46.25 into
        // rows 100-199.
        for (int i = 0; i < gel.length; i++) gel[i] = (byte) (i < gel.length / 2 ? 10 : 20);
        Files.write(new File(tmp.getRoot(), "n46e13.gel").toPath(), gel);
        TileLoader loader = new TileLoader() {
            String gelPath(String code, String tileKey) { return tmp.getRoot() + "/" + tileKey + ".gel"; }
            void prefetch(ArrayList tileKeys) { }
        };

        Raster area = loader.loadArea(new Rect2(46, 13, 48, 14), null, null); // n47e13 is missing
        assertEquals(10, area.pixelAt((int) area.lonToX(13.5f), (int) area.latToY(46.75f)));
        assertEquals(20, area.pixelAt((int) area.lonToX(13.5f), (int) area.latToY(46.25f)));
        assertEquals((byte) 255, area.pixelAt((int) area.lonToX(13.5f), (int) area.latToY(47.5f)));
    }
}
