/*
 * Starts the Application under Robolectric and checks the setup it does at start: the font
 * interceptor in ViewPump and a web data service. It then checks that the launcher screen opens on
 * its mobile-number step.
 */
package com.vallelia.cabhiredriver.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.activities.LoginActivity;

import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The Application starts and the launcher screen shows the mobile-number step.
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnLoginScreen() {
        // The cast holds only if the runner uses the manifest's Application class.
        CabHireDriver app = (CabHireDriver) RuntimeEnvironment.getApplication();
        assertTrue(ViewPump.get().interceptors().stream().anyMatch(i -> i instanceof CalligraphyInterceptor));
        assertNotNull(app.getServiceManager().getWebDataService());
        // setup() runs the lifecycle to resume, so isShown reflects the laid-out screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.ed_mobile_number).isShown());
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }
}
