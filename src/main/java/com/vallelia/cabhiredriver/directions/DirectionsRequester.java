/*
 * Turns string coordinates into a background directions task and passes its result on to the
 * callback. A request with any blank coordinate skips the task and is reported as no routes. After
 * a non-empty route list or any error, a 30-second timer starts and calls onTimeout when it
 * finishes. cancel stops both the timer and a pending or running task.
 */
package com.vallelia.cabhiredriver.directions;

import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.google.android.gms.maps.model.LatLng;
import com.vallelia.cabhiredriver.activities.HomeActivity;
import com.vallelia.cabhiredriver.listeners.DirectionsListener;
import com.vallelia.cabhiredriver.tasks.DirectionsTask;
import com.vallelia.cabhiredriver.trip.RouteEndpoints;
import com.vallelia.cabhiredriver.trip.RouteInfo;

import java.util.ArrayList;

class DirectionsRequester implements DirectionsListener {

    private HomeActivity activity;
    private DirectionsController.DirectionsCallback callback;
    private DirectionsTask directionsTask;
    private CountDownTimer timeoutTimer;

    DirectionsRequester(HomeActivity activity, DirectionsController.DirectionsCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    void requestDirections(RouteEndpoints endpoints) {
        // The trim means whitespace-only values count as blank; text that is not a number is not
        // checked here, and Double.valueOf would throw NumberFormatException.
        if (endpoints.getOriginLat().trim().length() == 0 ||
                endpoints.getOriginLan().trim().length() == 0 ||
                endpoints.getDestinationLat().trim().length() == 0 ||
                endpoints.getDestinationLan().trim().length() == 0) {
            // Reuses the error path with the no-results code, so the callback gets onNoRoutes and
            // a timeout starts without any task being created.
            onErrorGettingDirections("ZERO_RESULTS");
        } else {
            LatLng o = new LatLng(Double.valueOf(endpoints.getOriginLat()), Double.valueOf(endpoints.getOriginLan()));
            LatLng d = new LatLng(Double.valueOf(endpoints.getDestinationLat()), Double.valueOf(endpoints.getDestinationLan()));
            directionsTask = new DirectionsTask(this, activity);
            directionsTask.setEndpoints(o, d);
            directionsTask.execute("");
        }
    }

    void cancel() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        cancelTask();
    }

    private void cancelTask() {
        if (directionsTask != null) {
            AsyncTask.Status status = directionsTask.getStatus();
            // Only a pending or running task is cancelled with interruption; a finished one is
            // simply dropped.
            if(status.equals(AsyncTask.Status.PENDING) || status.equals(AsyncTask.Status.RUNNING))
                directionsTask.cancel(true);
            directionsTask = null;
        }
    }

    @Override
    public void onErrorGettingDirections(String errorCode) {
        // Only the no-results code reaches the callback; other error codes only start the timeout.
        if(errorCode.equals("ZERO_RESULTS")) {
            callback.onNoRoutes();
        }
        startTimeout();
    }

    @Override
    public void onGettingDirections(ArrayList<RouteInfo> routes) {
        // A null or empty list is ignored, with no callback and no timer; otherwise only the first
        // route is reported.
        if (routes != null && routes.size() > 0) {
            callback.onRouteReady(routes.get(0));
            startTimeout();
        }
    }

    private void startTimeout() {
        // Runs 30000 ms with 1000 ms ticks that do nothing, so onTimeout fires once after 30
        // seconds unless cancel runs first.
        timeoutTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                callback.onTimeout();
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }
        }.start();
    }
}
