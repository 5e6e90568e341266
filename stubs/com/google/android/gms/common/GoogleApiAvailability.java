package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services (outside host): Play services are reported as not available
 * on this machine, so the app runs without the Google map panel.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
