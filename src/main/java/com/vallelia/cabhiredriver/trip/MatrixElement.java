/*
 * Pairs two Distance values for one matrix cell: distance and duration share the Distance type, so
 * both are read the same way, and either stays null until set.
 */
package com.vallelia.cabhiredriver.trip;

import java.io.Serializable;

public class MatrixElement implements Serializable{

    private Distance distance;
    private Distance duration;


    public Distance getDistance() {
        return distance;
    }

    public Distance getDuration() {
        return duration;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    public void setDuration(Distance duration) {
        this.duration = duration;
    }


}
