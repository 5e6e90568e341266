package locationprovider;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import geo.GeoPoint;
import geo.ResultCallback;

/** A source of position fixes for the app's gpsListener; fixes are delivered on the main thread. */
public abstract class LocationProvider {
    /** A fix older than this no longer counts for hasFix(). */
    private static final long FIX_TIMEOUT_MS = 10000;

    protected final Context context;
    protected final ResultCallback listener;
    protected Activity activity;
    private long lastFixTime;

    protected LocationProvider(Context context, ResultCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Called once the location permission is held, before start. */
    public void attach(Activity activity) {
        this.activity = activity;
    }

    public abstract void start();

    /** May be called when the provider never started. */
    public abstract void stop();

    public boolean hasFix() {
        return lastFixTime != 0 && SystemClock.elapsedRealtime() - lastFixTime < FIX_TIMEOUT_MS;
    }

    /** Hands one fix to the listener: degrees, ellipsoid height in m, time in epoch ms. */
    protected void deliver(Location location) {
        GeoPoint fix = new GeoPoint((float) location.getLatitude(), (float) location.getLongitude());
        fix.altitude = (int) Math.round(location.getAltitude());
        fix.time = location.getTime();
        lastFixTime = SystemClock.elapsedRealtime();
        listener.onResult(fix);
    }
}
