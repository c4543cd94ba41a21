/*
 * Callbacks for a tracked trip: its record changed, the trip was not found, or new snapped points
 * arrived.
 */
package com.vallelia.cabhiredriver.listener;

import com.vallelia.cabhiredriver.trip.TripRecord;

import java.util.HashMap;

public interface TripDataListener {

    void onTripDataChanged(TripRecord tripDetails);

    void onTripNotFound();

    void onSnappedPointsChanged(HashMap<String, String> snappedPoints);
}
