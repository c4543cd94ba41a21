/*
 * A Robolectric test that drives logout through the home screen's menu. It then checks three
 * separate effects: the stored session number, the server's record for the test mobile, and the
 * tracking alarm.
 */
package com.vallelia.cabhiredriver.login;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.ListView;

import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.HomeActivity_;
import com.vallelia.cabhiredriver.activities.LoginActivity;
import com.vallelia.cabhiredriver.receiver.AlarmReceiver;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.SessionPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The home menu's Logout runs LogoutTask, then the session and tracking end and the login screen opens.
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends ServerTestBase {

    @Test
    public void logoutFromHomeMenuReturnsToLogin() throws Exception {
        // Home is built from the intent LoginTest.login() returns and is fully set up before the
        // menu is searched.
        HomeActivity_ home = Robolectric.buildActivity(HomeActivity_.class, LoginTest.login()).setup().get();
        ListView menu = home.findViewById(R.id.lv_menu_list);
        // Scans adapter positions until an item equals the logout label text, so the test does not
        // depend on where Logout sits in the menu.
        int item = 0;
        while (!home.getString(R.string.menu_logout).equals(menu.getAdapter().getItem(item))) item++;
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        LoginTest.await(() -> LoginTest.started(LoginActivity.class));
        assertTrue(AppUtils.isEmpty(new SessionPrefs(home).getMobileNo()));
        assertNull(LoginTest.userMobile(LoginTest.MOBILE));
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching pending intent exists,
        // so null means the AlarmReceiver alarm is gone.
        assertNull(PendingIntent.getBroadcast(home, 0, new Intent(home, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE));
    }
}
