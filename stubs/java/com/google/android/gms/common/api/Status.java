// Stand-in for Google Play services' Status: the device's Play services can't run here.
// Status codes are those of LocationSettingsStatusCodes (0 success, 6 resolution required,
// 8502 settings change unavailable). The resolution of code 6 is the system's location settings
// screen, opened for result; its answer comes back in the activity's onActivityResult.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public final class Status implements Result {

    private static final int RESOLUTION_REQUIRED = 6;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    /**
     * Does nothing when the status has no resolution (any code but 6), like Play services.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (statusCode != RESOLUTION_REQUIRED) {
            return;
        }
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (RuntimeException e) {
            throw new IntentSender.SendIntentException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
