/*
 * Static factory that returns the package-private controller implementation, with the given
 * activity and callback wired into it.
 */
package com.vallelia.cabhiredriver.directions;

import com.vallelia.cabhiredriver.activities.HomeActivity;

public abstract class DirectionsControllerFactory {
    public static DirectionsController create(HomeActivity activity, DirectionsController.DirectionsCallback callback) {
        return new DirectionsControllerImpl(activity, callback);
    }
}
