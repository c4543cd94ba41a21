/*
 * Uploads a base64-encoded trip document on a background thread and reports the result through
 * ApiCallback. setDocumentParams must run before execute. onPostExecute screens the raw reply, and
 * parseResponse checks the JSON ErrorCode and passes the server's ErrorMessage to either onSuccess
 * or onError.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * uploads the documents of the trip to the cabhire server
 */
public class UploadJourneyDocumentTask extends AsyncTask<Void, Void, String> {
    private CabHireDriver driver;
    private ApiCallback callback;
    private int requestCode;
    private String tripId, travelId, documentBase64;

    public UploadJourneyDocumentTask(CabHireDriver driver, int requestCode, ApiCallback callback){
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
        // Sends the stored ids and base64 text; each is null if setDocumentParams was skipped.
        return driver.getServiceManager().getWebDataService()
                .uploadJourneyDocuments(tripId, travelId, documentBase64);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        String message;
        // Blank or Exception-bearing replies get the generic alert, and the literal "Data not set"
        // becomes the error message unchanged.
        if (result.trim().length()!=0 && !result.contains("Exception")) {
            message = "Data not set";
            if (result.equalsIgnoreCase(message))
                callback.onError(message, requestCode);
            else
                parseResponse(result);
        }
        else {
            message = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("UploadJourneyDocumentTask|" + result);
            callback.onError(message, requestCode);
        }
    }

    private void parseResponse(String output){
        try{
            JSONObject jsonObject = new JSONObject(output);
            if(jsonObject.getString("ErrorCode").equalsIgnoreCase("S")){
                // On success the callback receives a plain String message rather than an
                // ApiResponse, so handlers for this request code must expect a String.
                String message = jsonObject.getString("ErrorMessage");
                callback.onSuccess(message, requestCode);
            }
            else{
                AppUtils.logAppException("UploadJourneyDocumentTask onErrorCompletingAsyncTask|"+output);
                String errMsg = jsonObject.getString("ErrorMessage");
                callback.onError(errMsg, requestCode);
            }
        }
        catch (JSONException je){
            // Malformed JSON or a missing key reports the localized generic alert.
            je.printStackTrace();
            String errMsg = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("UploadJourneyDocumentTask|parseResponse|"+je.toString());
            callback.onError(errMsg, requestCode);
        }
    }

    /**
     * The argument order is tripId then travelId, the reverse of
     * UploadRPoolDocumentTask.setDocumentParams. The fields are assigned by name, so the order of
     * the assignments inside does not matter.
     */
    public void setDocumentParams(String tripId, String travelId, String documentBase64){
        this.travelId = travelId;
        this.tripId = tripId;
        this.documentBase64 = documentBase64;
    }
}
