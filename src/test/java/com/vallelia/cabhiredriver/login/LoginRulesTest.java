/*
 * Checks LoginActivity and LoginApi directly. Validation results are recorded through a proxy
 * LoginView, and version answers are fed to onSuccess and judged by which dialog appears. Failed
 * OTP requests switch the static base URL between pool and cabs. The base URL is restored after
 * each test because it is static and shared with other tests.
 */
package com.vallelia.cabhiredriver.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.activities.LoginActivity;
import com.vallelia.cabhiredriver.api.LoginApi;
import com.vallelia.cabhiredriver.interfaces.LoginView;
import com.vallelia.cabhiredriver.utils.ApiUrls;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Rules of the login screen: input validation, the version check, the pool -> cabs retry.
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    /**
     * The two base URLs the OTP retry switches between.
     */
    private static final String POOL = "https://pool.example/api/driver/1.0.0/", CABS = "https://cabs.example/vendor/api/";

    @After
    public void restoreBaseUrl() {
        ApiUrls.baseUrl = "https://driver-api.example/api/CORP_NC_Driver/1.0.0/";
    }

    @Test
    public void numberNeedsTenDigitsAndOtpFour() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy serves as the view: every call it gets is recorded as the method name
        // plus its first argument, and it returns null.
        LoginApi api = new LoginApi((LoginView) Proxy.newProxyInstance(LoginView.class.getClassLoader(),
                new Class<?>[]{LoginView.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : ":" + a[0]));
                    return null;
                }), null);
        // An empty, a five-digit and a ten-digit number, then an empty, a five-digit and a
        // four-digit OTP, each giving one callback in order.
        api.validateMobileNumber("");
        api.validateMobileNumber("98765");
        api.validateMobileNumber("9876543210");
        api.validateLogin("9876543210", "");
        api.validateLogin("9876543210", "12345");
        api.validateLogin("9876543210", "1234");
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList("onValidationError:" + c.getString(R.string.empty_mobile_number),
                "onValidationError:" + c.getString(R.string.invalid_mobile_number), "onMobileNumberValid",
                "onValidationError:" + c.getString(R.string.empty_otp),
                "onValidationError:" + c.getString(R.string.invalid_otp), "onOtpValid"), calls);
    }

    @Test
    public void versionAnswerGivesOptionalOrMandatoryDialogOrLogin() {
        // The app is versionName 1.0; field 3 is the latest version, field 5 the mandatory one.
        assertEquals("Update Available", versionDialog("Success|CarHireDriver|A|1.1|-|1.0"));
        // A mandatory field above the installed 1.0 gives the mandatory dialog. A latest field
        // equal to 1.0, or an answer without those fields, gives none.
        assertEquals("Mandatory Update Available", versionDialog("Success|CarHireDriver|A|1.1|-|1.1"));
        assertNull(versionDialog("Success|CarHireDriver|A|1.0|-|1.0"));
        assertNull(versionDialog("Success|CarHireDriver"));
    }

    @Test
    public void versionAnswerWithEmptyLastFieldGivesOptionalDialog() {
        // An empty mandatory field still gives the optional dialog, whose message names the latest
        // version.
        assertEquals("Update Available", versionDialog("Success|CarHireDriver|A|1.5|2020-07-09|"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString().contains("v1.5 "));
    }

    @Test
    public void versionsCompareByTheirParts() {
        // Versions compare part by part as numbers: 1.10 is newer than 1.9, though as decimals it
        // would be smaller.
        installed("1.10");
        assertNull(versionDialog("Success|CarHireDriver|A|1.9|-|1.9"));
        installed("1.9");
        // With 1.9 installed, a mandatory 1.10 is above it and triggers the mandatory dialog.
        assertEquals("Mandatory Update Available", versionDialog("Success|CarHireDriver|A|1.10|-|1.10"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString().contains("v1.10 "));
    }

    private static void installed(String versionName) {
        Context c = RuntimeEnvironment.getApplication();
        // Changes the version name Robolectric's package manager reports for the app, which the
        // next login screen compares against.
        shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).versionName = versionName;
    }

    private String versionDialog(String answer) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The latest dialog before the answer; if the same one remains afterwards, the answer
        // showed none.
        Dialog before = ShadowDialog.getLatestDialog();
        login.onSuccess(answer, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the new dialog's title.
        return dialog == before ? null : ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void failedOtpRequestOnPoolRetriesOnCabsThenShowsError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ApiUrls.baseUrl = POOL;
        Dialog before = ShadowDialog.getLatestDialog();
        // The first failure while on the pool URL switches to the cabs URL and retries without a
        // dialog.
        login.onOtpRequestFailed("first");
        assertEquals(CABS, ApiUrls.baseUrl);
        assertSame(before, ShadowDialog.getLatestDialog());
        // A failure on the cabs URL switches back to pool and shows the server's message.
        login.onOtpRequestFailed("Driver not found");
        assertEquals(POOL, ApiUrls.baseUrl);
        assertEquals("Driver not found", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
    }
}
