/*
 * Reuses AddressDistanceTask's distance-matrix call but skips geocoding, so its result never holds
 * PICKUP or RELEASE entries.
 */
package com.vallelia.cabhiredriver.tasks;

import android.content.Context;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.listeners.ApiCallback;

import java.util.HashMap;

/**
 * Road distance between two points given as "lat,lng": execute("19.07,72.87", "19.11,72.86").
 * The result reaches onSuccess as in AddressDistanceTask.
 */
public class CoordinatesDistanceTask extends AddressDistanceTask {

    public CoordinatesDistanceTask(Context activity, CabHireDriver app, ApiCallback listener, int requestCode) {
        super(activity, app, listener, requestCode);
    }

    @Override
    protected HashMap<String, Object> doInBackground(String... points) {
        // Each point must contain a comma: "19.07,72.87" splits into "19.07" and "72.87", which
        // are passed on as strings without being parsed.
        String[] origin = points[0].split(",");
        String[] destination = points[1].split(",");
        return distanceBetween(origin[0], origin[1], destination[0], destination[1]);
    }
}
