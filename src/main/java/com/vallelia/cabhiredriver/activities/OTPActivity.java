/*
 * Runs a keypad screen where the driver types the verification code sent to the phone number given
 * in the intent, to start or end a trip. Intent extras supply that number, the trip id, the code
 * type, the journey status and the location; onCreate wires the views and starts a 30-second
 * resend countdown. Typing the fourth digit fetches a session token, and the token callback sends
 * the first four digits for verification; a verified code returns RESULT_OK with the server time
 * to the caller. Resending is throttled by a shared last-send time and the countdown, and a
 * successful resend copies the new start and end codes to the trip's Firebase record. A two-minute
 * inactivity timer closes the screen, and errors open dialogs whose confirm action logs the driver
 * out.
 */
package com.vallelia.cabhiredriver.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.FirebaseDatabase;
import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.distance.DistanceCalculateDb;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.listeners.DialogListener;
import com.vallelia.cabhiredriver.listeners.OtpVerificationListener;
import com.vallelia.cabhiredriver.requests.VerifyOtpRequest;
import com.vallelia.cabhiredriver.tasks.FetchTokenFromServerTask;
import com.vallelia.cabhiredriver.tasks.StartEndOtpTask;
import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.trip.DriverOtpStatus;
import com.vallelia.cabhiredriver.utils.AlertDialogHelper;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.SessionPrefs;
import com.vallelia.cabhiredriver.utils.TripConstants;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click, verification, dialog and API listener, so the tasks and dialogs started
 * here report back into this instance.
 */
public class OTPActivity extends CabHireDriverActivity implements View.OnClickListener, OtpVerificationListener, DialogListener, ApiCallback {
    private String journeyStatus, driverLatLng, totalKms;
    private TextView phoneNumberView, resendButton,
            keyOne, keyTwo, keyThree, keyFour, keyFive, keyBackspace,
            keySix, keySeven, keyEight, keyNine, submitButton, keyZero, firstDigitView, secondDigitView, thirdDigitView;
    private String mobileNo, travelId;
    private TextView fourthDigitView;
    private TextView fifthDigitView;
    private TextView sixthDigitView;
    /**
     * Number of filled digit slots, kept between 0 and 6 by appendDigit and removeDigit; it also
     * picks which slot the next key press or backspace touches.
     */
    private int digitCount = 0;
    /**
     * Static, so the value is shared by every instance in the process; onCreate and each
     * successful send set it to the current time, and the resend check measures 30 seconds from
     * it.
     */
    private static long lastOtpSentTime;
    /**
     * Milliseconds left on the latest 30-second countdown, updated on every tick and set to 0 when
     * it finishes; resendOtp reads it as a second gate.
     */
    private long remainingMillis;
    /**
     * Only onSuccess increments this. The fifth press of resend after four counted sends closes
     * the screen instead of requesting again.
     */
    private int resendCount = 0; // after 4 resends the resend button closes the screen
    private SessionPrefs tokenStore;
    private DistanceCalculateDb distanceCalculator;

    /**
     * Request code 106 is the value onError(String, int) checks to decide whether to show the logout
     * dialog.
     */
    private void requestOtp(String journeyStatus, String mobileNo, String travelId) {
        if (AppUtils.isNetworkAvailable(this)) {
            showProgress();
            // With this activity as callback, the result arrives in onSuccess or in
            // onError(String, int) with request type 106.
            StartEndOtpTask task = new StartEndOtpTask(app, mobileNo, travelId, journeyStatus, 106, this);
            task.execute();
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, this);
            alertDialogHelper.showMessage(getString(R.string.network_error), getString(R.string.alert_plz_check_internet_connection));
        }
    }

    private void bindKeyListeners() {
        resendButton.setOnClickListener(this);
        keyOne.setOnClickListener(this);
        keyTwo.setOnClickListener(this);
        keyThree.setOnClickListener(this);
        keyFour.setOnClickListener(this);
        keyFive.setOnClickListener(this);
        keySix.setOnClickListener(this);
        keySeven.setOnClickListener(this);
        keyEight.setOnClickListener(this);
        keyNine.setOnClickListener(this);
        keyZero.setOnClickListener(this);
        keyBackspace.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_otp_color));
        setSupportActionBar(toolbar);
        TextView textViewTitle = findViewById(R.id.toolbarTitle);
        textViewTitle.setText(getString(R.string.verification_code));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation arrow behaves exactly like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Called from onTokenFetched, so every verification first fetches a new session token. The
     * end-trip call also sends totalKms, which readIntentExtras may already have raised to the
     * locally measured distance.
     */
    private void verifyOtp() {
        if (AppUtils.isNetworkAvailable(this)) {
            showProgress();
            String otp = getEnteredOtp();
            // The request reports back through onOtpVerified or onError(String), and both hide the
            // progress shown above.
            VerifyOtpRequest verifyOtpRequest = new VerifyOtpRequest(this, this, otpType);
            if (otpType.equals("startTripOTP")) {
                verifyOtpRequest.verifyStartOtp(app, travelId, otp, journeyStatus, driverLatLng);
            } else if (otpType.equals("endTripOTP")) {
                verifyOtpRequest.verifyEndOtp(app, travelId, otp, journeyStatus, driverLatLng, totalKms);
            }
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, this);
            alertDialogHelper.showMessage(getString(R.string.network_error), getString(R.string.alert_plz_check_internet_connection));
        }
    }

    /**
     * Used only to post and remove timeoutRunnable. It is created while the activity is
     * constructed, so its posts run on that thread's looper.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Posted by resetTimeout; it closes the screen without calling setResult, so the caller
     * receives the default cancelled result.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private void bindViews() {
        phoneNumberView = findViewById(R.id.tv_phone_no);
        resendButton = findViewById(R.id.btn_resend);
        firstDigitView = findViewById(R.id.tv_firstdigit);
        secondDigitView = findViewById(R.id.tv_secdigit);
        thirdDigitView = findViewById(R.id.tv_thirddigit);
        fourthDigitView = findViewById(R.id.tv_fourthdigit);
        fifthDigitView = findViewById(R.id.tv_fifthdigit);
        sixthDigitView = findViewById(R.id.tv_sixthdigit);
        keyOne = findViewById(R.id.tv_one);
        keyTwo = findViewById(R.id.tv_two);
        keyThree = findViewById(R.id.tv_three);
        keyFour = findViewById(R.id.tv_four);
        keyFive = findViewById(R.id.tv_five);
        keySix = findViewById(R.id.tv_six);
        keySeven = findViewById(R.id.tv_seven);
        keyEight = findViewById(R.id.tv_eigth);
        keyNine = findViewById(R.id.tv_nine);
        keyZero = findViewById(R.id.tv_zero);
        keyBackspace = findViewById(R.id.tv_backspace);
        submitButton = findViewById(R.id.tv_submit);
    }

    /**
     * Read from the "otp_type" extra; verifyOtp sends a start-trip request for "startTripOTP" and
     * an end-trip request for "endTripOTP".
     */
    private String otpType;

    private void resendOtp(View v) {

        // Integer division truncates, so with 800 ms left seconds is 0 and the request goes ahead,
        // while 4,200 ms left gives a snackbar reporting 4 seconds.
        int seconds = (int) (remainingMillis / 1000);
        if (seconds == 0) {
            requestOtp(journeyStatus, mobileNo, travelId);
        } else {
            showSnackbar(v, String.format(getString(R.string.error_min_otp_time), String.valueOf(seconds)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_one:
                appendDigit(1);
                break;
            case R.id.tv_two:
                appendDigit(2);
                break;
            case R.id.tv_three:
                appendDigit(3);
                break;
            case R.id.tv_four:
                appendDigit(4);
                break;
            case R.id.tv_five:
                appendDigit(5);
                break;
            case R.id.tv_six:
                appendDigit(6);
                break;
            case R.id.tv_seven:
                appendDigit(7);
                break;
            case R.id.tv_eigth:
                appendDigit(8);
                break;
            case R.id.tv_nine:
                appendDigit(9);
                break;
            case R.id.tv_zero:
                appendDigit(0);
                break;
            case R.id.btn_resend:
                if (resendCount == 4) {
                    finish();
                } else {

                    long currentTime = System.currentTimeMillis();
                    long elapsedTimeSinceLastOtp = currentTime - lastOtpSentTime;
                    // Example: 12,400 ms after the last send the wait shown is (30000 - 12400) /
                    // 1000 = 17 seconds, truncated.
                    if (elapsedTimeSinceLastOtp < 30000) {
                        int seconds = (int) ((30000 - (currentTime - lastOtpSentTime)) / 1000);
                        showSnackbar(v, String.format(getString(R.string.error_min_otp_time), String.valueOf(seconds)));
                    } else {
                        // Past 30 seconds resendOtp still checks the countdown, which started when
                        // the screen opened or when the last send succeeded.
                        resendOtp(v);
                    }
                }
                break;
            case R.id.tv_backspace:
                removeDigit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_otp_activity);
        // Created before initialize because readIntentExtras asks it for the locally measured trip
        // distance.
        distanceCalculator = new DistanceCalculateDb(this);
        // Treats opening the screen as a send, so resend is refused for the first 30 seconds.
        lastOtpSentTime = System.currentTimeMillis();
        startCountdown();
        initialize();
        tokenStore = new SessionPrefs(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arms the two-minute inactivity close each time the screen returns to the foreground;
        // onStop removes it, so the screen is not closed while it is stopped.
        resetTimeout();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTimeout();
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key event pushes the two-minute close back.
        resetTimeout();
    }

    public void resetTimeout() {
        // Removing first keeps at most one pending close, so repeated calls only move the deadline
        // later.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 120000); // close the screen after 2 minutes without interaction
    }

    public void cancelTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onOtpVerified(ApiResponse apiResponse) {
        // Hides the progress shown in verifyOtp before the screen closes with the result.
        hideProgress();
        finishWithResult(apiResponse);
    }

    @Override
    public void onError(String message) {
        hideProgress();
        // With this activity as the listener, button action 1 runs onDialogAction and logs
        // the user out.
        int dialogType = AppUtils.isNotSessionExpiredMessage(this, message) ? 2 : 1;
        showMessageDialog(message, dialogType, false);
    }

    @Override
    public void onTokenFetched(String token, int requestType) {
        Log.e("dkd", "dkd Endotp activity onTokenReceivedFromServer");
        tokenStore.setSessionToken(token);
        verifyOtp();
    }

    @Override
    public void onError(String error, int requestType) {
        hideProgress();
        int dialogType;
        // Errors that are not session-expiry messages are dropped silently unless they came from
        // the OTP request (106) or the token fetch of the fourth digit (1). Session-expiry errors
        // from any request get dialog type 1.
        if (AppUtils.isNotSessionExpiredMessage(this, error)) {
            if (requestType != 106 && requestType != 1) {
                return;
            }
            dialogType = 13;
        } else {
            dialogType = 1;
        }
        showLogoutDialog(error, dialogType, false);
    }

    @Override
    public void onTripsFetched(List<?> result, int requestType) {
    }

    private void appendDigit(int digit) {
        // all six digit slots are filled
        if (digitCount >= 6) {
            return;
        }
        // Incremented before the switch, so the value names the slot being filled: with two digits
        // entered, the next press sets digitCount to 3 and writes the third slot.
        digitCount++;
        switch (digitCount) {
            case 1:
                firstDigitView.setText(String.valueOf(digit));
                break;
            case 2:
                secondDigitView.setText(String.valueOf(digit));
                break;
            case 3:
                thirdDigitView.setText(String.valueOf(digit));
                break;
            case 4:
                fourthDigitView.setText(String.valueOf(digit));
                // The fourth digit starts verification. The token fetch calls back
                // onTokenFetched, which calls verifyOtp.
                fetchToken(1);
                break;
            case 5:
                fifthDigitView.setText(String.valueOf(digit));
                break;
            case 6:
                sixthDigitView.setText(String.valueOf(digit));
                break;
        }
    }

    private void showLogoutDialog(String message, int dialogType, boolean isCancellable) {
        // Same handling as onDialogAction: confirming removes the users entry keyed by mobileNo
        // from Firebase, then logs out.
        AlertDialogHelper alertMsg = new AlertDialogHelper(this, new DialogListener() {
            @Override
            public void onDialogAction(int action) {
                if (action == 1) {
                    FirebaseDatabase.getInstance().getReference().child("users").child(mobileNo).removeValue();
                    AppUtils.logout(OTPActivity.this);
                }
            }
        });
        alertMsg.setButtons("OK", "Cancel", isCancellable);
        alertMsg.showWithListener(message, dialogType);
    }

    private void showMessageDialog(String message, int dialogType, boolean isCancellable) {
        AlertDialogHelper alertMsg = new AlertDialogHelper(this, this);
        alertMsg.setButtons("OK", "Cancel", isCancellable);
        alertMsg.showWithListener(message, dialogType);
    }

    private void startCountdown() {
        // Counts down 30 seconds in one-second ticks, storing the time left in remainingMillis for
        // resendOtp.
        new CountDownTimer(30000, 1000) { // Start a 30-second countdown

            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                Log.d("time", String.valueOf(remainingMillis));
            }

            @Override
            public void onFinish() {
                remainingMillis = 0;
            }

        }.start();
    }

    private void finishWithResult(ApiResponse apiResponse) {
        Intent returnIntent = new Intent();
        // The caller reads the server time from the "CURRENT_DATE" extra.
        returnIntent.putExtra("CURRENT_DATE", apiResponse.getTime());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void removeDigit() {
        // Clears the slot numbered by digitCount, then decrements: with three digits the third
        // slot empties and digitCount becomes 2. At zero no slot is cleared and the count stays 0.
        switch (digitCount) {
            case 1:
                firstDigitView.setText("");
                break;
            case 2:
                secondDigitView.setText("");
                break;
            case 3:
                thirdDigitView.setText("");
                break;
            case 4:
                fourthDigitView.setText("");
                break;
            case 5:
                fifthDigitView.setText("");
                break;
            case 6:
                sixthDigitView.setText("");
                break;
        }
        if (digitCount > 0) {
            digitCount--;
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        mobileNo = intent.getStringExtra("mobile_no");
        travelId = intent.getStringExtra("travel_id");
        otpType = intent.getStringExtra("otp_type");
        journeyStatus = intent.getStringExtra("journey_status");
        driverLatLng = intent.getStringExtra("driverLatLng");
        // A missing extra leaves totalKms empty, which skips the distance comparison below.
        totalKms = getIntent().hasExtra("total_kms") ? getIntent().getStringExtra("total_kms") : "";
        if (!totalKms.equalsIgnoreCase("")) {
            // The extra must parse as a number, since Double.parseDouble throws otherwise.
            Double totalKmTravelled = Double.parseDouble(totalKms);
            double tripDistance = distanceCalculator.getTripDistance();
            // The larger distance wins: 12.5 passed and 13.456 measured gives "13.46", while a
            // smaller local value leaves the passed string untouched.
            if (tripDistance > totalKmTravelled) {
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                totalKms = decimalFormat.format(tripDistance);
            }
        }

        if (!AppUtils.isEmpty(mobileNo)) {
            // Runs after bindViews, so phoneNumberView is already set; an empty number leaves the
            // layout's own text.
            phoneNumberView.setText("Please type the verfication code \nsent to +91 " + mobileNo);
        }
    }

    private String getEnteredOtp() {
        // Joins only the first four slots, e.g. 4, 7, 0, 2 gives "4702"; an empty slot adds an
        // empty string.
        return firstDigitView.getText().toString() + secondDigitView.getText().toString() + thirdDigitView.getText().toString() + fourthDigitView.getText().toString();
    }

    private void initialize() {
        setupToolbar();
        bindViews();
        readIntentExtras();
        // Listeners are bound before the check below so that clearing the resend listener for
        // paused or ended journeys is not undone.
        bindKeyListeners();
        // For a paused or ending journey the resend control becomes a fixed message and the prompt
        // beside it is hidden.
        if (journeyStatus.equals(TripConstants.pauseTripStatus) || journeyStatus.equals(TripConstants.endTripStatus)) {
            resendButton.setText(getString(R.string.otp_already_sent_message));
            resendButton.setOnClickListener(null);
            TextView dontRecieveCode = findViewById(R.id.tv_dontRecieveCode);
            dontRecieveCode.setVisibility(View.GONE);
        }
    }

    void fetchToken(int requestType) {
        // With this activity as callback, the token arrives in onTokenFetched and a failure in
        // onError(String, int) with the same requestType.
        FetchTokenFromServerTask task = new FetchTokenFromServerTask(this, app, requestType, this);
        task.execute();
    }

    @Override
    public void onSuccess(Object obj, int requestType) {
        // Restarting both time gates here means the next resend waits another 30 seconds from this
        // successful send.
        lastOtpSentTime = System.currentTimeMillis();
        resendCount++;
        startCountdown();
        hideProgress();
        // The result is cast without a check, so this callback expects a DriverOtpStatus.
        DriverOtpStatus driverOtpStatus = (DriverOtpStatus) obj;
        HashMap<String, Object> uploadOtpMap = new HashMap<>();
        uploadOtpMap.put("startOTP", driverOtpStatus.getStartOTP());
        uploadOtpMap.put("endOTP", driverOtpStatus.getEndOTP());
        // updateChildren writes only these two keys under trips/<travelId>, leaving the trip's
        // other fields as they are.
        FirebaseDatabase.getInstance().getReference().child("trips").child(String.valueOf(travelId)).updateChildren(uploadOtpMap);
    }

    @Override
    public void onDialogAction(int action) {
        // This activity is the listener for the dialogs from onError(String) and the no-network
        // alerts; action 1 removes the users entry keyed by mobileNo, then logs out.
        if (action == 1) {
            FirebaseDatabase.getInstance().getReference().child("users").child(mobileNo).removeValue();
            AppUtils.logout(this);
        }
    }
}
