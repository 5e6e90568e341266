package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services (outside host): Play services are reported as available, so
 * the app offers its Google map box (served by the Google Maps stand-in in com.google.android.gms.maps).
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
