// Stand-in for Google Play services' LocationRequest: the device's Play services can't run here.
// Keeps the asked-for rate, displacement and priority; FusedLocationProviderApi turns them into
// LocationManager requests.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = interval / 6;
    private boolean fastestIntervalSet;
    private float smallestDisplacement;
    private int priority = 102; // balanced power accuracy

    public LocationRequest() {
    }

    /**
     * Unless setFastestInterval was called, the fastest interval follows as a sixth of this one.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        interval = millis;
        if (!fastestIntervalSet) {
            fastestInterval = millis / 6;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        fastestIntervalSet = true;
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        if (smallestDisplacementMeters < 0) {
            throw new IllegalArgumentException("invalid displacement: " + smallestDisplacementMeters);
        }
        smallestDisplacement = smallestDisplacementMeters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long interval() {
        return interval;
    }

    /** The fastest rate the app accepts: the least time LocationManager leaves between fixes. */
    long minTime() {
        return Math.min(fastestInterval, interval);
    }

    float smallestDisplacement() {
        return smallestDisplacement;
    }

    int priority() {
        return priority;
    }
}
