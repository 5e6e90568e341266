package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activities.MapsActivity;

/** The altitude chart under the track map. */
@RunWith(RobolectricTestRunner.class)
public class MapAltitudePanelTest {

    @Test
    public void groundIsScaledFromTheAxisMinimum() {
        MapsActivity track = Robolectric.buildActivity(MapsActivity.class).get();
        track.minAltitude = 1000; // a flight from a high airfield: axis 1000..1600 m
        track.maxAltitude = 1600;
        for (int i = 0; i < 100; i++) {
            track.times.add(i);
            track.altitudes.add(1500);
            track.groundElevations.add(1100); // ground 100 m above the axis minimum
        }
        MapAltitudePanel panel = new MapAltitudePanel(RuntimeEnvironment.getApplication(), null);
        panel.attach(track);
        panel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(b));
        // chart from y 20 (1600 m) to y 160 (1000 m): ground at y 137, the flight line at y 43
        assertNotEquals("ground drawn near the bottom", 0, b.getPixel(200, 150));
        assertEquals("no ground between the flight line and the ground", 0, b.getPixel(200, 90));
    }
}
