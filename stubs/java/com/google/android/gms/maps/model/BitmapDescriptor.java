// Stand-in for the Google Maps SDK's BitmapDescriptor: the Maps SDK (Play services) can't run
// here. Names the drawable resource a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
