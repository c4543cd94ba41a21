/*
 * Thin controller that forwards every call to the one requester it creates and owns, so its state
 * lives there.
 */
package com.vallelia.cabhiredriver.directions;

import com.vallelia.cabhiredriver.activities.HomeActivity;
import com.vallelia.cabhiredriver.trip.RouteEndpoints;

class DirectionsControllerImpl implements DirectionsController {

    private DirectionsRequester requester;

    DirectionsControllerImpl(HomeActivity activity, DirectionsCallback callback) {
        requester = new DirectionsRequester(activity, callback);
    }

    @Override
    public void requestDirections(RouteEndpoints endpoints) {
        // Stops the earlier request's timeout timer and any pending or running task before a new
        // task starts.
        cancel();
        requester.requestDirections(endpoints);
    }

    @Override
    public void cancel() {
        requester.cancel();
    }
}
