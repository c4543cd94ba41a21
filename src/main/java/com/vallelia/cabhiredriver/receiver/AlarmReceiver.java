/*
 * Starts the driver location service each time this receiver fires. On API 26 and above it uses a
 * foreground-service start, and below that a plain start, so the service can run from a background
 * trigger.
 */
package com.vallelia.cabhiredriver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.vallelia.cabhiredriver.service.DriverLocationUpdateService;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, new Intent(context, DriverLocationUpdateService.class));
        } else {
            context.startService(new Intent(context, DriverLocationUpdateService.class));
        }
    }
}
