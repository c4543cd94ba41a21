/*
 * Checks the events the app relays as broadcasts with action "localBroadcast" and an "event"
 * extra, read back in order from the application's sent broadcasts. A boot intent given to
 * MobilePowerReceiver must start DriverLocationUpdateService and relay one power-on event. Once
 * created, the service must turn each connectivity, charger, battery and power-save broadcast into
 * its own event.
 */
package com.vallelia.cabhiredriver.background;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.vallelia.cabhiredriver.receiver.MobilePowerReceiver;
import com.vallelia.cabhiredriver.service.DriverLocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    @Test
    public void bootStartsServiceAndRelaysPowerOn() {
        Application app = RuntimeEnvironment.getApplication();
        new MobilePowerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(DriverLocationUpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Collections.singletonList("mobilePowerOnEvent"), events(app));
    }

    // The service hooks its receivers on the context home gave it; each relays its event.
    @Test
    public void networkAndBatteryBroadcastsAreRelayed() {
        Application app = RuntimeEnvironment.getApplication();
        DriverLocationUpdateService.setContext(app);
        Robolectric.buildIntentService(DriverLocationUpdateService.class).create();
        // The static context is cleared right after creation, and the broadcasts below must still
        // be relayed.
        DriverLocationUpdateService.setContext(null);
        // This first connectivity broadcast arrives while a network is active and yields
        // networkOnEvent. Clearing the active network next makes the following one yield
        // networkOffEvent.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY,
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED}) {
            app.sendBroadcast(new Intent(action));
        }
        // Receivers run on the main looper, so idling delivers all six broadcasts before the
        // events are read.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("networkOnEvent", "networkOffEvent", "powerConnectedEvent", "powerDisconnectedEvent",
                "batteryLowEvent", "batteryOkayEvent", "powerSaveModeChangedEvent"), events(app));
    }

    private static List<String> events(Application app) {
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The test's own broadcasts sit in the same list, and filtering by action keeps only
            // the relayed events.
            if ("localBroadcast".equals(intent.getAction())) {
                events.add(intent.getStringExtra("event"));
            }
        }
        return events;
    }
}
