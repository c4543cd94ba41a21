// Stand-in for Google Play services' ConnectionResult: the device's Play services can't run here.
// The app only receives it in onConnectionFailed, which this stand-in never reports (the
// LocationManager it hands on to is always there), so it carries just the error code.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
