/*
 * Wraps one row's list of MatrixElement entries; this class and MatrixElement both implement
 * Serializable.
 */
package com.vallelia.cabhiredriver.trip;

import java.io.Serializable;
import java.util.List;

public class DistanceMatrixRow implements Serializable{

    private List<MatrixElement> elements;

    public List<MatrixElement> getElements() {
        return elements;
    }

    public void setElements(List<MatrixElement> elements) {
        this.elements = elements;
    }
}
