/*
 * Keeps the driver's location flowing from a started, sticky service. On creation it registers
 * network, GPS, battery and boot receivers when the static context is set, goes foreground on API
 * 26 and above, and connects a GoogleApiClient. Once onConnected stores isConnected in the MyPref
 * preferences, checkLocationPermissions either requests fused location updates or, if GPS is off,
 * runs a location-settings check that can prompt through the static context cast to Activity. Each
 * accurate fix goes out as a local broadcast carrying latitude and longitude as strings.
 */
package com.vallelia.cabhiredriver.service;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.broadcast.BatteryEventReceiver;
import com.vallelia.cabhiredriver.receiver.GpsStateReceiver;
import com.vallelia.cabhiredriver.receiver.MobilePowerReceiver;
import com.vallelia.cabhiredriver.receiver.NetworkReceiver;
import com.vallelia.cabhiredriver.utils.AppConfig;

public class DriverLocationUpdateService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
    /**
     * The action is the class name with "LocationBroadcast" appended, e.g.
     * "...DriverLocationUpdateServiceLocationBroadcast". It is sent only through
     * LocalBroadcastManager, so listeners must register there.
     */
    public static final String ACTION_LOCATION_BROADCAST = DriverLocationUpdateService.class.getName()+"LocationBroadcast";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /**
     * Request code given to startResolutionForResult, so the prompting Activity can recognise the
     * result of the settings dialog.
     */
    static final int REQUEST_LOCATION = 199;
    private LocationRequest mLocationRequest;
    /**
     * Static and set only by setContext. onCreate registers receivers only when it is non-null,
     * and enableLoc casts it to Activity.
     */
    static Context context;

    /**
     * Each receiver is created once per service instance, so onDestroy unregisters the same
     * objects that onCreate registered.
     */
    private BatteryEventReceiver batteryEventBroadcastReciever = new BatteryEventReceiver();
    private NetworkReceiver networkReceiver = new NetworkReceiver();
    private GpsStateReceiver gpsLocationReceiver = new GpsStateReceiver();
    private MobilePowerReceiver mobileOnReceiver = new MobilePowerReceiver();

private GoogleApiClient mGoogleAPIClient;
    /**
     * Both use the MyPref file. onStartCommand reassigns pref, but editor remains the one taken in
     * onCreate.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Passes this service as both the ConnectionCallbacks and OnConnectionFailedListener listener, then builds mLocationRequest,
     * which requestLocationUpdates and enableLoc read.
     */
    private synchronized void buildGoogleClient() {

        GoogleApiClient.Builder gBuilder = new GoogleApiClient.Builder(this);
        gBuilder.addApi(LocationServices.API);
        gBuilder.addConnectionCallbacks(this);
        gBuilder.addOnConnectionFailedListener(this);
        mGoogleAPIClient = gBuilder.build();
        mGoogleAPIClient.connect();
        createLocationRequest();
    }

    /**
     * Asks for high-accuracy fixes, spaced by the AppConfig intervals (read by LocationRequest as
     * milliseconds) and only after moving AppConfig.smallestDisplacement metres.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(AppConfig.locationInterval);
        mLocationRequest.setFastestInterval(AppConfig.fastestLocationInterval);
        mLocationRequest.setSmallestDisplacement(AppConfig.smallestDisplacement);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public DriverLocationUpdateService() {
        // IntentService uses this name for its worker thread.
        super("DriverLocationUpdateService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means binding clients get no interface; the service is driven only through
        // start commands.
        return null;
    }


    @Override
    protected void onHandleIntent( Intent intent) {

    }

    @Override
    public void onLocationChanged(Location location) {

        Log.e("dkd","                                                                               ");
        Log.e("dkd","------------------------------------Location Changed-----------------------------------");

        // Fixes without accuracy, or with a radius above AppConfig.maxAccuracyRadius metres, are
        // dropped silently.
        if(location.hasAccuracy() && location.getAccuracy() <= AppConfig.maxAccuracyRadius){
            sendLocationToActivity(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Double.toString turns the coordinates into text, e.g. 12.5 becomes "12.5", so receivers must
     * parse the extras back into numbers.
     */
    private void sendLocationToActivity(Double latitude, Double longitude) {
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(LATITUDE, latitude.toString());
        intent.putExtra(LONGITUDE, longitude.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called from onConnected and from onStartCommand. Both branches share the GPS decision; on
     * API 23 and above, missing location permission returns early, so neither a settings prompt
     * nor updates happen.
     */
    protected void checkLocationPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isPermissionGranted()) {
                return;
            }

            if (!isLocationSettingEnabled()) {
                enableLoc();
            } else {
                requestLocationUpdates();
            }
        } else {
            if (!isLocationSettingEnabled()) {
                enableLoc();
            } else {
                requestLocationUpdates();
            }
        }

    }

    /**
     * Fine permission is enough on its own. Coarse is checked only when fine is missing, so either
     * one granted yields true.
     */
    private boolean isPermissionGranted() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return (permissionState == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Degrees to radians: 180.0 gives Math.PI, and 90.0 gives about 1.5708.
     */
    private static Double toRad(Double value){
        return value * Math.PI / 180;
    }

    /**
     * Order: receivers are registered only if setContext ran, then isConnected is reset, then the
     * service goes foreground, and last the client is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if(DriverLocationUpdateService.context!=null) {

            // The receivers are registered on the static context, not on this service, so their
            // registrations belong to that context.
            IntentFilter networkChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            DriverLocationUpdateService.context.registerReceiver(networkReceiver, networkChangeFilter);

            IntentFilter gpsLocationFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
            DriverLocationUpdateService.context.registerReceiver(gpsLocationReceiver, gpsLocationFilter);

            startEventListener();
            startMobileOnListener();

        }

        // isConnected is reset to false on every creation. onStartCommand then waits for this
        // instance's onConnected instead of trusting a value left from an earlier run.
        pref =getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putBoolean("isConnected",false);
        editor.commit();

        // Runs before the client is built. On API 26 and above, a service started through
        // startForegroundService must call startForeground soon, or the system stops it.
        startServiceInForegrounForOreo();

         buildGoogleClient();
    }

    /**
     * Listens for power connect and disconnect, battery low and okay, and, from API 21, power-save
     * mode changes. It dereferences the static context, so it relies on onCreate's non-null check.
     */
    private void startEventListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        }

        DriverLocationUpdateService.context.registerReceiver(batteryEventBroadcastReciever, intentFilter);
    }

    /**
     * Registers mobileOnReceiver for the boot-completed and locked-boot-completed actions on the
     * static context; like startEventListener, it needs that context to be non-null.
     */
    private void startMobileOnListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.addAction("android.intent.action.LOCKED_BOOT_COMPLETED");
        DriverLocationUpdateService.context.registerReceiver(mobileOnReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // connect is called on the client on every start. Updates are requested here only after
        // onConnected has stored isConnected as true.
        mGoogleAPIClient.connect();
        pref =this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        if(pref.getBoolean("isConnected",false)){
            checkLocationPermissions();
        }
        return START_STICKY;//START_STICKY restarts service if killed
    }

    /**
     * Applies the same either-permission rule as isPermissionGranted, repeated because enableLoc's
     * result callbacks also call here. Any exception from the fused API is printed and swallowed,
     * leaving no updates requested.
     */
    private void requestLocationUpdates() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED))
            return;
        try{
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleAPIClient,mLocationRequest, this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Setting the flag lets later onStartCommand calls go straight to checkLocationPermissions;
     * the check also runs once now.
     */
    @Override
    public void onConnected(Bundle bundle) {

        editor.putBoolean("isConnected",true);
        editor.commit();
        checkLocationPermissions();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates stop and the client disconnects with the service; the receivers onCreate
        // registered on the static context are released from it.
        if (mGoogleAPIClient.isConnected()) {
            // Removing updates needs a connected client; otherwise only disconnect runs.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleAPIClient, this);
        }
        mGoogleAPIClient.disconnect();
        if (DriverLocationUpdateService.context != null) {
            try {
                DriverLocationUpdateService.context.unregisterReceiver(networkReceiver);
                DriverLocationUpdateService.context.unregisterReceiver(gpsLocationReceiver);
                DriverLocationUpdateService.context.unregisterReceiver(batteryEventBroadcastReciever);
                DriverLocationUpdateService.context.unregisterReceiver(mobileOnReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered there: the context was set after onCreate, or has gone.
            }
        }

        Log.e("dkd","Service onDestroy");

    }

    /**
     * Checks whether the device's location settings satisfy mLocationRequest. When the status
     * needs resolution, it launches the dialog on context cast to Activity and requests updates
     * right after launching, without waiting for the user's answer. Any other status code does
     * nothing.
     */
    private void enableLoc() {

        // This branch builds a separate client on the static context, connects it, and issues the
        // settings check on it straight away.
        if(mGoogleAPIClient == null) {
            GoogleApiClient.Builder gBuilder = new GoogleApiClient.Builder(context);
            gBuilder.addApi(LocationServices.API);
            gBuilder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {

                }

                @Override
                public void onConnectionSuspended(int i) {

                    // Reconnects whenever the connection is suspended.
                    mGoogleAPIClient.connect();
                }
            });
            gBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {

                }
            });
            mGoogleAPIClient = gBuilder.build();
            mGoogleAPIClient.connect();

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);
            PendingResult<com.google.android.gms.location.LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleAPIClient, builder.build());
            result.setResultCallback(new ResultCallback<com.google.android.gms.location.LocationSettingsResult>() {
                @Override
                public void onResult(com.google.android.gms.location.LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        // the location settings need the user's resolution
                        case 6:
                            try {
                                status.startResolutionForResult((Activity) context, REQUEST_LOCATION);
                                requestLocationUpdates();
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

        }
        else {
            // Reuses the client from buildGoogleClient and the request from createLocationRequest.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);
            PendingResult<com.google.android.gms.location.LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleAPIClient, builder.build());
            result.setResultCallback(new ResultCallback<com.google.android.gms.location.LocationSettingsResult>() {
                @Override
                public void onResult(com.google.android.gms.location.LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        // the location settings need the user's resolution
                        case 6:
                            try {
                                // Guards the Activity cast; without a context, nothing is prompted
                                // and no updates are requested from here.
                                if (context != null) {
                                    status.startResolutionForResult((Activity) context, REQUEST_LOCATION);
                                    requestLocationUpdates();
                                }
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

        }

    }

    /**
     * The stored context must be an Activity for enableLoc's cast, and it must be set before the
     * service is created for onCreate to register receivers. The static field keeps it across
     * service instances.
     */
    public static void setContext(Context contextLoc) {
        context=contextLoc;
    }

    /**
     * True only when the GPS provider is on. A device with only network location enabled counts as
     * off, which sends checkLocationPermissions to enableLoc.
     */
    public boolean isLocationSettingEnabled() {
        boolean flag=false;
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            flag = true;
        return flag;
    }

    /**
     * Does nothing below API 26. Otherwise it creates the "my_channel_01" channel on every call,
     * which the system accepts for an existing id, and posts notification id 1 with an empty title
     * and text.
     */
    void startServiceInForegrounForOreo()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "my_channel_01";
            String CHANNEL_ONE_NAME = "Location Update";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ONE_ID);
            notificationBuilder.setContentTitle("");
            notificationBuilder.setContentText("");
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            startForeground(1, notificationBuilder.build());

        }
    }

}
