// Stand-in for Google Maps (play-services-maps cannot be had): renders nothing.
package com.google.android.gms.maps.model;

/** An image for a marker; the stand-in keeps only the resource id it was made from. */
public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
