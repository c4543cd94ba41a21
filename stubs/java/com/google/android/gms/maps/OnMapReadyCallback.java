// Stand-in for the Google Maps SDK's OnMapReadyCallback: the Maps SDK (Play services) can't run
// here. SupportMapFragment calls it (posted on the main looper) once its view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
