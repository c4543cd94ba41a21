/*
 * Checks the driver's mobile number and OTP, then runs the OTP, token and login requests. Each
 * task answers back to this object with a request code, and the matching LoginView method gets the
 * result. Successes with any other code go to the wrapped callback, while failures with any other
 * code go to view.onRequestError. Token and trips answers are passed to the callback unchanged.
 */
package com.vallelia.cabhiredriver.api;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.interfaces.LoginView;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.tasks.DriverRegistrationTask;
import com.vallelia.cabhiredriver.tasks.FetchTokenTask;
import com.vallelia.cabhiredriver.tasks.VerifyOtpTask;
import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.trip.SessionDetails;
import com.vallelia.cabhiredriver.trip.TokenResponse;
import com.vallelia.cabhiredriver.utils.AppUtils;

import java.util.List;

/**
 * Validates the login input and runs the login requests, handing each answer to the LoginView by
 * request code. Answers it has no LoginView method for go to the callback.
 */
public class LoginApi implements ApiCallback {

    /**
     * These codes are matched only against tasks started by this object, so values used elsewhere
     * can't clash.
     */
    private static final int otpRequestCode = 201, tokenRequestCode = 202, loginRequestCode = 203;

    private LoginView view;
    private ApiCallback callback;
    /**
     * Only stored and returned here; the caller sets and reads it.
     */
    private boolean otpSent;

    public LoginApi(LoginView view, ApiCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    // A mobile number is 10 digits (shown elsewhere after "+91 ")
    public void validateMobileNumber(String mobileNumber) {
        if (AppUtils.isEmpty(mobileNumber)) {
            view.onValidationError(CabHireDriver.appContext.getString(R.string.empty_mobile_number));
        } else if (!mobileNumber.matches("\\d{10}")) {
            view.onValidationError(CabHireDriver.appContext.getString(R.string.invalid_mobile_number));
        } else {
            view.onMobileNumberValid();
        }
    }

    // The OTP is 4 digits; the number was checked at the first step
    public void validateLogin(String mobileNumber, String otp) {
        if (AppUtils.isEmpty(otp)) {
            view.onValidationError(CabHireDriver.appContext.getString(R.string.empty_otp));
        } else if (!otp.matches("\\d{4}")) {
            view.onValidationError(CabHireDriver.appContext.getString(R.string.invalid_otp));
        } else {
            view.onOtpValid();
        }
    }

    public void setOtpSent(boolean otpSent) {
        this.otpSent = otpSent;
    }

    public boolean isOtpSent() {
        return otpSent;
    }

    public void sendOtpRequest(CabHireDriver app, String mobileNumber) {
        // The answer reaches onSuccess or onError with otpRequestCode.
        new DriverRegistrationTask(app, mobileNumber, otpRequestCode, this).execute();
    }

    public void requestToken(CabHireDriver app, String tokenPath) {
        new FetchTokenTask(app, tokenPath, tokenRequestCode, this).execute();
    }

    public void verifyOtp(CabHireDriver app, String mobileNumber, String otp) {
        // "driverRegistrationOTP" is passed to the task as the OTP kind; the answer arrives under
        // loginRequestCode.
        VerifyOtpTask task = new VerifyOtpTask(app, "driverRegistrationOTP", loginRequestCode, this);
        task.setDriverRegistrationParams(mobileNumber, otp);
        task.execute();
    }

    @Override
    public void onSuccess(Object result, int requestCode) {
        switch (requestCode) {
            case otpRequestCode:
                view.onOtpRequestSuccess((SessionDetails) result);
                break;
            case tokenRequestCode:
                view.onTokenResponse((TokenResponse) result);
                break;
            case loginRequestCode:
                view.onLoginSuccess((ApiResponse) result);
                break;
            default:
                // Unknown successes go to the callback, but unknown errors go to the view.
                callback.onSuccess(result, requestCode);
        }
    }

    @Override
    public void onError(String message, int requestCode) {
        switch (requestCode) {
            case otpRequestCode:
                view.onOtpRequestFailed(message);
                break;
            case tokenRequestCode:
                view.onTokenRequestFailed(message);
                break;
            case loginRequestCode:
                view.onLoginFailed(message);
                break;
            default:
                view.onRequestError(message);
        }
    }

    @Override
    public void onTokenFetched(String token, int requestCode) {
        // Token and trips answers always go to the callback, whatever the request code.
        callback.onTokenFetched(token, requestCode);
    }

    @Override
    public void onTripsFetched(List<?> trips, int requestCode) {
        callback.onTripsFetched(trips, requestCode);
    }
}
