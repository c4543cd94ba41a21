/*
 * Drives driver sign-in by mobile number and one-time password, with an app-version check at
 * startup. onCreate builds LoginApi with this activity as its view and callback, and starts
 * AppVersionTask, whose reply reaches checkVersion through onSuccess. The login button first
 * validates the number and requests an OTP. Depending on ApiUrls.baseUrl, a successful request
 * either stores a session token right away or fetches access and refresh tokens, and then reveals
 * the OTP field. A second press verifies the OTP; on success the device details go to Firebase
 * Realtime Database and HomeActivity_ starts, while OTP request failures switch the shared base
 * URL between two backends.
 */
package com.vallelia.cabhiredriver.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.api.LoginApi;
import com.vallelia.cabhiredriver.interfaces.LoginView;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.listeners.DialogListener;
import com.vallelia.cabhiredriver.tasks.AppVersionTask;
import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.trip.SessionDetails;
import com.vallelia.cabhiredriver.trip.TokenResponse;
import com.vallelia.cabhiredriver.utils.AlertDialogHelper;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppConfig;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.SessionPrefs;
import com.vallelia.cabhiredriver.utils.TripConstants;

import java.util.HashMap;
import java.util.List;

public class LoginActivity extends CabHireDriverActivity implements
        View.OnClickListener, LoginView, ApiCallback, DialogListener {

    private EditText mobileNumberInput, otpInput;
    private Button loginButton;
    private RelativeLayout otpLayout, loginLayout;
    private ImageView backButton;
    private LoginApi loginApi;
    /**
     * Coordinates passed in by the caller, 0 if absent. They are only forwarded, to a restarted
     * LoginActivity or to HomeActivity_.
     */
    private double latitude,longitude;
    /**
     * Holds the session token, refresh token, token path and mobile number written during login.
     */
    private SessionPrefs sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        latitude = getIntent().getDoubleExtra("latitude",0);
        longitude = getIntent().getDoubleExtra("longitude",0);

        sessionManager = new SessionPrefs(this);
        loginApi = new LoginApi(this, this);
        initializeUi();
        // Its answer comes back in onSuccess, which hands it to checkVersion.
        new AppVersionTask(app, this, "GetAppVersion").execute();
    }

    @Override
    public void onClick(View v) {
        // The back button restarts this screen with the same coordinates and finishes the current
        // one, which discards the typed input and the OTP-sent flag kept in loginApi.
        switch (v.getId()) {
            case R.id.btn_login:
                AppUtils.hideKeyboard(this);
                requestLogin();
                break;
            case R.id.iv_backBtn:
                Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Runs from onCreate and again from checkVersion or the optional-update dialog; each run finds
     * the same views and sets the same listeners.
     */
    private void initializeUi() {
        bindViews();
        bindClickListeners();
    }

    private void bindViews() {
        backButton = findViewById(R.id.iv_backBtn);
        loginLayout = findViewById(R.id.ll_login);
        mobileNumberInput = findViewById(R.id.ed_mobile_number);
        otpInput = findViewById(R.id.ed_otp);
        otpLayout = findViewById(R.id.rl_otp);
        loginButton = findViewById(R.id.btn_login);
    }

    @Override
    public void onMobileNumberValid() {
        backButton.setVisibility(View.VISIBLE);
        requestOtp();
    }

    /**
     * The stored encryption key is cleared before each OTP request. Progress is hidden in the
     * reply handlers, not here.
     */
    private void requestOtp() {
        Log.e("dkd", "dkd base api call-" + ApiUrls.baseUrl);
        if (AppUtils.isNetworkAvailable(LoginActivity.this)) {
            showProgress();
            sessionManager.clearEncryptionKey();
            loginApi.sendOtpRequest(app, mobileNumberInput.getText().toString());
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(
                    LoginActivity.this, this);
            alertDialogHelper.showMessage(
                    getString(R.string.network_error),
                    getString(R.string.alert_plz_check_internet_connection));
        }
    }

    @Override
    public void onValidationError(String errorMsg) {
        showSnackbar(loginLayout, errorMsg);
    }

    private void bindClickListeners() {
        loginButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onOtpValid() {
        if (AppUtils.isNetworkAvailable(this)) {
            showProgress();
            loginApi.verifyOtp(app, mobileNumberInput.getText().toString(), otpInput.getText().toString());
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(LoginActivity.this, this);
            alertDialogHelper.showMessage(getString(R.string.network_error), getString(R.string.alert_plz_check_internet_connection));
        }
    }

    /**
     * Hides the progress that ensureDeviceToken shows, once the local broadcast with action
     * registrationComplete arrives.
     */
    BroadcastReceiver registrationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (action.equals("registrationComplete")) {
                    hideProgress();
                }
            }
        }
    };

    /**
     * Acts only when FirebaseInstanceId.getInstance().getToken() returns null. Progress then stays up until the
     * receiver gets "registrationComplete".
     */
    private void ensureDeviceToken() {
        if (FirebaseInstanceId.getInstance().getToken() == null) {
            if (!AppUtils.isNetworkAvailable(this)) {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper(LoginActivity.this, this);
                alertDialogHelper.showMessage(getString(R.string.network_error), getString(R.string.alert_plz_check_internet_connection));
            } else {
                showProgress();
                LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureDeviceToken();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    public void onSuccess(Object object, int requestCode) {
        checkVersion((String) object);
    }

    // Response is '|'-separated: field 3 holds the latest version, field 5 the minimum mandatory version
    protected void checkVersion(String response) {

        // The -1 limit keeps trailing empty fields, so a blank mandatory version still exists as
        // an empty field 5 instead of shortening the array.
        String[] apiResponse = response.split("\\|", -1);
        PackageInfo pInfo = AppUtils.getAppPackageInfo(this);
        // Any exception in the check, such as a missing field or a non-numeric version part, falls
        // back to initializeUi so login stays usable.
        try {
            // Versions compare part by part. With versionName 1.5, field 3 at 1.6 and field 5 at
            // 1.5, the optional dialog shows; with field 5 at 1.6, the mandatory one shows. 1.10
            // counts as higher than 1.9.
            if ((pInfo != null) && (response.contains("Success")) && (!response.isEmpty())) {
                String installedVersion = pInfo.versionName;
                String latestVersion = apiResponse[3];
                if (compareVersions(installedVersion, latestVersion) < 0) {
                    if (!apiResponse[5].equals("") && compareVersions(installedVersion, apiResponse[5]) < 0) {
                        showMandatoryUpdateDialog(latestVersion);
                        return;
                    }
                    showOptionalUpdateDialog(latestVersion);
                    return;
                }
            }
            // Reached when the reply is not a success or the installed version is current or
            // newer.
            initializeUi();
        } catch (Exception e) {
            e.printStackTrace();
            initializeUi();
        }
    }

    // Compares dotted versions number by number (a missing part counts as 0); a part that is
    // not a number throws.
    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // For "1.2" against "1.2.0" the third step compares 0 with 0 and the result is 0; for
            // "1.10" against "1.9", 10 beats 9 on the second part and the result is positive.
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Non-cancelable with the second button hidden, so the only way out is Exit Application, which
     * finishes this activity; checkVersion returns without calling initializeUi.
     */
    private void showMandatoryUpdateDialog(final String newVersion) {
        final Dialog dialog = new Dialog(LoginActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_dialog);
        dialog.setCancelable(false);

        TextView tv_message = dialog.findViewById(R.id.tv_message);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_ok = dialog.findViewById(R.id.tv_ok);
        tv_ok.setText("Exit Application");
        TextView tv_no = dialog.findViewById(R.id.tv_no);
        tv_no.setVisibility(View.GONE);

        tv_title.setText("Mandatory Update Available");
        tv_message.setText("A new Version v" + newVersion + " for the application is available and it contains a critical " +
                "fix. Please update to continue using the application.");
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Also non-cancelable. Update Later dismisses and runs initializeUi again; Exit Application
     * finishes the activity. Both buttons reuse the ok and no views of layout_alert_dialog with
     * new labels.
     */
    private void showOptionalUpdateDialog(final String newVersion) {
        final Dialog dialog = new Dialog(LoginActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_dialog);
        dialog.setCancelable(false);

        TextView tv_message = dialog.findViewById(R.id.tv_message);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_ok = dialog.findViewById(R.id.tv_ok);
        tv_ok.setText("Update Later");
        TextView tv_no = dialog.findViewById(R.id.tv_no);
        tv_no.setText("Exit Application");

        tv_title.setText("Update Available");
        tv_message.setText("A new Version v" + newVersion + " for the application is available. Please update the application for getting the latest features.");

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                initializeUi();
            }
        });
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Setting the OTP-sent flag on loginApi makes the next requestLogin call go to validateLogin.
     * The number field is locked so the OTP stays tied to the number it was sent to.
     */
    private void showOtpStep() {
        mobileNumberInput.setEnabled(false);
        loginApi.setOtpSent(true);
        otpLayout.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.login));
    }

    private void requestLogin() {
        // One button serves both steps, chosen by loginApi.isOtpSent().
        if (!loginApi.isOtpSent()) {
            loginApi.validateMobileNumber(mobileNumberInput.getText().toString());
        } else {
            loginApi.validateLogin(mobileNumberInput.getText().toString(), otpInput.getText().toString());
        }
    }

    @Override
    public void onLoginSuccess(ApiResponse apiResponse) {
        hideProgress();
        sessionManager.setMobileNo(mobileNumberInput.getText().toString());
        saveDeviceDetails();
        AppConfig.debugEnabled = true;
        Intent intent = new Intent(this, HomeActivity_.class);
        intent.putExtra(TripConstants.clearPreviousTripAction, false);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        startActivity(intent);
        finish();
    }

    private void saveDeviceDetails() {
        // Writes under users/<mobile number> in Firebase Realtime Database, replacing any earlier
        // entry for that number. deviceID is the current FirebaseInstanceId token, which is null
        // while registration has not finished.
        DatabaseReference firebase = FirebaseDatabase.getInstance().getReference();
        HashMap<String, String> map = new HashMap<>();
        map.put("category", "Driver");
        map.put("deviceID", FirebaseInstanceId.getInstance().getToken());
        map.put("mobileNo", mobileNumberInput.getText().toString());

        firebase.child("users").child(mobileNumberInput.getText().toString()).setValue(map);
    }

    // On failure, retry once against the other backend before reporting the error
    @Override
    public void onOtpRequestFailed(String message) {
        // Starting on the pool URL, a failure switches to the car-hire URL and resends with
        // progress still up. If that also fails, the car-hire branch switches back to the pool URL
        // and shows the error, so the next attempt starts on the pool backend again. Any other
        // base URL just shows the error.
        if (ApiUrls.baseUrl.equalsIgnoreCase("https://pool.example/api/driver/1.0.0/")){
            ApiUrls.baseUrl = "https://cabs.example/vendor/api/";
            Log.e("dkd", "dkd Base API changed to Carhire BaseURL.BASE_API-"+ApiUrls.baseUrl);
            loginApi.sendOtpRequest(app, mobileNumberInput.getText().toString());
        } else if (ApiUrls.baseUrl.equalsIgnoreCase("https://cabs.example/vendor/api/")){
            ApiUrls.baseUrl = "https://pool.example/api/driver/1.0.0/";
            Log.e("dkd", "dkd Base API changed to RPool BaseURL.BASE_API-"+ApiUrls.baseUrl);
            hideProgress();
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, this);
            alertDialogHelper.setButtons("OK", "Cancel", false);
            alertDialogHelper.showWithListener(message, 123);
        } else {
            hideProgress();
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, this);
            alertDialogHelper.setButtons("OK", "Cancel", false);
            alertDialogHelper.showWithListener(message, 123);
        }
    }

    @Override
    public void onLoginFailed(String message) {
        hideProgress();
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, this);
        alertDialogHelper.setButtons("OK", "Cancel", false);
        alertDialogHelper.showWithListener(message, 123);
    }

    @Override
    public void onTokenFetched(String message, int requestCode) {

    }

    @Override
    public void onRequestError(String message) {
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, this);
        alertDialogHelper.setButtons("OK", "Cancel", false);
        alertDialogHelper.showWithListener(message, 123);
    }

    @Override
    public void onOtpRequestSuccess(SessionDetails data) {
        if (ApiUrls.baseUrl.equals("https://cabs.example/vendor/api/")){
            hideProgress();
            showOtpStep();
            Log.e("dkd", "dkd session token received");
            sessionManager.setSessionToken(data.getExecutionContext());
        } else {
            ApiUrls.baseUrl = "https://pool.example/api/driver/1.0.0/";
            loginApi.requestToken(app, TripConstants.tokenPath);
        }
    }

    @Override
    public void onTokenResponse(TokenResponse tokenResponse) {
        hideProgress();
        showOtpStep();
        sessionManager.saveTokenPath(TripConstants.tokenPath);
        sessionManager.setSessionToken(tokenResponse.getAccess_token());
        sessionManager.setRefreshToken(tokenResponse.getRefresh_token());
    }

    @Override
    public void onDialogAction(int requestCode) {
    }

    @Override
    public void onTripsFetched(List<?> trips, int requestCode) {
        Log.e("dkd", "dkd onTripsFetched-"+requestCode);
    }

    @Override
    public void onError(String message, int requestCode) {
        Log.e("dkd", "dkd onError-"+requestCode);
    }

    @Override
    public void onTokenRequestFailed(String errorMsg) {
        Log.e("dkd", "dkd getTokenRes errorMsg-"+errorMsg);
        hideProgress();
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, this);
        alertDialogHelper.setButtons("OK", "Cancel", false);
        alertDialogHelper.showWithListener(errorMsg, 123);
    }
}
