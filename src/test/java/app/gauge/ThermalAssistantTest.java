package app.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import activities.MainActivity;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import views.LivePanel;
import webserver.WebServer;

/** The thermal assistant box over the tile of TerrainProfilePanelTest, drawn into a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalAssistantTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WebServer server;
    private LocationManager locations;
    private LivePanel panel;
    private ThermalAssistant ta;
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        TerrainProfilePanelTest.writeTileZip(tmp.getRoot());
        server = new WebServer(tmp.getRoot(), 0);
        Settings2.serverUrl = server.url();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        locations = app.getSystemService(LocationManager.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        panel = main.layout;
        ta = (ThermalAssistant) panel.findItemByName("thermal_assistant");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drawsReliefTrailRingsAndWaypoints() throws Exception {
        for (int i = 0; i < 30; i++) fix(46.5 + i * 0.0001, 13.5, 2000);
        for (int k = 0; k < 20; k++) {
            save(render(), "/tmp/ta-straight-" + k + ".png");
            Thread.sleep(100);
        }
        for (int i = 0; i < 60; i++) {
            double a = i * Math.PI / 10;
            fix(46.503 + 0.0004 * Math.sin(a), 13.5 + 0.0006 * Math.cos(a), 2000 + 2 * i);
        }
        save(render(), "/tmp/ta-circle.png");
        System.out.println("TA " + ta.left + "," + ta.top + " " + ta.width + "x" + ta.height + " thermal " + FlyMeApplication.flightRecorder.thermals.snapshot());
    }

    private void fix(double lat, double lon, int alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setTime(time += 1000);
        shadowOf(locations).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Bitmap render() {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap b = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(b));
        shadowOf(Looper.getMainLooper()).idle();
        return b;
    }

    private static void save(Bitmap b, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
