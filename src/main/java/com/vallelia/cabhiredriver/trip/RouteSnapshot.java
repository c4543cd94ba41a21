/*
 * Records a Serializable snapshot of a route: poly points, snapped start and end locations, a
 * status and a timestamp. The setters store all of these exactly as given.
 */
package com.vallelia.cabhiredriver.trip;

import java.io.Serializable;

public class RouteSnapshot implements Serializable{

    /**
     * The location and status values are plain strings, and no parsing or checks happen here.
     */
    private String polyPoints;
    private String snappedDirectionStartLocation;
    private String snappedDirectionEndLocation;
    private String currentstatus;
    /**
     * This is a boxed Long, so getTimestamp returns null until set, and unboxing that null into a
     * long throws NullPointerException.
     */
    private Long timestamp;

    public String getCurrentstatus() {
        return currentstatus;
    }

    public String getPolyPoints() {
        return polyPoints;
    }

    public String getSnappedDirectionEndLocation() {
        return snappedDirectionEndLocation;
    }

    public String getSnappedDirectionStartLocation() {
        return snappedDirectionStartLocation;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setCurrentstatus(String currentstatus) {
        this.currentstatus = currentstatus;
    }

    public void setPolyPoints(String polyPoints) {
        this.polyPoints = polyPoints;
    }

    public void setSnappedDirectionEndLocation(String snappedDirectionEndLocation) {
        this.snappedDirectionEndLocation = snappedDirectionEndLocation;
    }

    public void setSnappedDirectionStartLocation(String snappedDirectionStartLocation) {
        this.snappedDirectionStartLocation = snappedDirectionStartLocation;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
