package com.vallelia.cabhiredriver.requests;

import android.app.Activity;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.listeners.OtpVerificationListener;
import com.vallelia.cabhiredriver.tasks.VerifyOtpTask;
import com.vallelia.cabhiredriver.trip.ApiResponse;

import java.util.List;

/**
 * Checks the passenger's start-trip or end-trip OTP with VerifyOtpTask and reports the answer to
 * an OtpVerificationListener: onOtpVerified with the server's answer, or onError with its message.
 */
public class VerifyOtpRequest implements ApiCallback {
    private static final int REQUEST_VERIFY_OTP = 107;
    private OtpVerificationListener listener;
    private String otpType;

    public VerifyOtpRequest(Activity activity, OtpVerificationListener listener, String otpType) {
        this.listener = listener;
        this.otpType = otpType;
    }

    /**
     * The values go in the order RequestJson.startTripJson reads them: travelId, startOtp, status,
     * tripStartLatLong.
     */
    public void verifyStartOtp(CabHireDriver app, String travelId, String otp, String journeyStatus, String driverLatLng) {
        VerifyOtpTask task = new VerifyOtpTask(app, otpType, REQUEST_VERIFY_OTP, this);
        task.setStartTripParams(travelId, otp, journeyStatus, driverLatLng);
        task.execute();
    }

    /**
     * The values go in the order RequestJson.endTripJson reads them: travelId, endOtp, status,
     * tripEndLatLong, totalKm.
     */
    public void verifyEndOtp(CabHireDriver app, String travelId, String otp, String journeyStatus, String driverLatLng, String totalKms) {
        VerifyOtpTask task = new VerifyOtpTask(app, otpType, REQUEST_VERIFY_OTP, this);
        task.setEndTripParams(travelId, otp, journeyStatus, driverLatLng, totalKms);
        task.execute();
    }

    @Override
    public void onSuccess(Object result, int requestCode) {
        listener.onOtpVerified((ApiResponse) result);
    }

    @Override
    public void onError(String message, int requestCode) {
        listener.onError(message);
    }

    @Override
    public void onTokenFetched(String token, int requestCode) {
    }

    @Override
    public void onTripsFetched(List<?> trips, int requestCode) {
    }
}
