/*
 * Holds the driver status, the verify status, and the start and end OTP strings, with plain
 * accessors. It does not implement Serializable, and every value is null until its setter runs.
 */
package com.vallelia.cabhiredriver.trip;

public class DriverOtpStatus {

    /**
     * Fields carry an m prefix that the accessor names drop.
     */
    private String mDriverStatus;
    private String mOtpVerifyStatus;
    private String mStartOTP;
    private String mEndOTP;

    public String getDriverStatus() {
        return mDriverStatus;
    }

    public String getEndOTP() {
        return mEndOTP;
    }

    public String getOtpVerifyStatus() {
        return mOtpVerifyStatus;
    }

    public String getStartOTP() {
        return mStartOTP;
    }

    public void setDriverStatus(String mDriverStatus) {
        this.mDriverStatus = mDriverStatus;
    }

    public void setEndOTP(String mEndOTP) {
        this.mEndOTP = mEndOTP;
    }

    public void setOtpVerifyStatus(String mOtpVerifyStatus) {
        this.mOtpVerifyStatus = mOtpVerifyStatus;
    }

    public void setStartOTP(String mStartOTP) {
        this.mStartOTP = mStartOTP;
    }
}
