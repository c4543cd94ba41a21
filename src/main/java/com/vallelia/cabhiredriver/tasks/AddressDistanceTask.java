package com.vallelia.cabhiredriver.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.service.WebDataService;
import com.vallelia.cabhiredriver.trip.DistanceMatrixResponse;
import com.vallelia.cabhiredriver.trip.TripDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Road distance between two addresses: both are geocoded, then the distance matrix is asked.
 * execute(pickUpAddress, releaseAddress). The listener's onSuccess gets a HashMap whose "DISTANCE"
 * entry is the DistanceMatrixResponse; the entry is left out when there is no distance. "PICKUP"
 * and "RELEASE" are the two geocoded Locations, left out when an address is not found.
 */
public class AddressDistanceTask extends AsyncTask<String, Void, HashMap<String, Object>> {

    protected Context context;
    protected CabHireDriver app;
    private ApiCallback listener;
    private int requestCode;

    public AddressDistanceTask(Context activity, CabHireDriver app, ApiCallback listener, int requestCode) {
        this.context = activity;
        this.app = app;
        this.listener = listener;
        this.requestCode = requestCode;
    }

    protected WebDataService webDataService() {
        return app.getServiceManager().getWebDataService();
    }

    /**
     * Asks the distance matrix between two points; an error answer (no rows) gives no entry.
     */
    protected HashMap<String, Object> distanceBetween(String originLat, String originLng, String destLat, String destLng) {
        HashMap<String, Object> result = new HashMap<>();
        DistanceMatrixResponse response = webDataService().getETA(context, originLat, originLng, destLat, destLng, context.getString(R.string.api_key));
        if (response != null && response.getRows() != null) {
            result.put("DISTANCE", response);
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> doInBackground(String... addresses) {
        String apiKey = context.getString(R.string.api_key);
        Location pickUp = webDataService().getLatLongFromAddress(context, addresses[0], apiKey);
        Location release = webDataService().getLatLongFromAddress(context, addresses[1], apiKey);
        if (pickUp == null || release == null) {
            return new HashMap<>();
        }
        HashMap<String, Object> result = distanceBetween(String.valueOf(pickUp.getLatitude()), String.valueOf(pickUp.getLongitude()),
                String.valueOf(release.getLatitude()), String.valueOf(release.getLongitude()));
        result.put("PICKUP", pickUp);
        result.put("RELEASE", release);
        return result;
    }

    /**
     * The geocoded points of an answer become the trip's start and end point; an answer without
     * them leaves the trip as it is.
     */
    public static void putPoints(Map<String, Object> result, TripDetails trip) {
        Location pickUp = (Location) result.get("PICKUP");
        Location release = (Location) result.get("RELEASE");
        if (pickUp != null && release != null) {
            trip.setStartPointLat(String.valueOf(pickUp.getLatitude()));
            trip.setStartPointLng(String.valueOf(pickUp.getLongitude()));
            trip.setEndPointLat(String.valueOf(release.getLatitude()));
            trip.setEndPointLng(String.valueOf(release.getLongitude()));
        }
    }

    @Override
    protected void onPostExecute(HashMap<String, Object> result) {
        super.onPostExecute(result);
        listener.onSuccess(result, requestCode);
    }
}
