/*
 * Turns a latitude/longitude pair into an address string on a background thread, using the api_key
 * string resource, and reports the result through ApiCallback. Any non-null string counts as
 * success, and a null result is reported as the generic error.
 */
package com.vallelia.cabhiredriver.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.utils.AppUtils;

public class GeocodingTask extends AsyncTask<Double, Void, String> {

    private int requestCode;
    private CabHireDriver app;
    private ApiCallback listener;

    public GeocodingTask(CabHireDriver app, ApiCallback listener, int requestCode) {
        this.requestCode = requestCode;
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Double... data) {
        // execute() must receive latitude then longitude; fewer than two values throws
        // ArrayIndexOutOfBoundsException, and a null element throws NullPointerException on
        // unboxing.
        double lat = data[0];
        double lng = data[1];
        // The application context, not an activity, supplies both the lookup context and the
        // api_key string.
        Context context = app.getApplicationContext();
        return app.getServiceManager().getWebDataService().
                getAddressFromLatLng(context, lat, lng, context.getString(R.string.api_key));
    }

    @Override
    protected void onPostExecute(String address) {
        super.onPostExecute(address);
        if (address != null) {
            // Any non-null string, even an empty one, is passed to onSuccess as the address.
            listener.onSuccess(address, requestCode);
        } else {
            Context context = app.getApplicationContext();
            AppUtils.logAppException("GeocodingTask Address is not found|" + address);
            listener.onError(context.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
