/*
 * Feeds GPS fixes northward along one meridian through the app's simulated location source and
 * draws FlyMapOverlay into a bitmap through a matrix of 100 px per km. The overlay must stay
 * inactive and draw nothing while the recorded track spans under 1 km, then turn active and paint
 * pixels once it spans more. Native graphics mode makes Robolectric rasterise the drawing, so the
 * pixels can be checked.
 */
package views.infobox.flymemap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import geo.Projection;

/** The FAI-triangle assistant over a track flown through the phone GPS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlyMapOverlayTest {
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() {
        AppTestSupport.startWithAllPermissions();
    }

    @Test
    public void appearsOnceTheTrackSpansOverOneKilometre() {
        FlyMapOverlay overlay = new FlyMapOverlay();
        // Each step is 0.0002° of latitude, about 22 m.
        for (int i = 0; i < 100; i++) fix(46.5 + i * 0.0002, 13.5); // the track starts after take-off: 0.9 km
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(b), matrix(), 400, 400);
        assertFalse("under 1 km: no overlay", overlay.active);
        assertTrue(blank(b));

        for (int i = 100; i < 160; i++) fix(46.5 + i * 0.0002, 13.5); // 2.2 km
        overlay.draw(new Canvas(b), matrix(), 400, 400);
        assertTrue(overlay.active);
        assertFalse("the third-corner area is drawn", blank(b));
    }

    /** 100 px a km, the middle of the track at the middle of the view. */
    private static Matrix matrix() {
        Projection p = FlyMeApplication.flightRecorder.lastPoint;
        Matrix m = new Matrix();
        m.preTranslate(200 - p.lonToX(13.5f) * 100, 200 + p.latToY(46.52f) * 100);
        // preScale after preTranslate scales points first, so lonToX(13.5) and latToY(46.52) both
        // land on pixel 200. The negative y scale flips the y axis for the screen.
        m.preScale(100, -100);
        return m;
    }

    private static boolean blank(Bitmap b) {
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if (b.getPixel(x, y) != 0) return false;
        return true;
    }

    private void fix(double lat, double lon) {
        AppTestSupport.simulateFix(lat, lon, 1500, time += 2000);
        // Advancing the main looper's clock by the 2 s fix interval lets the work posted for one
        // fix run before the next fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
