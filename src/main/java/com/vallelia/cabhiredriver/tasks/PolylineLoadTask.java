/*
 * Builds the list of map points for a trip route off the main thread and returns it through
 * PolylineCallback. buildPolyline rekeys the stored snapshots by their own timestamps and sorts
 * them oldest first. It then decodes each encoded polyline, joins the points in that order and
 * appends the destination.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.vallelia.cabhiredriver.trip.RouteSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This task will be created to load the polyline from the timestamp data stored for trip route using AsyncTask
 */
public class PolylineLoadTask extends AsyncTask<Void, Void, ArrayList<LatLng>> {
    private HashMap<String, RouteSnapshot> routePoints;
    private PolylineCallback callback;
    private LatLng destination;

    public PolylineLoadTask(LatLng destination, HashMap<String, RouteSnapshot> routePoints, PolylineCallback callback){
        this.routePoints = routePoints;
        this.destination = destination;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<LatLng> doInBackground(Void... params) {
        return buildPolyline();
    }

    @Override
    protected void onPostExecute(ArrayList<LatLng> destinations) {
        super.onPostExecute(destinations);
        callback.onPolylineReady(destinations);
    }

    /**
     * Each key must parse as a long, or Long.valueOf throws NumberFormatException. The TreeMap
     * keeps keys in ascending numeric order, so 900 sorts before 1500 even though "1500" comes
     * first as a string.
     */
    private TreeMap<Long, RouteSnapshot> sortByTimestamp(HashMap<String, RouteSnapshot> map){
        TreeMap<Long, RouteSnapshot> result = new TreeMap<>();

        Iterator it=map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            RouteSnapshot item = map.get(key);
            result.put(Long.valueOf(key), item);
        }
        return result;
    }

    private ArrayList<LatLng> buildPolyline(){
        ArrayList<LatLng> points = new ArrayList<>();
        if(routePoints!=null){
            HashMap<String, RouteSnapshot> map = new HashMap<>();

            // The original map keys are ignored and snapshots are indexed by getTimestamp instead.
            // Two snapshots with the same timestamp therefore collapse to one, and the one met
            // later in iteration wins.
            for( String key : routePoints.keySet() ){
                RouteSnapshot val = routePoints.get( key );
                map.put(String.valueOf(val.getTimestamp()), val);
            }
            TreeMap<Long, RouteSnapshot> sortedMap = sortByTimestamp(map);

            Iterator it = sortedMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                RouteSnapshot val = sortedMap.get(pairs.getKey());
                // Snapshots without encoded points are skipped and add nothing.
                if(val.getPolyPoints()!=null)
                    points.addAll(PolyUtil.decode(val.getPolyPoints()));
            }
        }
        // The destination is appended in every case, so a null routePoints still yields a
        // one-element list.
        points.add(destination);
        return points;
    }

    public interface PolylineCallback{
        void onPolylineReady(ArrayList<LatLng> coordinates);
    }
}
