/*
 * Reports the end of a journey to the web data service and turns the answer into an ApiResponse
 * holding the server message and end time. onPostExecute screens out blank, "Exception" and "Data
 * not set" replies before any parsing. ApiUrls.baseUrl then picks either the vendor parser or
 * parseEndJourney. Only parseEndJourney also updates the shared AppConfig.logoutRequested flag.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppConfig;
import com.vallelia.cabhiredriver.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends a journey on the server. setJourneyParams must be called before execute(); otherwise
 * doInBackground sends null travel id, position, status and distance.
 */
public class EndJourneyTask extends AsyncTask<Void, Void, String> {

    private CabHireDriver app;
    private int requestCode;
    private ApiCallback listener;

    /**
     * These four fields are set only by setJourneyParams and are sent to updateEndJourneyStatus in
     * this order.
     */
    private String travelId;
    private String latLong;
    private String status;
    private String distance;

    public EndJourneyTask(CabHireDriver app, int requestCode, ApiCallback listener) {
        this.app = app;
        this.requestCode = requestCode;
        this.listener = listener;
    }

    /**
     * Vendor format: when ErrorCode is "S" it reports ErrorMessage and CurrentDate exactly as
     * sent. This path never writes AppConfig.logoutRequested, so the flag keeps whatever value an
     * earlier call left.
     */
    private void parseVendorEndJourney(String output) {
        try {
            JSONObject responseObject = new JSONObject(output);

            String responseCode = responseObject.getString("ErrorCode");

            if (responseCode.equalsIgnoreCase("S")) {
                ApiResponse apiResponse = new ApiResponse();
                apiResponse.setMessage(responseObject.getString("ErrorMessage"));
                Log.e("dkd", "dkd " + "EndJourneyTask" + " endtime-" + responseObject.getString("CurrentDate"));
                apiResponse.setTime(responseObject.getString("CurrentDate"));
                // The request code is stored in the response as well as passed as the second
                // argument, so it travels with the ApiResponse object.
                apiResponse.setRequestCode(requestCode);
                listener.onSuccess(apiResponse, requestCode);
            } else {
                //Error came from server
                AppUtils.logAppException("EndJourneyTask onErrorCompletingAsyncTask Output |" + output);
                String errorMessage = responseObject.getString("ErrorMessage");
                listener.onError(errorMessage, requestCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logAppException("EndJourneyTask|parseResponse|" + e.toString());
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    /**
     * Non-vendor format. Logout is read first and is required: a response without it fails as a
     * JSONException even when ErrorCode is "S". AppConfig.logoutRequested is set before success or
     * error is reported, and is true only for 1.
     */
    private void parseEndJourney(String output) {
        try {
            JSONObject responseObject = new JSONObject(output);
            int logout = responseObject.getInt("Logout");
            if (logout == 1) {
                AppConfig.logoutRequested = true;
            } else {
                AppConfig.logoutRequested = false;
            }

            String responseCode = responseObject.getString("ErrorCode");
            if (responseCode.equalsIgnoreCase("S")) {
                ApiResponse apiResponse = new ApiResponse();
                apiResponse.setMessage(responseObject.getString("ErrorMessage"));
                // Unlike the vendor path, the end time is normalised by replacing the "T"
                // separator with a space.
                apiResponse.setTime(responseObject.getString("CurrentDate").replace("T", " "));
                apiResponse.setRequestCode(requestCode);
                listener.onSuccess(apiResponse, requestCode);
            } else {
                //Error came from server
                AppUtils.logAppException("EndJourneyTask onErrorCompletingAsyncTask Output |" + output);
                String errorMessage = responseObject.getString("ErrorMessage");
                listener.onError(errorMessage, requestCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logAppException("EndJourneyTask|parseResponse|" + e.toString());
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return app.getServiceManager().getWebDataService().updateEndJourneyStatus(travelId, latLong, status, distance);
    }

    @Override
    protected void onPostExecute(String output) {
        super.onPostExecute(output);
        Log.e("dkd", "dkd output end journey-" + output);
        // Blank text, or text containing "Exception", becomes the generic resource error before
        // the format is chosen.
        if (output.trim().length() == 0 || output.contains("Exception")) {
            AppUtils.logAppException("EndJourneyTask|" + output);
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        } else if(output.equalsIgnoreCase("Data not set")){
            // A reply equal to "Data not set", ignoring case, is reported to the listener with
            // that literal text rather than the generic message.
            listener.onError("Data not set", requestCode);
        } else {
            // The base URL decides which format is parsed; each parser ends in one onSuccess or
            // one onError call.
            if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
                parseVendorEndJourney(output);
            } else {
                parseEndJourney(output);
            }
        }
    }

    /**
     * Only stores the values and logs the distance; the request itself is made later, by
     * doInBackground.
     */
    public void setJourneyParams(String travelId, String latLong, String status, String distance) {
        this.travelId = travelId;
        this.latLong = latLong;
        this.status = status;
        this.distance = distance;
        Log.e("dkd", "dkd " + "distanceTravelled" + "-" + distance);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
