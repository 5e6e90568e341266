/*
 * Writes a six-box layout file where the parser looks for layout 0, parses it for a 1000 by 1000
 * panel, and checks by box name which boxes survive and where the kept ones sit relative to the
 * boxes they reference.
 */
package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentatec.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import views.LivePanel;

@RunWith(RobolectricTestRunner.class)
public class LayoutParserTest {

    @Test
    public void boxesArePlacedByReferenceAndBadBoxesAreDropped() throws Exception {
        LivePanel panel = AppTestSupport.startApp().layout;
        LayoutParser parser = new LayoutParser(false);
        // On this 1000 px panel, layout sizes scale by ten. Box a is 50 wide and 20 high, so b at
        // after:a starts at x 500 and e at after:a starts at y 200. Box f at after:e then starts
        // at 200 + 300 = 500.
        Files.write(new File(parser.findLayoutFile(0, null)).toPath(), ("<?xml version=\"1.0\"?>\n<layout>\n"
                + "<box id=\"a\" key=\"vario\" width=\"50\" height=\"20\"/>\n"
                + "<box id=\"b\" key=\"speed altitude\" x=\"after:a\" y=\"equal:a\" width=\"50\" height=\"20\"/>\n"
                + "<box id=\"c\" key=\"heading\" y=\"after:a\" width=\"50%\" height=\"20\"/>\n"
                + "<box id=\"d\" y=\"after:a\" width=\"100\" height=\"30\"/>\n"
                + "<box id=\"e\" key=\"googlemap\" y=\"after:a\" width=\"100\" height=\"30\"/>\n"
                + "<box id=\"f\" key=\"nonsense\" y=\"after:e\" width=\"100\" height=\"50\"/>\n</layout>\n").getBytes("UTF-8"));
        HashMap<String, InfoField> byName = new HashMap<>();
        // Each box is keyed by getName(), which here is the first word of its key: b becomes
        // speed, with altitude as its first subfield.
        for (InfoField f : parser.parseBoxes(panel, 0, 1000, 1000)) byName.put(f.getName(), f);

        assertEquals(4, byName.size()); // c (a "%" size) and d (no key) are dropped
        InfoField speed = byName.get("speed");
        assertEquals(500, speed.left);
        assertEquals(0, speed.top);
        assertEquals("altitude", speed.subFields.get(0).getName());
        InfoField map = byName.get("thermal_assistant"); // googlemap: the assistant, then the map when Play services answer
        assertEquals(200, map.top);
        assertEquals("googlemap", map.subFields.get(0).getName());
        InfoField unknown = byName.get(""); // an unknown name: the "long press to select" box
        assertTrue(unknown instanceof LongPressField);
        assertEquals(500, unknown.top);
    }
}
