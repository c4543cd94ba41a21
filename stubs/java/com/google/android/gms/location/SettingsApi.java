// Stand-in for Google Play services' SettingsApi: the device's Play services can't run here; asks
// android.location.LocationManager instead. Answers status 0 (success) when the GPS or network
// provider is enabled and 6 (resolution required: the user must turn location on) when neither is.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    private static final int SUCCESS = 0;
    private static final int RESOLUTION_REQUIRED = 6;

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        boolean gps = enabled(manager, LocationManager.GPS_PROVIDER);
        boolean network = enabled(manager, LocationManager.NETWORK_PROVIDER);
        Status status = new Status(gps || network ? SUCCESS : RESOLUTION_REQUIRED);
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates(gps, network)));
    }

    private static boolean enabled(LocationManager manager, String provider) {
        try {
            return manager.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            return false; // provider absent on this device
        }
    }
}
