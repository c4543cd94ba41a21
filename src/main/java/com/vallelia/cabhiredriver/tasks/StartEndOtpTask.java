/*
 * Fetches the start and end OTP state for a trip on a background thread and returns a
 * DriverOtpStatus through ApiCallback. Only the mobile number and travel id go to the server;
 * driverStatus is copied unchanged into the result. parseResponse reads the OTP values only when
 * ApiUrls.baseUrl equals the fixed vendor base address.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.trip.DriverOtpStatus;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * get the start and stop OTP; they are read from the response only on the vendor server
 */
public class StartEndOtpTask extends AsyncTask<Void, Void, String> {
    private CabHireDriver driver;
    private ApiCallback callback;
    private int requestCode;
    private String mobileNumber, travelId, driverStatus;

    public StartEndOtpTask(CabHireDriver driver, String mobileNumber, String travelId, String driverStatus, int requestCode, ApiCallback callback){
        this.driver = driver;
        this.mobileNumber = mobileNumber;
        this.travelId = travelId;
        this.driverStatus = driverStatus;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        return driver.getServiceManager().getWebDataService()
                .getStartEndTripOTP(mobileNumber, travelId);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.e("dkd","dkd StartEndOTPTask-response received");
        // Blank or Exception-bearing replies get the generic alert. Unlike the sibling tasks,
        // there is no "Data not set" check here: such text reaches the parser, fails as JSON and
        // is reported with the generic alert too.
        if (result.trim().length()!=0 && !result.contains("Exception"))
            parseResponse(result);
        else {
            String errMsg = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("StartEndOTPTask onErrorCompletingAsyncTask Output |"+result);
            callback.onError(errMsg, requestCode);
        }
    }

    private void parseResponse(String output){
        try{
            JSONObject jsonObject = new JSONObject(output);
            String errorCode = jsonObject.getString("ErrorCode");

            if(errorCode.equalsIgnoreCase("S")){
                DriverOtpStatus otpStatus = new DriverOtpStatus();
                otpStatus.setDriverStatus(driverStatus);
                // ErrorMessage is stored as the OTP verify status and is not shown as an error.
                otpStatus.setOtpVerifyStatus(jsonObject.getString("ErrorMessage"));
                // The comparison ignores case. For the vendor base, the reply must contain
                // startOtp and endOtp, or the JSONException path runs.
                if(ApiUrls.baseUrl.equalsIgnoreCase("https://booking.example/CarHire-Vendor/api/")) {
                    otpStatus.setStartOTP(jsonObject.getString("startOtp"));
                    otpStatus.setEndOTP(jsonObject.getString("endOtp"));
                }
                else {
                    // Any other base sets both OTPs to the string "0" without reading the reply.
                    otpStatus.setStartOTP("0");
                    otpStatus.setEndOTP("0");
                }
                callback.onSuccess(otpStatus, requestCode);
            }
            else{
                AppUtils.logAppException("StartEndOTPTask onErrorCompletingAsyncTask Output |"+output);
                String errMsg = jsonObject.getString("ErrorMessage");
                callback.onError(errMsg, requestCode);
            }
        }
        catch (JSONException je){
            // Malformed JSON, or a missing ErrorCode or ErrorMessage, lands here and sends the
            // generic alert with the request code.
            je.printStackTrace();
            String errMsg = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("StartEndOTPTask|parseResponse|"+je.toString());
            callback.onError(errMsg, requestCode);
        }
    }
}
