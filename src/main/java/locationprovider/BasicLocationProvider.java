/*
 * Requests GPS fixes from LocationManager with a one-second minimum interval and no minimum
 * distance, and hands each fix to the base class's deliver. start registers the listener on the
 * main looper, so fixes arrive on the main thread. stop removes that same listener instance.
 */
package locationprovider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.rentatec.FlyMeApplication;

import geo.ResultCallback;

/** Fixes from the phone's GPS receiver through LocationManager, once a second. */
public class BasicLocationProvider extends LocationProvider {
    protected final LocationManager locationManager;
    /**
     * Subclasses may replace this before start; start reads it on each call.
     */
    protected String provider = LocationManager.GPS_PROVIDER;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public BasicLocationProvider(Context context, ResultCallback listener) {
        super(context, listener);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void start() {
        try {
            // A minimum distance of 0 m means movement never holds an update back. If the request
            // is refused, the exception is logged and no fixes arrive.
            locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission yet, or no such provider on this phone
            FlyMeApplication.logException(e);
        }
    }

    @Override
    public void stop() {
        locationManager.removeUpdates(locationListener);
    }
}
