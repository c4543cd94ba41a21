/*
 * Logs a driver out on the server on a background thread and reports the outcome through
 * ApiCallback with the caller's request code. doInBackground sends the user id. onPostExecute
 * screens the raw reply and either reports an error directly or hands the reply to parseResponse,
 * which reads the JSON fields ErrorCode, ErrorMessage and CurrentDate. Success yields an
 * ApiResponse, and each path ends in exactly one callback.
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

public class LogoutTask extends AsyncTask<Void, Void, String> {
    private CabHireDriver driver;
    private ApiCallback callback;
    private int requestCode;
    private String userId;

    public LogoutTask(CabHireDriver driver, int requestCode, ApiCallback callback, String userId){
        this.driver = driver;
        this.requestCode = requestCode;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        return driver.getServiceManager().getWebDataService().logoutUser(userId);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.e("dkd","output LogoutTask="+result);
        String message;
        // A blank reply, or one containing the word Exception, counts as a failed call and gets
        // the generic localized alert, even if the text is otherwise valid JSON.
        if (result.trim().length()!=0 && !result.contains("Exception")) {
            message = "Data not set";
            // The literal "Data not set", in any case, goes back to the caller as the error
            // message itself and is not parsed.
            if (result.equalsIgnoreCase(message))
                callback.onError(message, requestCode);
            else
                parseResponse(result);
        }
        else {
            message = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("LogoutTask|" + result);
            callback.onError(message, requestCode);
        }
    }

    private void parseResponse(String output){
        Log.e("dkd", "dkd logout output-" + output);
        try{
            JSONObject jsonObject = new JSONObject(output);
            // Only an ErrorCode of S, in any case, counts as success; any other code forwards the
            // server's ErrorMessage to onError.
            if(jsonObject.getString("ErrorCode").equalsIgnoreCase("S")){
                ApiResponse response = new ApiResponse();
                response.setMessage(jsonObject.getString("ErrorMessage"));
                response.setTime(jsonObject.getString("CurrentDate"));
                callback.onSuccess(response, requestCode);
            }
            else{
                AppUtils.logAppException("VerifyOTPTask|onErrorCompletingAsyncTask output|"+output);
                String errMsg = jsonObject.getString("ErrorMessage");
                callback.onError(errMsg, requestCode);
            }
        }
        catch (JSONException je){
            // Missing keys or non-JSON text land here and are reported with the generic alert
            // string.
            je.printStackTrace();
            String errMsg = driver.getString(R.string.alert_some_went_wrong);
            AppUtils.logAppException("VerifyOTPTask|parseResponse|"+je.toString());
            callback.onError(errMsg, requestCode);
        }
    }
}
