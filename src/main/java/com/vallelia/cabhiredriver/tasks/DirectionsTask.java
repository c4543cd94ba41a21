/*
 * The request URL is built from the two endpoints, signed with RequestSigner, then fetched and
 * parsed in the background. The result reaches the listener on the main thread, and the status
 * field carries the failure reason from doInBackground to onPostExecute.
 */
package com.vallelia.cabhiredriver.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.DirectionsListener;
import com.vallelia.cabhiredriver.trip.RouteInfo;
import com.vallelia.cabhiredriver.utils.HttpHelper;
import com.vallelia.cabhiredriver.utils.RequestSigner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;

/**
 * Google directions between two points, set with setEndpoints before execute(""). Each route
 * becomes a RouteInfo (first leg's distance and duration, decoded overview polyline) handed to
 * onGettingDirections; a status other than OK (e.g. "ZERO_RESULTS") goes to onErrorGettingDirections.
 */
public class DirectionsTask extends AsyncTask<String, Void, ArrayList<RouteInfo>> {

    private DirectionsListener listener;
    private Context context;
    private LatLng origin, destination;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so the main
     * thread sees the value set in the background.
     */
    private String status;

    public DirectionsTask(DirectionsListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Must be called before execute: if either endpoint is null, building the URL throws and the
     * task reports UNKNOWN_ERROR.
     */
    public void setEndpoints(LatLng origin, LatLng destination) {
        this.origin = origin;
        this.destination = destination;
    }

    /**
     * params are ignored; the endpoints come from setEndpoints.
     */
    @Override
    protected ArrayList<RouteInfo> doInBackground(String... params) {
        try {
            // The coordinates go in as the doubles' default string form, e.g. origin=19.07,72.87.
            String urlPath = "https://maps.googleapis.com/maps/api/directions/json?origin="
                    + origin.latitude + "," + origin.longitude
                    + "&destination=" + destination.latitude + "," + destination.longitude
                    + "&key=" + context.getString(R.string.api_key);
            String signedUrl = new RequestSigner().signUrl(context, new URL(urlPath));
            JSONObject jsonObject = new JSONObject(HttpHelper.fetchUrl(signedUrl));
            status = jsonObject.getString("status");
            // Any status other than OK, compared without regard to case, returns null, so
            // onPostExecute reports that status.
            if (!status.equalsIgnoreCase("OK")) {
                return null;
            }
            ArrayList<RouteInfo> routes = new ArrayList<>();
            JSONArray routesArray = jsonObject.getJSONArray("routes");
            for (int i = 0; i < routesArray.length(); i++) {
                JSONObject route = routesArray.getJSONObject(i);
                // The request has no waypoints, so each route has a single leg and that leg covers
                // the whole route.
                JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
                RouteInfo routeInfo = new RouteInfo();
                routeInfo.setRouteDistance(leg.getJSONObject("distance").getString("text"));
                // The value is the distance in metres, kept as a string, e.g. "12345" alongside
                // text such as "12.3 km".
                routeInfo.setRouteDistanceValue(leg.getJSONObject("distance").getString("value"));
                routeInfo.setRouteTime(leg.getJSONObject("duration").getString("text"));
                // PolyUtil.decode turns the encoded overview polyline into a list of LatLng
                // points.
                routeInfo.setLatlng(PolyUtil.decode(route.getJSONObject("overview_polyline").getString("points")));
                routes.add(routeInfo);
            }
            return routes;
        } catch (Exception e) {
            Log.e("dkd", "dkd DirectionsTask " + e);
            status = "UNKNOWN_ERROR";
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<RouteInfo> routes) {
        super.onPostExecute(routes);
        // An OK status with an empty routes array gives an empty list, which still goes to
        // onGettingDirections.
        if (routes != null) {
            listener.onGettingDirections(routes);
        } else {
            listener.onErrorGettingDirections(status);
        }
    }
}
