// Stand-in for Google Play services' Result: the device's Play services can't run here.
// Every answer of a PendingResult carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
