/*
 * Fetches a token from the web data service and turns it into a TokenResponse for
 * ApiCallback.onSuccess. After the null, blank and "Exception" checks in onPostExecute,
 * ApiUrls.baseUrl decides the format. The vendor base URL expects access_token, refresh_token and
 * expires_in_sec. Any other URL expects only AccessToken and fills the other fields with fixed
 * values.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.trip.TokenResponse;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a token and wraps it in a TokenResponse; the tokenPath constructor argument is never
 * used.
 */
public class FetchTokenTask extends AsyncTask<Void, Void, String> {

    private CabHireDriver app;
    /**
     * Echoed back with each onSuccess or onError call so the listener can match the reply to its
     * request.
     */
    private int requestCode;
    private ApiCallback listener;

    public FetchTokenTask(CabHireDriver app,
                          String tokenPath,
                          int requestCode,
                          ApiCallback callback) {
        this.app = app;
        this.requestCode = requestCode;
        this.listener = callback;
    }

    /**
     * All three keys are required; a missing one, or a non-numeric expires_in_sec, throws
     * JSONException and the generic error is sent instead of a partial token.
     */
    private void parseTokenResponse(String output) {
        try {
            JSONObject responseObject = new JSONObject(output);

            TokenResponse tokenResponse = new TokenResponse();
            tokenResponse.setAccess_token(responseObject.getString("access_token"));
            tokenResponse.setRefresh_token(responseObject.getString("refresh_token"));
            tokenResponse.setExpires_in_sec(responseObject.getInt("expires_in_sec"));

            listener.onSuccess(tokenResponse, requestCode);
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logAppException("DriverRegistrationTask|parseResponse|" + e.toString());
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    /**
     * Reads only AccessToken; the refresh token and lifetime below are not taken from the server
     * answer.
     */
    private void parseDefaultToken(String output) {
        try {
            JSONObject responseObject = new JSONObject(output);

            TokenResponse tokenResponse = new TokenResponse();
            tokenResponse.setAccess_token(responseObject.getString("AccessToken"));
            // This format carries no refresh token, so an empty string is stored and the lifetime
            // is fixed at 3600 seconds.
            tokenResponse.setRefresh_token("");
            tokenResponse.setExpires_in_sec(3600);

            listener.onSuccess(tokenResponse, requestCode);
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logAppException("DriverRegistrationTask|parseResponse|" + e.toString());
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs off the main thread; a null result is handled in onPostExecute.
        return app.getServiceManager().getWebDataService().fetchTokenRPool();
    }

    @Override
    protected void onPostExecute(String output) {
        super.onPostExecute(output);
        Log.e("dkd", "dkd" + " output received-" + (output != null));
        if (output != null) {
            // Blank text, or text containing "Exception", becomes the generic error before either
            // parser runs.
            if (output.trim().length() == 0 || output.contains("Exception")) {
                AppUtils.logAppException("FetchTokenTask|" + output);
                listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
            } else {
                if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
                    parseTokenResponse(output);
                } else {
                    parseDefaultToken(output);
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
