/*
 * Keeps HomeActivity's ETA current. resetETACalculation requests directions and starts a Timer
 * whose task repeats the request on the UI thread every 30 seconds. Each request reads fresh
 * endpoints from the activity. Blank coordinates or a failed lookup pass null to refreshEta, while
 * a successful lookup passes the first route. Only one timer exists at a time, and cancelETATimer
 * stops it.
 */
package com.vallelia.cabhiredriver.service;

import com.google.android.gms.maps.model.LatLng;
import com.vallelia.cabhiredriver.activities.HomeActivity;
import com.vallelia.cabhiredriver.listeners.DirectionsListener;
import com.vallelia.cabhiredriver.tasks.DirectionsTask;
import com.vallelia.cabhiredriver.trip.RouteEndpoints;
import com.vallelia.cabhiredriver.trip.RouteInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ETACalculationService implements DirectionsListener {

    private HomeActivity mActivity;
    private Timer timer;
    /**
     * 30 000 ms, so with a zero start delay the task runs at 0 s, 30 s, 60 s and so on.
     */
    private static final int ETA_TIME = 30 * 1000;

    public ETACalculationService(HomeActivity activity) {
        mActivity = activity;
    }

    private void callETAService(RouteEndpoints endpoints) {
        String originLat = endpoints.getOriginLat();
        String originLan = endpoints.getOriginLan();
        String destinationLat = endpoints.getDestinationLat();
        String destinationLan = endpoints.getDestinationLan();

        // Any blank coordinate skips the lookup. Non-blank text that is not a number makes
        // Double.valueOf throw NumberFormatException.
        if (originLat.trim().length() == 0 || originLan.trim().length() == 0 ||
                destinationLat.trim().length() == 0 || destinationLan.trim().length() == 0) {
            mActivity.refreshEta(null);
        } else {
            LatLng originLatLong = new LatLng(Double.valueOf(originLat), Double.valueOf(originLan));
            LatLng destLatLong = new LatLng(Double.valueOf(destinationLat), Double.valueOf(destinationLan));
            // Each request gets a new DirectionsTask, which reports back through this listener.
            DirectionsTask directionsTask = new DirectionsTask(this, mActivity);
            directionsTask.setEndpoints(originLatLong, destLatLong);
            directionsTask.execute("");
        }
    }

    /**
     * Cancels any existing timer first, so repeated starts never run two schedules side by side.
     */
    private Timer getTimerInstance() {
        cancelETATimer();
        timer = new Timer();
        return timer;
    }

    public void cancelETATimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onErrorGettingDirections(String status) {
        // No route (e.g. "ZERO_RESULTS"): the activity shows no ETA rather than a stale one.
        mActivity.refreshEta(null);
    }

    @Override
    public void onGettingDirections(ArrayList<RouteInfo> routes) {
        // A null or empty route list leaves the shown ETA as it was.
        if (routes != null && routes.size() > 0) {
            RouteInfo route = routes.get(0);
            mActivity.refreshEta(route);
        }
    }

    /**
     * Calls the service directly and then starts the timer, whose first run is immediate, so a
     * reset issues two requests back to back.
     */
    public void resetETACalculation() {
        RouteEndpoints endpoints = mActivity.buildRouteEndpoints();
        callETAService(endpoints);
        startETACalculationTimer();
    }

    public void startETACalculationTimer() {
        timer = getTimerInstance();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        RouteEndpoints endpoints = mActivity.buildRouteEndpoints();
                        callETAService(endpoints);
                    }
                });
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, ETA_TIME);
    }

}
