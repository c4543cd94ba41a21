/*
 * Uploads a trip document image for RPool on a background thread and reports through ApiCallback.
 * Before execute, the caller stores the ids and the Bitmap with setDocumentParams. The reply is
 * treated as a numeric status code rather than JSON, and the status decides between onSuccess and
 * onError.
 */
package com.vallelia.cabhiredriver.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.utils.AppUtils;

/**
 * rpool upload of a journey document image using AsyncTask
 */
public class UploadRPoolDocumentTask extends AsyncTask<Void, Void, String> {
    private CabHireDriver driver;
    private ApiCallback callback;
    private int requestCode;
    private String travelId, tripId;
    private Bitmap image;

    public UploadRPoolDocumentTask(CabHireDriver driver, int requestCode, ApiCallback callback){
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
        // Passes the stored travel id, trip id and Bitmap; each is null if setDocumentParams was
        // not called.
        return driver.getServiceManager().getWebDataService()
                .uploadJourneyDocumentsRPool(travelId, tripId, image);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.e("dkd","output uploadJourneyDocuments="+result);
        String message;
        if (result.trim().length()!=0 && !result.contains("Exception")) {
            if (result.trim().length() != 0 && !result.contains("Exception")) {
                message = "Data not set";
                if (result.equalsIgnoreCase(message))
                    callback.onError(message, requestCode);
                else {
                    // The reply must be a plain decimal integer for parseInt to succeed.
                    int result1=Integer.parseInt(result);
                    // Only 200 is success: "200" gives "Document uploaded successfully", while
                    // "500" or "404" gives "Error Occured".
                    if(result1==200){
                        message = "Document uploaded successfully";
                        callback.onSuccess(message, requestCode);
                    }
                    else{
                        message = "Error Occured";
                        callback.onError(message, requestCode);
                    }
                }
            }
        }
        else {
            // Blank replies and those containing Exception get the localized generic alert.
            message = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("UploadJourneyDocumentTask onErrorCompletingAsyncTask Output |" + result);
            callback.onError(message, requestCode);
        }
    }


    /**
     * Stores the values that doInBackground reads later; call it before execute.
     */
    public void setDocumentParams(String travelId, String tripId, Bitmap image){
        this.tripId = tripId;
        this.travelId = travelId;
        this.image = image;
    }
}
