/*
 * Receives DirectionsTask's answer: the routes found, or the status string when no routes come
 * back.
 */
package com.vallelia.cabhiredriver.listeners;

import com.vallelia.cabhiredriver.trip.RouteInfo;

import java.util.ArrayList;

public interface DirectionsListener {

    void onErrorGettingDirections(String status);

    void onGettingDirections(ArrayList<RouteInfo> routes);
}
