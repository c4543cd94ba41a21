// Stand-in for the Google Maps SDK's UiSettings: the Maps SDK (Play services) can't run here.
// The stand-in map draws no controls, so the setting is only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
