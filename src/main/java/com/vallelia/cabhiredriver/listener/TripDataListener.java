package com.vallelia.cabhiredriver.listener;

import com.vallelia.cabhiredriver.trip.TripDetails2;

import java.util.HashMap;

public interface TripDataListener {

    void onTripDataChanged(TripDetails2 tripDetails);

    void onTripNotFound();

    void onSnappedPointsChanged(HashMap<String, String> snappedPoints);
}
