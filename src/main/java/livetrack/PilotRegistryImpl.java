package livetrack;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings;
import com.rentatec.Settings2;

import geo.GeoPoint;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The live-tracking client. Every livetrack_interval it posts the own latest fix with the
 * "rentatec" account to the server's /flyme/livetrack and takes the other pilots from the answer,
 * one "id;name;lat;lon;alt;time" line each. The own position is not sent while
 * livetrack_visibility is not 0, nor while standing still when livetrack_moving_only is set.
 */
public class PilotRegistryImpl extends PilotRegistry {
    private static final String ACCOUNT = "rentatec";
    private volatile boolean active = false;
    private volatile boolean loaded = false;
    private volatile GeoPoint lastFix;
    private Thread thread;

    @Override
    public synchronized void start() {
        if (thread != null)
            return;
        active = true;
        thread = new Thread(() -> {
            // a registry that the app has dropped or replaced stops sending
            while (active && FlyMeApplication.pilotRegistry == this) {
                String user = Settings.getUserUsername(ACCOUNT);
                if (user == null || user.isEmpty()) {
                    // no account: stop, and let the options screen in front open the accounts screen
                    active = false;
                    FlyMeApplication.broadcastEvent(23);
                    return;
                }
                exchange();
                try {
                    Thread.sleep(Settings.getLivetrackInterval());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "livetrack");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onFix(GeoPoint fix) {
        GeoPoint copy = new GeoPoint();
        copy.set(fix);
        lastFix = copy;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /** One round trip with the server; false when it did not answer. */
    boolean exchange() {
        String user = Settings.getUserUsername(ACCOUNT);
        StringBuilder request = new StringBuilder(user).append(';').append(Settings.getUserPassword(ACCOUNT));
        GeoPoint fix = lastFix;
        boolean moving = FlyMeApplication.flightRecorder == null || FlyMeApplication.flightRecorder.isMoving();
        if (fix != null && Settings.getLivetrackVisibility() == 0 && (moving || !Settings.isLivetrackMovingOnly()))
            request.append(';').append(fix.lat).append(';').append(fix.lon).append(';').append(fix.altitude).append(';').append(fix.time);
        String answer = Helper.postBytes(Settings2.serverUrl + "/flyme/livetrack", request.toString().getBytes(StandardCharsets.UTF_8));
        if (answer == null)
            return false;
        Set<Integer> seen = new HashSet<>();
        for (String line : answer.split("\n")) {
            String[] f = line.trim().split(";");
            if (f.length < 6)
                continue;
            try {
                OtherAircraft ac = new OtherAircraft();
                ac.id = Integer.parseInt(f[0]);
                ac.name = f[1];
                ac.callsign = f[1];
                ac.lat = Float.parseFloat(f[2]);
                ac.lon = Float.parseFloat(f[3]);
                ac.altitude = Integer.parseInt(f[4]);
                aircraft.put(ac.id, ac);
                seen.add(ac.id);
            } catch (NumberFormatException e) {
                // a line that is not a pilot
            }
        }
        aircraft.keySet().retainAll(seen);
        loaded = true;
        return true;
    }
}
