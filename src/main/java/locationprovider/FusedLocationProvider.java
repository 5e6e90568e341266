/*
 * Reuses BasicLocationProvider's request and delivery path; the constructor only switches the
 * provider name to the fused one, before start can read it.
 */
package locationprovider;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import geo.ResultCallback;

/** Fixes from the system's fused location provider (pref gps_provider = 1), where the phone has one. */
public class FusedLocationProvider extends BasicLocationProvider {

    public static boolean isSupported(Activity activity) {
        // Below API S, the fused provider constant and hasProvider are not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.hasProvider(LocationManager.FUSED_PROVIDER);
    }

    public FusedLocationProvider(Context context, ResultCallback listener) {
        super(context, listener);
        provider = LocationManager.FUSED_PROVIDER;
    }
}
