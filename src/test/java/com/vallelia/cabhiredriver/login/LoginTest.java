/*
 * Logs the known driver in through the real screens against the test server, then checks the saved
 * session and the users/<mobile> record in Firebase. login() enters the number, waits for the OTP
 * step, enters the server's OTP and waits for home to start. await polls the main looper for
 * results produced in the background and is shared by login, userMobile and the cabs-retry test.
 * The base URL is static, so login() sets it and it is restored after each test.
 */
package com.vallelia.cabhiredriver.login;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.HomeActivity_;
import com.vallelia.cabhiredriver.activities.LoginActivity;
import com.vallelia.cabhiredriver.stubserver.StubServer;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.SessionPrefs;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Number -> OTP step -> the server's OTP -> home, session saved, users/<mobile> in Firebase.
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {
    /**
     * The driver number the test server knows and issues OTPs for.
     */
    static final String MOBILE = "9876543210";

    @Test
    public void knownDriverLogsInAndHomeOpens() throws Exception {
        login();
        SessionPrefs prefs = new SessionPrefs(RuntimeEnvironment.getApplication());
        assertEquals(MOBILE, prefs.getMobileNo());
        // The token from the OTP answer must have been saved.
        assertFalse(AppUtils.isEmpty(prefs.getSessionToken()));
        assertEquals(MOBILE, userMobile(MOBILE));
    }

    @After
    public void restoreBaseUrl() {
        ApiUrls.baseUrl = "https://driver-api.example/api/CORP_NC_Driver/1.0.0/";
    }

    // The cabs retry of a failed pool OTP request keeps the answer's ExecutionContext as the session token.
    @Test
    public void afterAFailedPoolOtpRequestTheCabsRetryLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_mobile_number)).setText(MOBILE);
        ApiUrls.baseUrl = "https://pool.example/api/driver/1.0.0/";
        // A failure while on the pool base URL makes login retry on the cabs base URL.
        login.onOtpRequestFailed("The pool server did not answer.");
        // The OTP panel appears once the retry succeeds.
        await(() -> login.findViewById(R.id.rl_otp).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.ed_otp)).setText(server.getLoginOtp(MOBILE));
        login.findViewById(R.id.btn_login).performClick();
        await(() -> started(HomeActivity_.class));
    }

    /** Logs the known driver in through LoginActivity; returns the intent that opens home. */
    static Intent login() throws Exception {
        ApiUrls.baseUrl = "https://driver-api.example/api/CORP_NC_Driver/1.0.0/";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText number = login.findViewById(R.id.ed_mobile_number);
        number.setText(MOBILE);
        login.findViewById(R.id.btn_login).performClick();
        // The number field is disabled once the OTP step begins, which marks the server's answer
        // as handled.
        await(() -> !number.isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_otp).getVisibility());
        ((EditText) login.findViewById(R.id.ed_otp)).setText(StubServer.start().getLoginOtp(MOBILE));
        login.findViewById(R.id.btn_login).performClick();
        // await returns the found intent, so it is cast back for the caller.
        Intent home = (Intent) await(() -> started(HomeActivity_.class));
        // Login finishes itself after starting home.
        assertTrue(login.isFinishing());
        return home;
    }

    /** The next started activity of that class (others started before it are skipped), or null. */
    static Intent started(Class<?> activity) {
        // Reads the application's started-activity queue; each intent checked is removed from it.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) return i;
        }
        return null;
    }

    /** users/<mobile>/mobileNo as the Firebase stand-in holds it. */
    static Object userMobile(String mobile) throws Exception {
        // Slot 0 holds the value and slot 1 turns true once the listener has fired, since the
        // value itself may be null.
        Object[] value = new Object[2];
        FirebaseDatabase.getInstance().getReference().child("users").child(mobile)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.child("mobileNo").getValue();
                        value[1] = true;
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Waits for the first callback; the listener stays registered afterwards.
        await(() -> value[1]);
        return value[0];
    }

    /** Runs the main looper until the result is neither null nor false (about 15 s at most). */
    static Object await(Supplier<Object> result) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Object r = result.get();
            // Any non-null value other than false counts as done, so both a Boolean and an object
            // can be waited for.
            if (r != null && !Boolean.FALSE.equals(r)) return r;
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
