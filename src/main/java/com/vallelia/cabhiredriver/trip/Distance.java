package com.vallelia.cabhiredriver.trip;

import java.io.Serializable;

/**
 * A distance or duration of the distance matrix: its text and its value (metres or seconds).
 */
public class Distance implements Serializable {

    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
