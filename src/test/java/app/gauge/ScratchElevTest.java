package app.gauge;
import static org.robolectric.Shadows.shadowOf;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import activities.MainActivity;
import com.rentatec.*;
import webserver.WebServer;
@RunWith(RobolectricTestRunner.class)
public class ScratchElevTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Test public void t() throws Exception {
        TerrainProfilePanelTest.writeTileZip(tmp.getRoot());
        WebServer server = new WebServer(tmp.getRoot(), 0);
        Settings2.serverUrl = server.url();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("XX url " + Settings2.serverUrl + " dir " + FlyMeApplication.getStorage().getInternalDir());
        java.util.ArrayList l = new java.util.ArrayList(); l.add(46); l.add(13);
        
        System.out.println("XX files " + java.util.Arrays.toString(new File(FlyMeApplication.getStorage().getInternalDir() + "/gelev-200/gel").list())
          + java.util.Arrays.toString(new File(FlyMeApplication.getStorage().getInternalDir() + "/gelev-200/zip").list()));
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
        System.out.println("XX listeners " + shadowOf(lm).getLocationUpdateListeners());
        for (int i = 0; i < 5; i++) {
        android.location.Location loc = new android.location.Location("gps"); android.location.Location l2 = loc;
        loc.setLatitude(46.5 + i * 1e-5); loc.setLongitude(13.5); loc.setAltitude(2000); loc.setTime(System.currentTimeMillis() + i * 1000);
        shadowOf(lm).simulateLocation(loc);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(300); System.out.println("XX fix " + FlyMeApplication.currentFix.lat + " " + FlyMeApplication.currentFix.altitude + " fc " + FlyMeApplication.getFixCounter());
        }
        System.out.println("XX elev " + FlyMeApplication.mapRenderer.getElevation());
        Thread.sleep(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("XX elev " + FlyMeApplication.mapRenderer.getElevation() + " has " + FlyMeApplication.mapRenderer.hasTile());
        server.stop();
    }
}
