/*
 * Sends an RPool location update to the server on a background thread and reports the outcome
 * through ApiCallback. The caller sets the payload with setLocationData before execute.
 * onPostExecute screens the raw reply, and parseResponse reads ErrorCode, Logout, ErrorMessage and
 * CurrentDate from the JSON. Besides calling back, parsing writes the shared static flag
 * AppConfig.logoutRequested.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.utils.AppConfig;
import com.vallelia.cabhiredriver.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * updates the RPool location on the server
 */
public class RPoolLocationTask extends AsyncTask<Void, Void, String> {
    private CabHireDriver driver;
    private ApiCallback callback;
    private int requestCode;
    private String locationData;

    public RPoolLocationTask(CabHireDriver driver, int requestCode, ApiCallback callback){
        this.driver = driver;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // locationData is whatever setLocationData stored; if that was never called, null is
        // passed.
        return driver.getServiceManager().getWebDataService().updateLocationRPool(locationData);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.e("dkd","RPoolCurrentLocationUpdateTask output="+result);
        String message;
        // Blank replies and any reply containing Exception take the generic-alert path. The
        // literal "Data not set" is returned to the caller as the message.
        if (result.trim().length()!=0 && !result.contains("Exception")) {
            message = "Data not set";
            if (result.equalsIgnoreCase(message))
                callback.onError(message, requestCode);
            else
                parseResponse(result);
        }
        else {
            message = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("RPoolCurrentLocationUpdateTask|" + result);
            callback.onError(message, requestCode);
        }
    }

    private void parseResponse(String output){
        Log.e("dkd", "dkd RPoolCurrentLocationUpdateTask output-" + output);
        try{
            JSONObject jsonObject = new JSONObject(output);
            String errorCode = jsonObject.getString("ErrorCode");
            // Logout is read before the error code is checked, so a reply without it fails parsing
            // even when ErrorCode is S.
            int isLogout=jsonObject.getInt("Logout");

            // The flag is overwritten on every parsed reply: 1 sets it, and any other integer,
            // such as 0 or 2, clears it.
            if(isLogout==1) {
                AppConfig.logoutRequested = true;
            }else{
                AppConfig.logoutRequested = false;
            }
            // Both S and Y, in any case, count as success and build the same ApiResponse; any
            // other code forwards ErrorMessage to onError.
            if(errorCode.equalsIgnoreCase("S")){
                ApiResponse response = new ApiResponse();
                response.setMessage(jsonObject.getString("ErrorMessage"));
                response.setTime(jsonObject.getString("CurrentDate"));
                callback.onSuccess(response, requestCode);
            }
            else if(errorCode.equalsIgnoreCase("Y")){
                ApiResponse response = new ApiResponse();
                response.setMessage(jsonObject.getString("ErrorMessage"));
                response.setTime(jsonObject.getString("CurrentDate"));
                callback.onSuccess(response, requestCode);
            }
            else{
                AppUtils.logAppException("RPoolCurrentLocationUpdateTask onErrorCompletingAsyncTask|"+output);
                String errMsg = jsonObject.getString("ErrorMessage");
                callback.onError(errMsg, requestCode);
            }
        }
        catch (JSONException je){
            je.printStackTrace();
            AppUtils.logAppException("RPoolCurrentLocationUpdateTask|parseResponse|"+je.toString());
            // Parse failures whose text mentions java.io.FileNotFoundException are reported as
            // "FileNotFound", which lets the caller tell them apart; all others become "Error
            // Occured".
            if(je.toString().contains("java.io.FileNotFoundException"))
                callback.onError("FileNotFound", requestCode);
            else
                callback.onError("Error Occured", requestCode);
        }
    }

    public void setLocationData(String locationData){
        this.locationData = locationData;
    }
}
