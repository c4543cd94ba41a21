/*
 * Checks that the login screen blocks touches while no device token exists and unblocks once
 * NotificationIdService runs. The test takes the service intent that opening login started, runs
 * that service itself, drains the main looper, and expects the touch block gone and a token
 * present.
 */
package com.vallelia.cabhiredriver.login;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.vallelia.cabhiredriver.activities.LoginActivity;
import com.vallelia.cabhiredriver.service.firebaseservice.NotificationIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// With no device token yet, the login screen waits until NotificationIdService reports it.
@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {

    @Test
    public void progressStaysUntilRegistrationComplete() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int blocked = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // FLAG_NOT_TOUCHABLE set on the window means touches are blocked while the progress shows.
        assertEquals(blocked, login.getWindow().getAttributes().flags & blocked);
        // The first service started since launch is taken as the token registration.
        Intent tokenEvent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand with no flags and start ID 1.
        Robolectric.buildService(NotificationIdService.class, tokenEvent).create().startCommand(0, 1);
        // Lets the login screen handle what the service posted to the main thread.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, login.getWindow().getAttributes().flags & blocked);
        assertNotNull(FirebaseInstanceId.getInstance().getToken());
    }
}
