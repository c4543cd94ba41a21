/*
 * Carries a list of DistanceMatrixRow entries plus an error string; the class implements
 * Serializable, and so does the row type it lists. The error field is public, so it can also be
 * read without getError.
 */
package com.vallelia.cabhiredriver.trip;

import java.io.Serializable;
import java.util.List;

public class DistanceMatrixResponse implements Serializable{
    private List<DistanceMatrixRow> rows;
    public String error;



    public String getError() {
        return error;
    }

    public List<DistanceMatrixRow> getRows() {
        return rows;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setRows(List<DistanceMatrixRow> rows) {
        this.rows = rows;
    }
}
