/*
 * Fetches the server's app version string on a background thread and hands it, unparsed, to the
 * calling activity. The activity passed in also serves as the ApiCallback, so onSuccess runs on
 * the main thread with the raw reply and request code 0.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.listeners.ApiCallback;

/**
 * Checks the app version build on server
 */
public class AppVersionTask extends AsyncTask<Void, Void, String> {
    private CabHireDriver driver;
    private CabHireDriverActivity activity;
    private ApiCallback callback;

    public AppVersionTask(CabHireDriver driver, CabHireDriverActivity activity, String method) {
        this.driver = driver;
        this.activity = activity;
        // The activity must implement ApiCallback, or this cast throws ClassCastException as soon
        // as the task is built.
        callback = (ApiCallback) activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        return driver.getServiceManager().getWebDataService().getAppVersion(activity,"CarHireDriver");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        callback.onSuccess(result, 0);
    }
}
