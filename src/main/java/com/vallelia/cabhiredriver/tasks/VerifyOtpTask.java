/*
 * Verifies one of three OTP kinds (trip start, trip end or driver registration) on a background
 * thread and reports an ApiResponse through ApiCallback. The otpType fixed at construction picks
 * the web-service call in verifyOtp. One of the three setters must run before execute to store the
 * request values and set ready. The reply goes to parseLegacyResponse when ApiUrls.baseUrl equals
 * the fixed vendor base address and to parseResponse otherwise; the two differ only in how
 * CurrentDate is formatted.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * verify the trip start, trip end or driver registration OTP at the cabhire server
 */
public class VerifyOtpTask extends AsyncTask<Void, Void, String> {
    private CabHireDriver driver;
    private ApiCallback callback;
    private int requestCode;
    private String otpType;
    /**
     * Starts false and becomes true in any setter; nothing checks that the setter used matches
     * otpType.
     */
    private boolean ready;

    private String mobileNumber, otp, status, latLong, travelId, totalKms;

    public VerifyOtpTask(CabHireDriver driver, String otpType, int requestCode, ApiCallback callback){
        this.ready = false;
        this.driver = driver;
        this.otpType = otpType;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Without a setter call, no request is made. The "Data not set" text then flows into
        // onPostExecute, which reports it as the error message.
        if(ready)
            return verifyOtp(otpType);
        else
            return "Data not set";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.e("dkd","output verifyEndTripOTP="+result);
        String message;
        // Replies that are blank or contain Exception get the generic alert before the
        // base-address check is reached.
        if (result.trim().length()!=0 && !result.contains("Exception")) {
            message = "Data not set";
            if (result.equalsIgnoreCase(message))
                callback.onError(message, requestCode);
            else
                if(ApiUrls.baseUrl.equalsIgnoreCase("https://booking.example/CarHire-Vendor/api/"))
                    parseLegacyResponse(result);
                else
                    parseResponse(result);
        }
        else {
            message = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("VerifyOTPTask onErrorCompletingAsyncTask Output |"+result);
            callback.onError(message, requestCode);
        }
    }

    private void parseResponse(String output){
        try{
            JSONObject jsonObject = new JSONObject(output);
            if(jsonObject.getString("ErrorCode").equalsIgnoreCase("S")){
                ApiResponse response = new ApiResponse();
                response.setMessage(jsonObject.getString("ErrorMessage"));
                Log.e("dkd","dkd VerifyOTPTask time-"+jsonObject.getString("CurrentDate"));
                // Every T in CurrentDate becomes a space, turning an ISO-style date-time separator
                // into a blank; the legacy parser keeps the value unchanged.
                response.setTime(jsonObject.getString("CurrentDate").replace("T", " "));
                callback.onSuccess(response, requestCode);
            }
            else{
                AppUtils.logAppException("VerifyOTPTask|onErrorCompletingAsyncTask output|"+output);
                String errMsg = jsonObject.getString("ErrorMessage");
                callback.onError(errMsg, requestCode);
            }
        }
        catch (JSONException je){
            // Malformed JSON, or a missing ErrorCode, ErrorMessage or CurrentDate, reports the
            // localized generic alert.
            je.printStackTrace();
            AppUtils.logAppException("VerifyOTPTask|parseResponse|"+je.toString());
            String errMsg = driver.getString(R.string.alert_some_went_wrong);
            callback.onError(errMsg, requestCode);
        }
    }

    private void parseLegacyResponse(String output){
        try{
            JSONObject jsonObject = new JSONObject(output);
            if(jsonObject.getString("ErrorCode").equalsIgnoreCase("S")){
                ApiResponse response = new ApiResponse();
                response.setMessage(jsonObject.getString("ErrorMessage"));
                response.setTime(jsonObject.getString("CurrentDate"));
                callback.onSuccess(response, requestCode);
            }
            else{
                AppUtils.logAppException("VerifyOTPTask|onErrorCompletingAsyncTask output|"+output);
                String errMsg = jsonObject.getString("ErrorMessage");
                callback.onError(errMsg, requestCode);
            }
        }
        catch (JSONException je){
            je.printStackTrace();
            AppUtils.logAppException("VerifyOTPTask|parseResponse|"+je.toString());
            String errMsg = driver.getString(R.string.alert_some_went_wrong);
            callback.onError(errMsg, requestCode);
        }
    }

    /**
     * Stores the five end-trip values; verifyOtp sends them only when otpType is endTripOTP.
     */
    public void setEndTripParams(String travelId, String otp
            , String status, String latLong, String totalKms){
        this.ready = true;
        this.travelId = travelId;
        this.otp = otp;
        this.status = status;
        this.latLong = latLong;
        this.totalKms = totalKms;
    }

    /**
     * totalKms is left untouched, so it keeps any earlier value or null.
     */
    public void setStartTripParams(String travelId, String otp, String status,
                                   String latLong){
        this.ready = true;
        this.travelId = travelId;
        this.otp = otp;
        this.status = status;
        this.latLong = latLong;
    }

    /**
     * Only mobileNumber and otp are set, and the trip fields stay as they were.
     */
    public void setDriverRegistrationParams(String mobileNumber, String otp){
        this.ready = true;
        this.mobileNumber = mobileNumber;
        this.otp = otp;
    }

    private String verifyOtp(String otpType){
        Log.e("dkd", "dkd mOTPType-"+otpType);
        // Matching is exact and case-sensitive; for example, "EndTripOTP" falls to the default.
        switch (otpType){
            case "startTripOTP":
                return driver.getServiceManager().getWebDataService()
                        .verifyStartTripOTP(travelId, otp, status, latLong);

            case "endTripOTP":
                return driver.getServiceManager().getWebDataService()
                        .verifyEndTripOTP(travelId, otp, status, latLong, totalKms);

            case "driverRegistrationOTP":
                return driver.getServiceManager().getWebDataService()
                        .verifyDriverRegistrationOTP(mobileNumber, otp);

            default:
                // This text is not blank, lacks Exception and is not "Data not set". It therefore
                // reaches the JSON parser, fails there, and the caller gets the generic alert.
                return "Wrong Input Type";

        }
    }
}
