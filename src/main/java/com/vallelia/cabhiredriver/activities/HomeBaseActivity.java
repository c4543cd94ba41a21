/*
 * Finds the driver's position for the home screen and keeps it tracked in the background.
 * attachView stores the HomeView and builds a Play services client. Once that client connects,
 * onConnected checks the permission and then the location settings. onResult either starts
 * tracking or opens the settings dialog, whose answer comes back through onActivityResult.
 * startLocationTracking requests fused updates, schedules a repeating alarm to AlarmReceiver and
 * runs a ten-second timer that tells HomeView whether a fix was found, while positions broadcast
 * by DriverLocationUpdateService refresh the coordinate fields.
 */
package com.vallelia.cabhiredriver.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.receiver.AlarmReceiver;
import com.vallelia.cabhiredriver.service.DriverLocationUpdateService;
import com.vallelia.cabhiredriver.utils.AppConfig;
import com.vallelia.cabhiredriver.views.HomeView;

public class HomeBaseActivity extends CabHireDriverActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>, LocationListener {

    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    private HomeView homeView;
    /**
     * When true, a successful settings check only re-requests updates instead of restarting full
     * tracking. It starts false.
     */
    protected boolean requestingUpdates = false;
    /**
     * Latest known fix, taken from getLastLocation or the service broadcast. The timer in
     * startLocationTracking waits for it to be non-null.
     */
    protected Location lastLocation;
    private CountDownTimer locationTimer;
    private BroadcastReceiver locationReceiver;
    Context context = this;
    protected Location location;
    protected double latitude;
    protected double longitude;

    /**
     * Returns true when either fine or coarse location is granted. Otherwise it asks for both
     * under request code 1, answered in onRequestPermissionsResult, and returns false.
     */
    private boolean ensureLocationPermission() {

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);

            return false;
        }

        return true;
    }

    /**
     * Schedules a repeating wakeup broadcast to AlarmReceiver, first firing immediately and then
     * every AppConfig.alarmInterval ms.
     */
    private void scheduleAlarm() {

        // Hands this activity to the service as its context before the alarm can first fire.
        DriverLocationUpdateService.setContext(this);

        // Construct an intent that will execute the AlarmReceiver
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Check whether the alarm is already scheduled
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
                (PendingIntent.FLAG_NO_CREATE));
        // With FLAG_NO_CREATE a null result means no matching PendingIntent exists. A non-null one
        // means the alarm is already set, so no second alarm is added.
        boolean alarmUp = (pIntent != null);

        if (!alarmUp) {
            // Create a PendingIntent to be triggered when the alarm goes off
            final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                    0);

            long firstMillis = SystemClock.elapsedRealtime(); // alarm is set right away
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstMillis, AppConfig.alarmInterval, alarmIntent);
        }

    }

    private void startLocationTracking() {

        requestLocationUpdates();
        scheduleAlarm();

        // Rechecked because requestLocationUpdates may only have started a permission request.
        // Without a grant, getLastLocation would throw SecurityException.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        // Cancels a timer from an earlier call so that two timers never report at once.
        if (locationTimer != null) {
            locationTimer.cancel();
        }

        homeView.showLocationProgress();

        requestLocationUpdates();

        // Ticks about once a second for at most ten seconds. On the first tick where a provider is
        // on and lastLocation is set, it copies the fix, stops and reports success. If every
        // provider is off, it stops and rechecks settings. If neither happens in time, onFinish
        // reports the not-found error.
        locationTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (isLocationEnabled()) {
                    if (lastLocation != null) {
                        location = lastLocation;
                        updateLocation(location);
                        locationTimer.cancel();
                        homeView.onLocationFound();
                    }
                } else {
                    locationTimer.cancel();
                    checkLocationSettings();
                }
            }

            public void onFinish() {
                locationTimer.cancel();
                homeView.onLocationError(getString(R.string.error_location_not_found));
            }
        };

        locationTimer.start();

    }

    /**
     * Ignores null so that a missing fix never clears the stored coordinates.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            this.location = location;
            this.latitude = this.location.getLatitude();
            this.longitude = this.location.getLongitude();
        }
    }

    /**
     * Connection results arrive later through onConnected or onConnectionFailed, so
     * locationRequest already exists by the time checkLocationSettings uses it.
     */
    private synchronized void buildApiClient() {

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();

        apiClient.connect();

        createLocationRequest();
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();

        locationRequest.setInterval(AppConfig.locationInterval);
        locationRequest.setFastestInterval(AppConfig.fastestLocationInterval);
        locationRequest.setSmallestDisplacement(AppConfig.smallestDisplacement);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Coordinates arrive as string extras "latitude" and "longitude". A missing or non-numeric
     * value makes parseDouble throw. The receiver is kept so that onDestroy unregisters it.
     */
    void registerLocationReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String latitude = intent.getStringExtra("latitude");
                String longitude = intent.getStringExtra("longitude");
                Location location = new Location("");
                location.setLatitude(Double.parseDouble(latitude));
                location.setLongitude(Double.parseDouble(longitude));
                // Setting lastLocation lets a running timer in startLocationTracking succeed on
                // its next tick.
                lastLocation = location;
                updateLocation(lastLocation);
                homeView.onLocationUpdated();


            }
        }, new IntentFilter(DriverLocationUpdateService.ACTION_LOCATION_BROADCAST));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        disconnectApiClient();
    }

    protected void disconnectApiClient() {
        if (isApiConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Dereferences apiClient, so attachView must have run first. onDestroy reaches this through
     * disconnectApiClient.
     */
    protected boolean isApiConnected() {
        return apiClient.isConnected();
    }

    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // True if any one of the GPS, network or passive providers is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {

        final Status status = locationSettingsResult.getStatus();
        locationSettingsResult.getLocationSettingsStates();

        switch (status.getStatusCode()) {
            case 0: // success

                // Same branching as onActivityResult, so an accepted settings dialog continues
                // exactly like a direct success.
                if (requestingUpdates) {
                    requestLocationUpdates();
                } else {
                    startLocationTracking();
                }

                break;
            case 6: // resolution required

                try {
                    status.startResolutionForResult(this, 1001);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

                break;
            case 8502: // settings change unavailable
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // apiClient stays null until attachView runs. After that, a disconnected client is
        // reconnected, which leads through onConnected to a fresh settings check.
        if (apiClient != null) {
            if (!isApiConnected()) {
                connectApiClient();
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onLocationChanged(Location location) {
        // Reacts only when every provider has been switched off. The fix passed in is not stored
        // here; positions reach the screen through the service broadcast.
        if (!isLocationEnabled()) {
            checkSettingsIfPermitted();
        }
    }

    public void stopTracking(Context context) {

        // Stops the service and cancels the alarm. It uses the same intent and request code 0 as
        // scheduleAlarm, so the PendingIntent matches the one scheduled.
        Intent service = new Intent(getBaseContext(), DriverLocationUpdateService.class);
        stopService(service);
        Intent intent = new Intent(context, AlarmReceiver.class);
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarm.cancel(alarmIntent);
        // Also cancelled itself, so scheduleAlarm's no-create check finds none and schedules again.
        alarmIntent.cancel();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == 1001) {

            // RESULT_OK continues like a successful settings check, cancelling the dialog closes
            // the activity, and any other result is ignored.
            if (resultCode ==RESULT_OK) {

                if (requestingUpdates) {
                    requestLocationUpdates();
                } else {
                    startLocationTracking();
                }

            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Rechecks settings only when either permission was granted; after a refusal the check
        // would lead back to the permission request.
        if (requestCode == 1 && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            checkLocationSettings();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        checkSettingsIfPermitted();

    }


    protected void connectApiClient() {
       apiClient.connect();
    }

    protected void requestLocationUpdates() {
        try {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 1);
                return;
            }

            // Without permission, this requests both permissions under code 1 and returns without
            // subscribing. Any exception from the call is only logged.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing unless the client is connected. When it is, it removes the fused updates and
     * also stops the service and the alarm through stopTracking.
     */
    protected void stopLocationUpdates() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                try {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                    stopTracking(this);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * Entry point for subclasses. The view is stored before the client is built, because the
     * client's callbacks lead to homeView.
     */
    protected void attachView(HomeView view) {
        this.homeView = view;

        buildApiClient();
    }

    protected void checkLocationSettings() {
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationServices.SettingsApi.checkLocationSettings(apiClient,
                builder.build()).setResultCallback(this);
    }

    protected void checkSettingsIfPermitted() {

        // Runtime permissions exist only from API 23, so earlier versions go straight to the
        // settings check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ensureLocationPermission()) {
                checkLocationSettings();
            }
        } else {
            checkLocationSettings();
        }

    }

}
