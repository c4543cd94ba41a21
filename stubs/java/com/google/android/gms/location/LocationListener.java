// Stand-in for Google Play services' com.google.android.gms.location.LocationListener: the
// device's Play services can't run here. Fixes come from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
