/*
 * Starts the app with location allowed and waits for the map view and its GoogleMap. It then sends
 * two fixes five seconds apart and checks that the glider marker sits at the second position and
 * is on the map.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import com.rentatec.AppTestSupport;
import activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTrackViewTest {

    @Test
    public void theGliderMarkerFollowsTheFixes() throws Exception {
        AppTestSupport.grantLocation();
        MainActivity main = AppTestSupport.startApp();
        // The map track view only appears some time after start, so the test waits for it.
        AppTestSupport.waitFor(() -> main.mapTrackView != null);
        // A one-element array lets the callback lambda hand the map back out.
        GoogleMap[] map = new GoogleMap[1];
        main.mapFragment.getMapAsync(m -> map[0] = m);
        AppTestSupport.waitFor(() -> map[0] != null);
        long t = System.currentTimeMillis();
        AppTestSupport.fix(46.0, 14.0, 1200, t);
        AppTestSupport.fix(46.01, 14.02, 1210, t + 5000);
        // The marker is read after the second fix, so its position must be that fix's position.
        Marker glider = main.mapTrackView.gliderMarker;
        assertNotNull(glider);
        assertEquals(46.01, glider.getPosition().latitude, 1e-4);
        assertEquals(14.02, glider.getPosition().longitude, 1e-4);
        assertTrue(map[0].markers.contains(glider));
    }
}
