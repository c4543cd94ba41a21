/*
 * Stores origin and destination coordinates as strings, with plain getters and setters.
 */
package com.vallelia.cabhiredriver.trip;

public class RouteEndpoints {


    /**
     * All four start as empty strings rather than null, so the getters return "" until a setter
     * runs, though a setter may still store null. The fields are public, so callers can also
     * bypass the accessors.
     */
    public String originLat="",originLan="",destinationLat="",destinationLan="";

    public String getDestinationLan() {
        return destinationLan;
    }

    public String getDestinationLat() {
        return destinationLat;
    }

    public String getOriginLan() {
        return originLan;
    }

    public String getOriginLat() {
        return originLat;
    }

    public void setDestinationLan(String destinationLan) {
        this.destinationLan = destinationLan;
    }

    public void setDestinationLat(String destinationLat) {
        this.destinationLat = destinationLat;
    }

    public void setOriginLan(String originLan) {
        this.originLan = originLan;
    }

    public void setOriginLat(String originLat) {
        this.originLat = originLat;
    }
}
