/*
 * Sends the driver's registration data to the web data service on a background thread and turns
 * the JSON answer into a SessionDetails handed to the ApiCallback on the main thread.
 * doInBackground returns the raw string, and onPostExecute screens out null, blank or
 * "Exception"-bearing output. It then picks one of two parsers by comparing ApiUrls.baseUrl with
 * the vendor base URL. Both parsers report success only when ErrorCode is "S" in any case, and
 * pass on the server's ErrorMessage otherwise. A malformed answer yields the generic "something
 * went wrong" resource string, and each reply carries the requestCode given at construction.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.trip.SessionDetails;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.TripConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRegistrationTask extends AsyncTask<Void, Void, String> {

    private CabHireDriver app;
    /**
     * Opaque payload passed unchanged to getRegistrationDetails; this class never reads or parses
     * it.
     */
    private String registrationData;
    /**
     * Echoed back on each onSuccess or onError call, so one ApiCallback can tell several
     * outstanding requests apart.
     */
    private int requestCode;
    private ApiCallback listener;

    public DriverRegistrationTask(CabHireDriver app,
                                  String registrationData, int requestCode,
                                  ApiCallback listener) {
        this.app = app;
        this.registrationData = registrationData;
        this.requestCode = requestCode;
        this.listener = listener;
    }

    /**
     * Reads ErrorCode first. If ErrorCode is missing, or on success any of ErrorMessage,
     * CurrentDate, otpValue or ExecutionContext is missing, getString throws JSONException, so the
     * listener gets the generic error rather than a partly filled SessionDetails.
     */
    private void parseOtpResponse(String output) {
        try {
            JSONObject responseObject = new JSONObject(output);

            String responseCode = responseObject.getString("ErrorCode");

            if (responseCode.equalsIgnoreCase("S")) {
                SessionDetails sessionDetails = new SessionDetails();
                sessionDetails.setSuccessMsg(responseObject.getString("ErrorMessage"));
                sessionDetails.setCurrentDate(responseObject.getString("CurrentDate"));
                sessionDetails.setOtp(responseObject.getString("otpValue"));
                sessionDetails.setExecutionContext(responseObject.getString("ExecutionContext"));
                listener.onSuccess(sessionDetails, requestCode);
            } else {
                //Error came from server
                AppUtils.logAppException("DriverRegistrationTask|onErrorCompletingAsyncTask|" + output);
                // On a non-"S" code the server's ErrorMessage goes to onError as is; if that key
                // is absent, the catch below sends the generic message instead.
                String errorMessage = responseObject.getString("ErrorMessage");
                listener.onError(errorMessage, requestCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logAppException("DriverRegistrationTask|parseResponse|" + e.toString());
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    /**
     * Parses the same fields as parseOtpResponse and also stores a header value from the answer in
     * the shared static TripConstants.tokenPath before reporting success.
     */
    private void parseDataResponse(String output) {
        try {
            JSONObject responseObject = new JSONObject(output);

            String responseCode = responseObject.getString("ErrorCode");

            if (responseCode.equalsIgnoreCase("S")) {
                SessionDetails sessionDetails = new SessionDetails();
                sessionDetails.setSuccessMsg(responseObject.getString("ErrorMessage"));
                sessionDetails.setCurrentDate(responseObject.getString("CurrentDate"));
                sessionDetails.setOtp(responseObject.getString("otpValue"));
                sessionDetails.setExecutionContext(responseObject.getString("ExecutionContext"));
                // Walks Data.DefaultRequestHeaders[0].Value[0]; e.g.
                // {"Data":{"DefaultRequestHeaders":[{"Value":["abc"]}]}} stores "abc". Any missing
                // level or empty array throws JSONException, so onSuccess is skipped and tokenPath
                // keeps its previous value.
                TripConstants.tokenPath = responseObject.getJSONObject("Data").getJSONArray("DefaultRequestHeaders").getJSONObject(0).getJSONArray("Value").getString(0);
                listener.onSuccess(sessionDetails, requestCode);
            } else {
                //Error came from server
                AppUtils.logAppException("DriverRegistrationTask|onErrorCompletingAsyncTask|" + output);
                String errorMessage = responseObject.getString("ErrorMessage");
                listener.onError(errorMessage, requestCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logAppException("DriverRegistrationTask|parseResponse|" + e.toString());
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs off the main thread; the string it returns is handled by onPostExecute, which
        // checks it for null.
        return app.getServiceManager().getWebDataService().getRegistrationDetails(registrationData);
    }

    @Override
    protected void onPostExecute(String output) {
        super.onPostExecute(output);

        if (output != null) {
            // Blank text, or any text containing "Exception", is treated as a failed call before
            // JSON parsing is attempted.
            if (output.trim().length() == 0 || output.contains("Exception")) {
                AppUtils.logAppException("DriverRegistrationTask|" + output);
                listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
            } else {
                // The base URL selects the response format: the vendor base URL gets the OTP-only
                // parser, and any other URL gets the parser that also extracts tokenPath.
                if (ApiUrls.baseUrl.equals("https://carbooking.example/CarHire-Vendor/api/")) {
                    parseOtpResponse(output);
                } else {
                    parseDataResponse(output);
                }
            }
        } else {
            AppUtils.logAppException("DriverRegistrationTask|" + output);
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
