/*
 * Receives VerifyOtpRequest's answer: the server's response, or an error message.
 */
package com.vallelia.cabhiredriver.listeners;

import com.vallelia.cabhiredriver.trip.ApiResponse;

public interface OtpVerificationListener {

    void onOtpVerified(ApiResponse response);

    void onError(String message);
}
