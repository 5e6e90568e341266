// Stand-in for Google Maps (play-services-maps cannot be had): renders nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
