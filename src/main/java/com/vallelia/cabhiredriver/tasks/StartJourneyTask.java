/*
 * Posts the journey-start status for a trip on a background thread and reports back through
 * ApiCallback. Callers construct the task, call setJourneyParams, then execute. doInBackground
 * sends the three stored strings, and onPostExecute screens the reply. parseResponse then turns a
 * successful JSON reply into an ApiResponse carrying the server message and time.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * post the start journey status to update it on cabhire server
 */
public class StartJourneyTask extends AsyncTask<Void, Void, String> {
    private CabHireDriver driver;
    private ApiCallback callback;
    private int requestCode;
    private String travelId, latLong, status;

    public StartJourneyTask(CabHireDriver driver, int requestCode, ApiCallback callback){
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
        // These fields are still null if setJourneyParams was not called before execute, and they
        // are passed on as null.
        return driver.getServiceManager().getWebDataService()
                .updateStartJourneyStatus(travelId, latLong, status);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.e("dkd","dkd StartJourneyTask output="+result);
        String message;
        // An empty reply, or one containing Exception, gets the generic alert; the exact text
        // "Data not set", in any case, is returned as the error message.
        if (result.trim().length()!=0 && !result.contains("Exception")) {
            message = "Data not set";
            if (result.equalsIgnoreCase(message))
                callback.onError(message, requestCode);
            else
                parseResponse(result);
        }
        else {
            message = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("StartJourneyTask|" + result);
            callback.onError(message, requestCode);
        }
    }

    private void parseResponse(String output){
        try{
            JSONObject jsonObject = new JSONObject(output);
            // Success requires ErrorCode S, in any case. ErrorMessage and CurrentDate must then
            // both exist, or the catch block reports a generic error instead.
            if(jsonObject.getString("ErrorCode").equalsIgnoreCase("S")){
                ApiResponse response = new ApiResponse();
                response.setMessage(jsonObject.getString("ErrorMessage"));
                Log.e("dkd","dkd StartJourneyTask starttime-"+jsonObject.getString("CurrentDate"));
                // CurrentDate is kept exactly as sent, with no reformatting.
                response.setTime(jsonObject.getString("CurrentDate"));
                callback.onSuccess(response, requestCode);
            }
            else{
                AppUtils.logAppException("StartJourneyTask onErrorCompletingAsyncTask|"+output);
                String errMsg = jsonObject.getString("ErrorMessage");
                callback.onError(errMsg, requestCode);
            }
        }
        catch (JSONException je){
            // Any JSON fault is logged through AppUtils and turned into the localized alert text.
            je.printStackTrace();
            String errMsg = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("StartJourneyTask|parseResponse|"+je.toString());
            callback.onError(errMsg, requestCode);
        }
    }

    /**
     * Overwrites all three request values. Call it before execute, since doInBackground reads them
     * on the worker thread.
     */
    public void setJourneyParams(String travelId, String latLong, String status){
        this.travelId = travelId;
        this.latLong = latLong;
        this.status = status;
    }
}
