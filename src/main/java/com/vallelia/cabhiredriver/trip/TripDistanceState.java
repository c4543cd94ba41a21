/*
 * Holds a trip distance, a journey distance and a last read index as mutable fields with plain
 * accessors. A new instance starts with both distances at 0.0 and the index at 0.
 */
package com.vallelia.cabhiredriver.trip;

public class TripDistanceState {
   private double tripDistance = 0.0;
   private double journeyDistance = 0.0;
   private int lastReadIndex = 0;

    public double getJourneyDistance() {
        return journeyDistance;
    }

    public int getLastReadIndex() {
        return lastReadIndex;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public void setJourneyDistance(double journeyDistance) {
        this.journeyDistance = journeyDistance;
    }

    public void setLastReadIndex(int lastReadIndex) {
        this.lastReadIndex = lastReadIndex;
    }

    public void setTripDistance(double tripDistance) {
        this.tripDistance = tripDistance;
    }
}
