// Stand-in for the Google Maps SDK's CameraUpdate: the Maps SDK (Play services) can't run here.
// Either a box to fit (with padding in pixels) or a centre and zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds bounds;
    final int padding;
    final LatLng center;
    final float zoom;

    CameraUpdate(LatLngBounds bounds, int padding, LatLng center, float zoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.center = center;
        this.zoom = zoom;
    }
}
