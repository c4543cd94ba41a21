// Stand-in for Firebase's FirebaseInstanceId: the Firebase SDK isn't served here.
// The device token is made on the device (a random UUID-based string) and kept in the app's
// SharedPreferences. As with the real SDK, getToken() answers null while no token is available:
// the first call makes and stores the token, then hands it out the way Firebase does, by starting
// the app's FirebaseInstanceIdService (the service handling com.google.firebase.INSTANCE_ID_EVENT)
// whose onTokenRefresh reads it; later calls return it. Under Robolectric the started service is
// recorded, not run: a test runs it (e.g. Robolectric.buildService(...).create().startCommand(0, 1)).
package com.google.firebase.iid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public class FirebaseInstanceId {

    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static volatile Context appContext;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The stored token; null when there is none yet (a token is then made and announced) or no
     * application is running.
     */
    public String getToken() {
        Context context = context();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (this) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            token = id.substring(0, 11) + ":" + UUID.randomUUID().toString().replace("-", "") + id;
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        announce(context);
        return null;
    }

    private static void announce(Context context) {
        Intent intent = new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty() && services.get(0).serviceInfo != null) {
            intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        }
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // no service to tell (or not allowed from the background): the token is still stored
        }
    }

    /** The running application (fresh in every Robolectric test), else the one a service gave. */
    private static Context context() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application instanceof Application) {
                return (Application) application;
            }
        } catch (Exception e) {
            // no application in this process
        }
        return appContext;
    }
}
