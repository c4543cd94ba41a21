/*
 * Serializable holder for a server reply's message and time, plus an int request code.
 */
package com.vallelia.cabhiredriver.trip;

import java.io.Serializable;

public class ApiResponse implements Serializable {

    private String message;
    private String time;
    /**
     * Stays 0 when never set.
     */
    private int requestCode;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
