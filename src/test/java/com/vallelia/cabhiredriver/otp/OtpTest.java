/*
 * Robolectric tests of the OTP keypad screen against the test server. open() starts the screen
 * with the extras home sends, press() taps digit and backspace keys, and waitFor() polls the main
 * looper until a condition holds. Tests then read back the digit slots, the latest dialog or
 * snackbar text, and the bodies the server recorded per path. The static lastOtpSentTime field is
 * set by reflection to control the resend wait, so it carries over between screens in one test.
 */
package com.vallelia.cabhiredriver.otp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.OTPActivity;
import com.vallelia.cabhiredriver.distance.DistanceCalculateDb;
import com.vallelia.cabhiredriver.trip.DriverOtpStatus;
import com.vallelia.cabhiredriver.utils.SessionPrefs;
import com.vallelia.cabhiredriver.utils.TripConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OtpTest extends ServerTestBase {
    static final String MOBILE = "9876543210", ID = "TRV1001";
    /**
     * The index is the digit: KEYS[c - '0'] maps '0' to '9' onto their key views, so this order
     * must follow the digits.
     */
    static final int[] KEYS = {R.id.tv_zero, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four,
            R.id.tv_five, R.id.tv_six, R.id.tv_seven, R.id.tv_eigth, R.id.tv_nine};

    /** As home opens it for a trip of a logged-in driver. */
    static OTPActivity open(String otpType, String status, String kms) {
        // Stores the session number first, so the screen starts as it would for a logged-in
        // driver.
        new SessionPrefs(RuntimeEnvironment.getApplication()).setMobileNo(MOBILE);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OTPActivity.class).putExtra("mobile_no", MOBILE)
                .putExtra("travel_id", ID).putExtra("otp_type", otpType).putExtra("journey_status", status)
                .putExtra("driverLatLng", "12.9755,77.6068");
        // total_kms is only added when given: start-OTP tests pass null so the extra is absent,
        // and end-OTP tests pass the kilometres.
        return Robolectric.buildActivity(OTPActivity.class, kms == null ? i : i.putExtra("total_kms", kms)).setup().get();
    }

    /**
     * Polls up to 100 times, each round idling the main looper and sleeping 100 ms, so about ten
     * seconds. It then asserts the condition, so a timeout fails the test.
     */
    public static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    public static void press(Activity a, String keys) {
        // '<' presses backspace. Any other character must be a digit, because c - '0' indexes KEYS
        // and anything else falls outside the array.
        for (char c : keys.toCharArray()) a.findViewById(c == '<' ? R.id.tv_backspace : KEYS[c - '0']).performClick();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null while no dialog has been shown yet, which callers of waitFor use as the
        // not-ready signal.
        return d == null ? null : ((TextView) d.findViewById(R.id.tv_message)).getText().toString();
    }

    static String lastRequest(String path) {
        // Takes the last body sent to that path; it throws if the path received nothing.
        List<String> bodies = server.getRequests(path);
        return bodies.get(bodies.size() - 1);
    }

    @Test
    public void startAndEndOtpAreCheckedByTheServer() throws Exception {
        OTPActivity a = open("startTripOTP", TripConstants.enrouteStatus, null);
        assertTrue(text(a, R.id.tv_phone_no).endsWith("+91 " + MOBILE));
        press(a, "12<");
        assertEquals("1", text(a, R.id.tv_firstdigit));
        assertEquals("", text(a, R.id.tv_secdigit));
        press(a, "000"); // the 4th digit fetches a token and checks the OTP; none is made yet
        waitFor(() -> dialogMessage() != null);
        // Any dialog other than the session-expired one counts here, and the screen must stay open
        // after the wrong OTP.
        assertNotEquals(a.getString(R.string.session_expired_message), dialogMessage());
        assertFalse(a.isFinishing());

        // Clears the trip node first, so the listener's first non-null startOTP can only come from
        // the resend below.
        FirebaseDatabase.getInstance().getReference("trips").child(ID).removeValue();
        Object[] written = new Object[1];
        FirebaseDatabase.getInstance().getReference("trips").child(ID).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { written[0] = s.child("startOTP").getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        // Zeroing the last send time and advancing the looper 31 seconds gets the resend past its
        // 30-second wait.
        ReflectionHelpers.setStaticField(OTPActivity.class, "lastOtpSentTime", 0L);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        a.findViewById(R.id.btn_resend).performClick();
        waitFor(() -> written[0] != null);

        // true picks the trip's start OTP; the end-trip check below passes false.
        String otp = server.getTripOtp(ID, true);
        // The slots still hold 1 and 000 from the wrong attempt, so four backspaces clear them
        // before the real OTP goes in.
        press(a, "<<<<" + otp);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A successful start returns RESULT_OK with a CURRENT_DATE extra, and the StartOtp body
        // carries the typed OTP.
        assertNotNull(shadowOf(a).getResultIntent().getStringExtra("CURRENT_DATE"));
        assertTrue(lastRequest("StartOtp").contains("\"startOtp\":\"" + otp + "\""));

        OTPActivity e = open("endTripOTP", TripConstants.endTripStatus, "5");
        assertEquals(e.getString(R.string.otp_already_sent_message), text(e, R.id.btn_resend));
        press(e, server.getTripOtp(ID, false));
        waitFor(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The total_kms extra of 5 reaches the EndOtp body as totalKm.
        assertTrue(lastRequest("EndOtp").contains("\"totalKm\":\"5\""));
    }

    @Test
    public void failedTokenFetchOnTheFourthDigitIsShown() throws Exception {
        OTPActivity a = open("startTripOTP", TripConstants.enrouteStatus, null);
        // Port 1 on the loopback address has no listener, so the token fetch fails. Its dialog
        // must appear without closing the screen, and the property is set back afterward.
        System.setProperty("cabhire.server", "http://127.0.0.1:1"); // no server answers
        press(a, "1234");
        waitFor(() -> dialogMessage() != null);
        assertFalse(a.isFinishing());
        System.setProperty("cabhire.server", server.getUrl());
    }

    @Test
    public void resendWaitsThirtySecondsAndTheIdleScreenClosesAfterTwoMinutes() throws Exception {
        OTPActivity a = open("startTripOTP", TripConstants.enrouteStatus, null);
        int sent = server.getRequests("ResendOTP").size();
        // A last send 12.4 seconds ago leaves 17.6 of the 30-second wait. The snackbar shows 17,
        // and no ResendOTP request is made.
        ReflectionHelpers.setStaticField(OTPActivity.class, "lastOtpSentTime", System.currentTimeMillis() - 12400);
        a.findViewById(R.id.btn_resend).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_min_otp_time, "17"), text(a, R.id.snackbar_text));
        assertEquals(sent, server.getRequests("ResendOTP").size());

        ReflectionHelpers.setStaticField(OTPActivity.class, "lastOtpSentTime", 0L);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        a.findViewById(R.id.btn_resend).performClick();
        waitFor(() -> dialogMessage() != null); // the server's answer: no token was fetched in this test
        assertEquals(sent + 1, server.getRequests("ResendOTP").size());
        // Together with the 31 seconds above, this passes two minutes, after which the idle screen
        // finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(a.isFinishing());
    }

    @Test
    public void resendAfterFourSendsClosesTheScreen() {
        OTPActivity a = open("startTripOTP", TripConstants.enrouteStatus, null);
        // Code 106 is fed as a send answer three times, so the resend click still keeps the
        // screen. After a fourth, the next click finishes it.
        for (int i = 0; i < 3; i++) a.onSuccess(new DriverOtpStatus(), 106);
        a.findViewById(R.id.btn_resend).performClick();
        assertFalse(a.isFinishing());
        a.onSuccess(new DriverOtpStatus(), 106);
        a.findViewById(R.id.btn_resend).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void totalKmsIsRaisedToALargerMeasuredTripDistance() {
        // One measured-distance row for the trip: 12.837 km.
        new DistanceCalculateDb(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("INSERT INTO distanceCalculate VALUES (?, ?, 0, 0)", new Object[]{ID, 12.837});
        // 12.837 exceeds the given 12.5, so totalKms becomes the measured value rounded to two
        // decimals, 12.84. A given 20 exceeds the measured value and stays as it is.
        assertEquals("12.84", ReflectionHelpers.getField(open("endTripOTP", TripConstants.endTripStatus, "12.5"), "totalKms"));
        assertEquals("20", ReflectionHelpers.getField(open("endTripOTP", TripConstants.endTripStatus, "20"), "totalKms"));
    }

    @Test
    public void backspaceOnEmptySlotsKeepsTheCountAtZero() {
        OTPActivity a = open("startTripOTP", TripConstants.enrouteStatus, null);
        // Backspace on empty slots must not push the count below zero, or 7 would not land in the
        // first slot.
        press(a, "<7");
        assertEquals("7", text(a, R.id.tv_firstdigit));
    }
}
