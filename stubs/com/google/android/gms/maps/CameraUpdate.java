// Stand-in for Google Maps (play-services-maps cannot be had): renders nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A change of the camera: each non-null part replaces that part of the current position. */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final Float bearing;
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, Float bearing, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.bounds = bounds;
    }

    CameraPosition applyTo(CameraPosition from) {
        LatLng t = target != null ? target : from.target;
        float z = zoom != null ? zoom : from.zoom;
        if (bounds != null) {
            t = bounds.getCenter();
            double span = Math.max(bounds.northeast.longitude - bounds.southwest.longitude,
                    (bounds.northeast.latitude - bounds.southwest.latitude) * GoogleMap.VIEW_WIDTH / GoogleMap.VIEW_HEIGHT);
            // Zoom fits the bounds to a fixed 1080x1920 view in flat degrees, unlike the real
            // map's actual size and Mercator projection.
            z = span <= 0 ? from.zoom : (float) (Math.log(360.0 * GoogleMap.VIEW_WIDTH / (256.0 * span)) / Math.log(2));
        }
        return new CameraPosition(t, z, from.tilt, bearing != null ? bearing : from.bearing);
    }
}
