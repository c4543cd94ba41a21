/*
 * Turns system location-provider changes into a broadcast with action "localBroadcast". Its
 * "event" extra says whether the GPS provider is now on or off; intents with any other action are
 * ignored.
 */
package com.vallelia.cabhiredriver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class GpsStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // matches reads the string as a regular expression, so its unescaped dots also match any
        // single character.
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean isGpsProvider =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            Intent localIntent = new Intent();
            localIntent.setAction("localBroadcast");
            if (isGpsProvider)
                localIntent.putExtra("event", "gpsOnEvent");
            else
                localIntent.putExtra("event", "gpsOffEvent");
            // Sent with Context.sendBroadcast rather than LocalBroadcastManager.
            context.sendBroadcast(localIntent);

        }
    }
}
