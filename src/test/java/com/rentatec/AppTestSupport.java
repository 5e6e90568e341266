package com.rentatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatec.flyme.R;

import activities.MainActivity;
import app.feature.Task;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Starts the app the way the launcher does and offers small helpers for the job tests. */
public class AppTestSupport {

    /** Launches MainActivity (whose first start runs initApp) and clears what tests rely on. */
    public static MainActivity startApp() {
        Task.current = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlyMeApplication.getInstance().stopReplay();
        Task.load(null);
        for (File f : new File(FlyMeApplication.getInstance().getIgcDirectory()).listFiles()) f.delete();
        return main;
    }

    /** Grants the location permissions, so that the app starts its GPS (call before startApp). */
    public static void grantLocation() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Grants every permission the app asks for at start and launches MainActivity, so that no request comes up. */
    public static MainActivity startWithAllPermissions() {
        grantLocation();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Hands the app a GPS fix through the location service, as the phone's receiver does. */
    public static void fix(double lat, double lon, double alt, long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app asks for one fix a second
        simulateFix(lat, lon, alt, time);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fix given to the location service, without letting the clock run. */
    public static void simulateFix(double lat, double lon, double alt, long time) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setTime(time);
        l.setAccuracy(5);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The stand-in web server in a temporary folder, with Settings2.serverUrl pointed at it for the test. */
    public static class Server extends org.junit.rules.TemporaryFolder {
        private webserver.WebServer server;
        private String oldUrl;

        @Override
        protected void before() throws Throwable {
            super.before();
            server = new webserver.WebServer(getRoot(), 0);
            oldUrl = Settings2.serverUrl;
            Settings2.serverUrl = server.url();
        }

        @Override
        protected void after() {
            server.stop();
            Settings2.serverUrl = oldUrl;
            super.after();
        }

        public String url() {
            return server.url();
        }

        public File received(String endpoint) {
            return server.received(endpoint);
        }
    }

    /** Writes an IGC file of fixes {lat, lon, alt} two seconds apart into the igc directory. */
    public static File writeIgc(String name, float[][] fixes) throws IOException {
        StringBuilder sb = new StringBuilder("AXXXTEST\nHFDTE150625\n");
        for (int i = 0; i < fixes.length; i++) {
            int s = 11 * 3600 + 2 * i;
            sb.append(String.format(Locale.US, "B%02d%02d%02d%s%sA%05d%05d\n", s / 3600, s / 60 % 60, s % 60,
                    coord(fixes[i][0], 2, 'N'), coord(fixes[i][1], 3, 'E'), (int) fixes[i][2], (int) fixes[i][2]));
        }
        File f = new File(FlyMeApplication.getInstance().getIgcDirectory(), name);
        Files.write(f.toPath(), sb.toString().getBytes("ISO-8859-1"));
        return f;
    }

    private static String coord(float v, int digits, char hemisphere) {
        int deg = (int) v;
        int milliMinutes = Math.round((v - deg) * 60000);
        return String.format(Locale.US, "%0" + digits + "d%05d%c", deg, milliMinutes, hemisphere);
    }

    /** Writes a task of three 400 m cylinders (Kobala, Kobarid, Stol) to the tasks folder. */
    public static void writeTask(String file) throws IOException {
        String cup = "name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\n"
                + "\"Kobala\",\"KOBALA\",SI,4610.850N,01343.117E,1050.0m,1,,,,\n"
                + "\"Kobarid\",\"KOBARI\",SI,4614.900N,01334.767E,235.0m,1,,,,\n"
                + "\"Stol\",\"STOL\",SI,4615.417N,01327.133E,1673.0m,7,,,,\n"
                + "-----Related Tasks-----\n\"three\",\"Kobala\",\"Kobala\",\"Kobarid\",\"Stol\"\n";
        File f = new File(FlyMeApplication.getStorage().getExternalSubdir("tasks"), file);
        Files.write(f.toPath(), cup.getBytes("UTF-8"));
    }

    /** Taps the task's row in TasksActivity and the menu entry at that position. */
    public static void chooseFromTaskMenu(Activity tasks, String file, int position) {
        PreferenceFragment fragment = (PreferenceFragment) tasks.getFragmentManager().findFragmentById(android.R.id.content);
        Preference row = fragment.findPreference(file);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = menu.findViewById(R.id.listView1);
        shadowOf(items).performItemClick(position);
    }

    /** The messages of the alert dialogs shown so far. */
    public static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null) messages.add(message.getText().toString());
        }
        return messages;
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
