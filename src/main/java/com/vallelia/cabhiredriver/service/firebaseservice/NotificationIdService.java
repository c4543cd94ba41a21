/*
 * Relays each refreshed Firebase instance-ID token to the rest of the app as a local broadcast
 * with action "registrationComplete", with the token under the extra "token".
 */
package com.vallelia.cabhiredriver.service.firebaseservice;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationIdService extends FirebaseInstanceIdService {


    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String recent_token = FirebaseInstanceId.getInstance().getToken();
        Intent intent = new Intent("registrationComplete");
        intent.putExtra("token", recent_token);
        // The broadcast stays inside this app's process, so only receivers registered with
        // LocalBroadcastManager for this action get the token.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.d("TOKEN FCM", "Refreshed token received");
    }

}
