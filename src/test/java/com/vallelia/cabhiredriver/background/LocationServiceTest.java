/*
 * Starts DriverLocationUpdateService the way AlarmReceiver does, under Robolectric with fine
 * location granted and GPS enabled. A LocalBroadcastManager listener records which simulated fixes
 * the service relays. The app's receiver count, taken before the start, shows that the running
 * service adds four and that destroying it removes them again.
 */
package com.vallelia.cabhiredriver.background;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.location.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vallelia.cabhiredriver.receiver.AlarmReceiver;
import com.vallelia.cabhiredriver.service.DriverLocationUpdateService;
import com.vallelia.cabhiredriver.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.IntentServiceController;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    // Started as the alarm starts it, the service runs in the foreground and relays to home
    // each fix whose accuracy is within the limit (the limit itself included), and no other.
    @Test
    public void alarmStartsForegroundServiceRelayingAccurateFixes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getStringExtra("latitude") + "," + i.getStringExtra("longitude"));
            }
        }, new IntentFilter(DriverLocationUpdateService.ACTION_LOCATION_BROADCAST));

        // The service gets its context through this static setter before AlarmReceiver starts it.
        // The receiver count taken next is the baseline for the later checks.
        DriverLocationUpdateService.setContext(app);
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        new AlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DriverLocationUpdateService.class.getName(), started.getComponent().getClassName());
        IntentServiceController<DriverLocationUpdateService> controller = Robolectric.buildIntentService(DriverLocationUpdateService.class, started);
        DriverLocationUpdateService service = controller.create().startCommand(0, 1).get();
        // Runs the work the start posted to the main looper before the foreground and receiver
        // checks.
        shadowOf(getMainLooper()).idle();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(receivers + 4, shadowOf(app).getRegisteredReceivers().size());

        float limit = AppConfig.maxAccuracyRadius;
        // The first fix lies exactly on the limit and must be relayed. The second is one float
        // step above it (Math.nextUp) and must be dropped, which fixes the comparison as
        // inclusive.
        shadowOf(lm).simulateLocation(fix(12.5, limit, 1));
        shadowOf(lm).simulateLocation(fix(13.5, Math.nextUp(limit), 2));
        shadowOf(getMainLooper()).idle();
        // The extras arrive as strings, so the one relayed fix reads "12.5,77.5".
        assertEquals(Collections.singletonList("12.5,77.5"), got);

        // Stopped, it requests no more fixes and leaves no receiver behind.
        controller.destroy();
        // This fix is within the limit, so it would be relayed if updates were still requested;
        // the unchanged count shows they were removed.
        shadowOf(lm).simulateLocation(fix(14.5, limit, 3));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    private static Location fix(double latitude, float accuracy, int minute) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(77.5);
        location.setAccuracy(accuracy);
        // Stamps the fix that many minutes after boot, in nanoseconds. For example, minute 2 gives
        // 120,000,000,000, so the three fixes carry increasing times.
        location.setElapsedRealtimeNanos(minute * 60_000_000_000L);
        return location;
    }
}
