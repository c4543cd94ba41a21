/*
 * Turns system connectivity changes into an app broadcast that says whether a network is connected
 * now, as judged by AppUtils.isNetworkAvailable.
 */
package com.vallelia.cabhiredriver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.vallelia.cabhiredriver.utils.AppUtils;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Intent localIntent = new Intent();
            localIntent.setAction("localBroadcast");
            // The event comes from the active network's state at delivery time, not from the
            // intent's extras; having no active network counts as off.
            if (AppUtils.isNetworkAvailable(context))
                localIntent.putExtra("event", "networkOnEvent");
            else
                localIntent.putExtra("event", "networkOffEvent");
            // Relayed as action "localBroadcast" with event networkOnEvent or networkOffEvent.
            context.sendBroadcast(localIntent);
        }
    }
}
