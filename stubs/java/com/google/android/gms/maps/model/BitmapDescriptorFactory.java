// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: the Maps SDK (Play services) can't
// run here. Marker icons are drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
