// Stand-in for Google Play services' ResultCallback: the device's Play services can't run here.
// Receives the answer of a PendingResult on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
