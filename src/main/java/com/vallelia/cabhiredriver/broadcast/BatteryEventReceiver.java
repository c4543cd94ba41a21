/*
 * Turns five power and battery broadcasts into one app broadcast whose "event" extra names the
 * change, such as "batteryLowEvent" for a low battery. Any other action is ignored, and nothing is
 * sent for it.
 */
package com.vallelia.cabhiredriver.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class BatteryEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String event;
        if (Intent.ACTION_POWER_CONNECTED.equals(action))
            event = "powerConnectedEvent";
        else if (Intent.ACTION_POWER_DISCONNECTED.equals(action))
            event = "powerDisconnectedEvent";
        else if (Intent.ACTION_BATTERY_LOW.equals(action))
            event = "batteryLowEvent";
        else if (Intent.ACTION_BATTERY_OKAY.equals(action))
            event = "batteryOkayEvent";
        else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action))
            event = "powerSaveModeChangedEvent";
        else
            return;

        // Relayed as action "localBroadcast" with the event named after the battery action.
        Intent localIntent = new Intent();
        localIntent.setAction("localBroadcast");
        localIntent.putExtra("event", event);
        // Sent with Context.sendBroadcast, so any receiver registered for "localBroadcast" gets
        // it.
        context.sendBroadcast(localIntent);
    }
}
