/*
 * Holds four strings (a date, an execution context, an otp and a success message) with plain
 * accessors. All are null until set, and unlike most classes here it does not implement
 * Serializable.
 */
package com.vallelia.cabhiredriver.trip;

public class SessionDetails {

    private String currentDate;
    private String executionContext;
    private String otp;
    private String successMsg;

    public String getCurrentDate() {
        return currentDate;
    }

    public String getExecutionContext() {
        return executionContext;
    }

    public String getOtp() {
        return otp;
    }

    public String getSuccessMsg() {
        return successMsg;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public void setExecutionContext(String executionContext) {
        this.executionContext = executionContext;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setSuccessMsg(String successMsg) {
        this.successMsg = successMsg;
    }
}
