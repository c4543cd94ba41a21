// Stand-in for Google Play services' FusedLocationProviderApi: the device's Play services can't
// run here; hands on to android.location.LocationManager. A request listens to the GPS provider
// (high accuracy only) and the network provider, on the main looper; under Robolectric a test
// feeds fixes with ShadowLocationManager.simulateLocation.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    /** One LocationManager listener per app listener, as Play services keeps one request each. */
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * A new request from the same listener replaces its earlier one. Throws SecurityException
     * without a location permission, and IllegalStateException when the client isn't connected.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        checkConnected(client);
        LocationManager manager = locationManager(client);
        Forwarder previous = forwarders.remove(listener);
        if (previous != null) {
            manager.removeUpdates(previous);
        }
        Forwarder forwarder = new Forwarder(client, listener);
        List<String> providers = new ArrayList<>();
        if (request.priority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        List<String> present = manager.getAllProviders();
        for (String provider : providers) {
            if (present.contains(provider)) {
                manager.requestLocationUpdates(provider, request.minTime(), request.smallestDisplacement(),
                        forwarder, Looper.getMainLooper());
            }
        }
        forwarders.put(listener, forwarder);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    /**
     * The freshest of the providers' last known fixes, or null when none has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        LocationManager manager = locationManager(client);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null
                    || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
                    || (location.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos()
                        && location.getTime() > best.getTime()))) {
                best = location;
            }
        }
        return best;
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null) {
            throw new IllegalArgumentException("GoogleApiClient parameter is required.");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Passes fixes on while its client stays connected; once the client is disconnected it
     * unregisters itself at the next fix instead.
     */
    private final class Forwarder implements android.location.LocationListener {
        private final GoogleApiClient client;
        private final LocationListener listener;

        Forwarder(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!client.isConnected()) {
                synchronized (FusedLocationProviderApi.this) {
                    if (forwarders.get(listener) == this) {
                        forwarders.remove(listener);
                    }
                }
                locationManager(client).removeUpdates(this);
                return;
            }
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
