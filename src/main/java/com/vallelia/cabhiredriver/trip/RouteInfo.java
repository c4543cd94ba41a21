/*
 * Gathers a route's distance text, its time text, a separate distance value string and its point
 * list as Google Maps LatLng objects. Every field is null until its setter runs.
 */
package com.vallelia.cabhiredriver.trip;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class RouteInfo {

   /**
    * routeDistanceValue is a second string beside routeDistance; both are stored as given, with no
    * parsing.
    */
   private String routeDistance,routeTime,routeDistanceValue;
   private List<LatLng> latlng;

    public List<LatLng> getLatlng() {
        return latlng;
    }

    public String getRouteDistance() {
        return routeDistance;
    }

    public String getRouteDistanceValue() {
        return routeDistanceValue;
    }

    public String getRouteTime() {
        return routeTime;
    }

    public void setLatlng(List<LatLng> latlng) {
        this.latlng = latlng;
    }

    public void setRouteDistance(String routeDistance) {
        this.routeDistance = routeDistance;
    }

    public void setRouteDistanceValue(String routeDistanceValue) {
        this.routeDistanceValue = routeDistanceValue;
    }

    public void setRouteTime(String routeTime) {
        this.routeTime = routeTime;
    }

}
