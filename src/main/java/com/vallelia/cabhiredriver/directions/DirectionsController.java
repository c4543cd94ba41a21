/*
 * Declares a directions service that takes route endpoints, can be cancelled, and reports a route,
 * no route or a timeout through a callback.
 */
package com.vallelia.cabhiredriver.directions;

import com.vallelia.cabhiredriver.trip.RouteEndpoints;
import com.vallelia.cabhiredriver.trip.RouteInfo;

public interface DirectionsController {

    void requestDirections(RouteEndpoints endpoints);

    void cancel();

    interface DirectionsCallback {
        void onRouteReady(RouteInfo routeInfo);

        void onNoRoutes();

        void onTimeout();
    }
}
