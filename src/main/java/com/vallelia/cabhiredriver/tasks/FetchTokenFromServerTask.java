/*
 * Requests an access token from the web data service in the background and passes the AccessToken
 * string to ApiCallback.onTokenFetched on the main thread. onPostExecute sorts failures three
 * ways. Null output gets the generic resource message, and blank or "Exception"-bearing output
 * gets the literal "FileNotFound". A JSON answer without AccessToken gets the generic message from
 * parseAccessToken.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchTokenFromServerTask extends AsyncTask<Void, Void, String> {

    private CabHireDriver app;
    private int requestCode;
    private ApiCallback listener;

    public FetchTokenFromServerTask(CabHireDriverActivity cabHireDriverActivity,
                                    CabHireDriver app,
                                    int requestCode,
                                    ApiCallback listener) {
        this.app = app;
        // The request code is echoed back to the listener; cabHireDriverActivity is not stored.
        this.requestCode = requestCode;
        this.listener = listener;
    }

    /* Success Token */
    private void parseAccessToken(String output) {
        try {
            JSONObject responseObject = new JSONObject(output);
            listener.onTokenFetched(responseObject.getString("AccessToken"), requestCode);
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logAppException("FetchTokenFromServerTask|parseResponse|" + e.toString());
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs off the main thread; onPostExecute checks the result for null before using it.
        return app.getServiceManager().getWebDataService().fetchTokenFromServerRPool();
    }

    @Override
    protected void onPostExecute(String output) {
        super.onPostExecute(output);
        Log.e("dkd", "dkd " + "FetchTokenFromServerTask" + " token output received-" + (output != null));
        Log.e("dkd", "dkd " + "FetchTokenFromServerTask" + " REQUEST_CODE_API-" + requestCode);

        if (output != null) {
            if (output.trim().length() == 0 || output.contains("Exception")) {
                AppUtils.logAppException("DriverRegistrationTask|" + output);
                // This fixed "FileNotFound" text differs from the resource string used for null
                // output or parse failures, so a listener can tell these cases apart.
                listener.onError("FileNotFound", requestCode);
            } else {
                parseAccessToken(output);
            }
        } else {
            AppUtils.logAppException("RefreshTokenTask|" + output);
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
