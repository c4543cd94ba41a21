package com.vallelia.cabhiredriver.interfaces;

import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.trip.SessionDetails;
import com.vallelia.cabhiredriver.trip.TokenResponse;

/**
 * The login screen as LoginApi sees it: validation results and the answers of the login requests.
 */
public interface LoginView {

    void onMobileNumberValid();

    void onValidationError(String errorMsg);

    void onOtpValid();

    void onLoginSuccess(ApiResponse apiResponse);

    void onOtpRequestFailed(String message);

    void onLoginFailed(String message);

    void onRequestError(String message);

    void onOtpRequestSuccess(SessionDetails data);

    void onTokenResponse(TokenResponse tokenResponse);

    void onTokenRequestFailed(String errorMsg);
}
