/*
 * Shows the summary of an ended or paused journey and uploads a picture of its route map. Startup
 * reads the trip and current coordinates from the intent, adds a SupportMapFragment and shows
 * progress. When the map is ready, markers are placed, PolylineLoadTask turns the trip's snapped
 * directions into points, and the drawn route is framed. Only then is the map-loaded callback set,
 * so the snapshot taken in onMapLoaded includes the route. onSnapshotReady keeps the image as
 * Base64 and as a bitmap, and setValues fills the text views and starts one of two uploads chosen
 * by ApiUrls.baseUrl, whose results come back as alerts.
 */
package com.vallelia.cabhiredriver.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.listeners.DialogListener;
import com.vallelia.cabhiredriver.tasks.FetchTokenFromServerTask;
import com.vallelia.cabhiredriver.tasks.PolylineLoadTask;
import com.vallelia.cabhiredriver.tasks.ScreenCapture;
import com.vallelia.cabhiredriver.tasks.UploadJourneyDocumentTask;
import com.vallelia.cabhiredriver.tasks.UploadRPoolDocumentTask;
import com.vallelia.cabhiredriver.trip.RouteSnapshot;
import com.vallelia.cabhiredriver.trip.TripRecord;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AlertDialogHelper;
import com.vallelia.cabhiredriver.utils.AppConfig;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.SessionPrefs;
import com.vallelia.cabhiredriver.utils.TouchImageView;
import com.vallelia.cabhiredriver.utils.TripConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class JourneyEndDetailsActivity extends CabHireDriverActivity
        implements ApiCallback, DialogListener, View.OnClickListener, OnMapReadyCallback, PolylineLoadTask.PolylineCallback, ScreenCapture.ScreenCaptureListener, GoogleMap.OnMapLoadedCallback {

    /**
     * Read from the intent in readIntentExtras and used for the toolbar title, markers, text views
     * and uploads; onBackPressed sets it to null before leaving.
     */
    private TripRecord trip;
    private LinearLayout layout_fragment;
    private GoogleMap googleMap;
    private ImageView iv_map_route;
    /**
     * Decoded from the map snapshot in onSnapshotReady. It is shown full screen on tap and is the
     * document sent by uploadRPoolDocument, so it is null until the snapshot arrives.
     */
    private Bitmap screenShotBitmap;
    /**
     * Bound from R.id.view and made visible only in setValues, after the snapshot has been taken.
     */
    private View view;
    /**
     * Current coordinates passed in the intent, 0.0 when the extra is absent; they place the red
     * marker and are the start point handed to the polyline task.
     */
    private double latitude;
    private double longitude;
    private TextView tv_date, tv_time, tv_pickup_value, tv_drop_value, tv_distance_value;
    private TextView tv_trip_id_value, tv_car_hire_value, tv_car_use_vale, tv_trip_distance_value, tv_pickup_date_time,
            tv_drop_date_time, tv_travel_id_value;

    /**
     * Receives the token in onTokenFetched before the bitmap upload starts.
     */
    SessionPrefs sessionManager;
    /**
     * The same snapshot as Base64 text, sent by executeUploadDocRequest.
     */
    String screenCaptureBase64;
    /**
     * The request code comes back in onTokenFetched, which then uploads screenShotBitmap. The only
     * caller is setValues, so the bitmap is already set when the token arrives.
     */
    void fetchUploadToken(int requestCode) {
        new FetchTokenFromServerTask(this, app, requestCode, this).execute();
    }

    /**
     * The fragment is added into layout_fragment and answers through onMapReady. getMapAsync
     * delivers the map asynchronously, so nothing that touches googleMap may run before that
     * callback.
     */
    private void showMapFragment() {
        SupportMapFragment supportFragment = new SupportMapFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(layout_fragment.getId(), supportFragment, SupportMapFragment.class.getSimpleName());
        fragmentTransaction.commit();
        supportFragment.getMapAsync(this);
    }

    /**
     * Needs googleMap set, so it runs only from onMapReady. The four markers are the journey
     * start, the actual pickup and drop (titled with the booked addresses) and the position from
     * the intent; the polyline then starts from that same position.
     */
    private void drawRouteOnEndJourney() {
        Log.e("dkd", "screenshot drawRouteOnEndJourney");
        addMarker(trip.getJourneyStartPointLat(), trip.getJourneyStartPointLng(), "", R.drawable.green_pointer);
        addMarker(trip.getActualTripStartPointLat(), trip.getActualTripStartPointLan(), trip.getPickupAddress(), R.drawable.location_start);
        addMarker(trip.getActualTripEndPointLat(), trip.getActualTripEndPointLan(), trip.getDropAddress(), R.drawable.location_end_pointer);
        addMarker(String.valueOf(latitude), String.valueOf(longitude), "", R.drawable.red_pointer);
        processSnappedPoints(latitude, longitude, trip.getSnappedDirections());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only SecurityException is caught. If a step throws it, the later steps are skipped,
        // including the route drawing.
        try {
            Log.e("dkd", "screenshot onMapReady");
            this.googleMap = googleMap;
            googleMap.setMyLocationEnabled(true);
            googleMap.setTrafficEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            drawRouteOnEndJourney();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * PolylineLoadTask works from the start point and the trip's snapshot map and hands the
     * finished list to onPolylineReady.
     */
    private void processSnappedPoints(double startLat, double startLng, HashMap<String, RouteSnapshot> routeSnapshotHashMap) {
        Log.e("dkd", "dkd processSnappedPoints lat-" + startLat);
        new PolylineLoadTask(new LatLng(startLat, startLng), routeSnapshotHashMap, this).execute();
    }

    @Override
    public void onPolylineReady(ArrayList<LatLng> processedPoints) {
        Log.e("dkd", "screenshot onFinishSnappedPointsProcessing");
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(7);
        polylineOptions.color(getResources().getColor(android.R.color.black));
        polylineOptions.addAll(processedPoints);
        googleMap.addPolyline(polylineOptions);
        Log.e("dkd", "screenshot onFinishSnappedPointsProcessing after");
        zoomRoute(googleMap, processedPoints);
        // Registering this activity only now lets onMapLoaded() start the capture once the route
        // is drawn and the camera fitted, not before.
        this.googleMap.setOnMapLoadedCallback(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Chosen after the toolbar is set up, replacing the empty title: the paused status gives
        // the paused text, any other status the ended text. getJourneyStatus must not be null
        // here.
        String title = getString(trip.getJourneyStatus().equals(TripConstants.pauseJourneyStatus)
                ? R.string.joureney_paused : R.string.joureney_ended);
        getSupportActionBar().setTitle(title);
    }

    private void bindViews() {
        view = findViewById(R.id.view);
        iv_map_route = findViewById(R.id.iv_maprouteview);
        tv_date = findViewById(R.id.tv_date);
        tv_time = findViewById(R.id.tv_time);

        tv_pickup_value = findViewById(R.id.tv_pickup_value);
        tv_drop_value = findViewById(R.id.tv_drop_value);
        tv_distance_value = findViewById(R.id.tv_distance_value);

        tv_trip_id_value = findViewById(R.id.tv_trip_id_value);
        tv_car_hire_value = findViewById(R.id.tv_car_hire_value);
        tv_car_use_vale = findViewById(R.id.tv_car_use_vale);
        tv_trip_distance_value = findViewById(R.id.tv_trip_distance_value);
        tv_pickup_date_time = findViewById(R.id.tv_pickup_date_time);
        tv_drop_date_time = findViewById(R.id.tv_drop_date_time);
        tv_travel_id_value = findViewById(R.id.tv_travel_id_value);

        layout_fragment = findViewById(R.id.layout_fragment);
    }

    /**
     * Called once, from onSnapshotReady. Removing the views under layout_fragment takes the live
     * map off screen now that its picture is in iv_map_route.
     */
    private void setValues(TripRecord trip, String screenCaptureBase64) {
        Log.e("dkd", "JourneyEndDetailsActivity setValues-" + trip.getTripEndTime());
        layout_fragment.removeAllViews();
        view.setVisibility(View.VISIBLE);
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(trip.getJourneyEndTime());
        // The pattern yields three space-separated parts: day-month-year, clock time and the AM/PM
        // marker, which go to tv_date and tv_time. If splitting gives fewer parts, the index error
        // is caught and the whole string goes to tv_date with "-" as the time.
        String date = DateFormat.format("dd-MM-yyyy hh:mm:ss aa", calendar).toString();
        try {
            tv_date.setText(date.split(" ")[0]);
            tv_time.setText(date.split(" ")[1] + " " + date.split(" ")[2]);
        } catch (Exception e) {
            tv_date.setText(date);
            tv_time.setText("-");
        }

        // For the "Inside" journey type, compared trimmed and ignoring case, the booked addresses
        // are shown; any other type shows the actual pickup and drop addresses. A null journey
        // type throws here.
        if (trip.getJourneyType().trim().equalsIgnoreCase("Inside"))
            tv_pickup_value.setText(trip.getPickupAddress());
        else
            tv_pickup_value.setText(trip.getActualPickupAddress());

        if (trip.getJourneyType().trim().equalsIgnoreCase("Inside"))
            tv_drop_value.setText(trip.getDropAddress());
        else
            tv_drop_value.setText(trip.getActualDropAddress());

        tv_pickup_date_time.setText(trip.getTripStartTime());
        tv_drop_date_time.setText(trip.getTripEndTime());

        // Trip distance and whole-journey distance are each formatted by AppUtils and given a KMS
        // suffix.
        tv_trip_distance_value.setText(AppUtils.formatKilometers(trip.getTotalTripDist()) + " KMS");
        tv_distance_value.setText(AppUtils.formatKilometers(trip.getTotalJourneyDist()) + " KMS");

        tv_trip_id_value.setText(trip.getTripID());
        tv_car_hire_value.setText(trip.getJourneyType());
        tv_car_use_vale.setText(trip.getContractType());
        tv_travel_id_value.setText(trip.getTravelID());

        // Car hire backend takes the Base64 snapshot directly; the other backend needs a token first
        if (ApiUrls.baseUrl.equalsIgnoreCase("https://cabs.example/vendor/api/")) {
            Log.e("dkd", "dkd executeUploadDocRequest");
            executeUploadDocRequest(trip, screenCaptureBase64);
        }else{
            Log.e("dkd", "dkd executeUploadDocRequestRPool");
            // Request code 114 returns through onTokenFetched. That backend receives the decoded
            // bitmap instead of the Base64 string.
            fetchUploadToken(114);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppConfig.debugEnabled is off for this screen and turned back on in onBackPressed. The
        // layout must be set before readIntentExtras, because it calls initialize, which binds
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_end_details);
        sessionManager = new SessionPrefs(this);
        AppConfig.debugEnabled = false;
        readIntentExtras();
    }

    /**
     * Builds bounds containing every route point and moves the camera to them with 50 pixels of
     * padding. A null map or a null or empty list returns early, since
     * LatLngBounds.Builder.build() needs at least one point.
     */
    private void zoomRoute(GoogleMap googleMap, List<LatLng> lstLatLngRoute) {
        Log.e("dkd", "screenshot zoomRoute");
        if (googleMap == null || lstLatLngRoute == null || lstLatLngRoute.isEmpty()) return;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLngPoint : lstLatLngRoute) {
            boundsBuilder.include(latLngPoint);
        }
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
        Log.e("dkd", "screenshot moveCamera");
    }

    @Override
    public void onMapLoaded() {
        Log.e("dkd", "screenshot onMapLoaded");
        captureScreen();
    }

    /**
     * Coordinates arrive as strings and go through Double.parseDouble; a non-numeric value throws
     * NumberFormatException, which the SecurityException catch in onMapReady does not stop. An
     * empty title is given to the two unlabeled markers.
     */
    private void addMarker(String lat, String lng, String title, int markerResource) {
        LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(title);
        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(markerResource));
        googleMap.addMarker(markerOptions);
    }

    /**
     * ScreenCapture builds the snapshot callback, which hands the image bytes to onSnapshotReady.
     */
    private void captureScreen() {
        Log.e("dkd", "screenshot captureScreen");
        ScreenCapture screenCapture = new ScreenCapture();
        googleMap.snapshot(screenCapture.createSnapshotCallback(this));
    }

    @Override
    public void onSnapshotReady(byte[] bytes) {
        Log.e("dkd", "dkd onSnapshotReady");
        hideProgress();
        screenCaptureBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        screenShotBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        iv_map_route.setImageBitmap(screenShotBitmap);

        iv_map_route.setOnClickListener(this);
        setValues(trip, screenCaptureBase64);
    }

    /**
     * requestFeature must run before setContentView, since Android rejects window features once
     * content is set; the window is then stretched to fill the screen, and Done dismisses it.
     */
    private void showMapDialog(Bitmap bitmap_map) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_journey_end_detail);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TouchImageView iv_map = dialog.findViewById(R.id.iv_map);
        Button btn_done = dialog.findViewById(R.id.btn_done);

        iv_map.setImageBitmap(bitmap_map);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Upload used when the car-hire base URL is active: trip ID, travel ID and the Base64 image
     * under request code 114, answered through onSuccess or onError.
     */
    private void executeUploadDocRequest(TripRecord tripDetails, String documentBase64) {
        showProgress();
        UploadJourneyDocumentTask uploadDocTask = new UploadJourneyDocumentTask(app, 114, this);
        uploadDocTask.setDocumentParams(tripDetails.getTripID(), tripDetails.getTravelID(), documentBase64);
        uploadDocTask.execute();
    }

    /**
     * Runs from onTokenFetched after the token is stored. The IDs go in as travel ID then trip ID,
     * the reverse of executeUploadDocRequest, and the document is the bitmap rather than Base64
     * text.
     */
    private void uploadRPoolDocument(TripRecord tripDetails, Bitmap document) {
        Log.e("dkd", "dkd executeUploadDocRequestRPool");
        showProgress();
        UploadRPoolDocumentTask uploadDocTask = new UploadRPoolDocumentTask(app, 114, this);
        uploadDocTask.setDocumentParams(tripDetails.getTravelID(), tripDetails.getTripID(), document);
        uploadDocTask.execute();
    }

    /**
     * The trip comes as a Serializable extra under TripConstants.tripDataKey; missing coordinates
     * default to 0.0. initialize runs last so that setupToolbar can read the trip.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        trip = (TripRecord) intent.getSerializableExtra(TripConstants.tripDataKey);
        latitude = intent.getDoubleExtra("latitude", 0.0);
        longitude = intent.getDoubleExtra("longitude", 0.0);
        initialize();
    }

    private void showAlert(String title, String message) {
        AlertDialogHelper dialogHelper = new AlertDialogHelper(this, this);
        dialogHelper.showMessage(title, message);
    }

    /**
     * Views must be bound before showMapFragment, which uses the id of layout_fragment. The
     * progress shown here stays up until onSnapshotReady.
     */
    private void initialize() {
        setupToolbar();
        bindViews();
        showMapFragment();
        showProgress();
    }

    @Override
    public void onSuccess(Object resultObject, int requestCode) {
        hideProgress();
        String message, title;
        if (resultObject == null || !(resultObject instanceof String)) {
            AppUtils.logAppException("JourneyEndDetailsActivity Taskcompletion Error");
            title = "Error";
            message = getString(R.string.alert_some_went_wrong);
        } else {
            title = "Alert";
            message = (String) resultObject;
        }
        showAlert(title, message);
    }

    @Override
    public void onTokenFetched(String token, int requestCode) {
        sessionManager.setSessionToken(token);
        uploadRPoolDocument(trip, screenShotBitmap);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_maprouteview:
                showMapDialog(screenShotBitmap);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AppConfig.debugEnabled = true;
        trip = null;
        Intent intent = new Intent(JourneyEndDetailsActivity.this, HomeActivity_.class);
        intent.putExtra(TripConstants.clearPreviousTripAction, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onTripsFetched(List<?> trips, int requestCode) {
        hideProgress();
    }

    @Override
    public void onDialogAction(int requestCode) {
    }

    @Override
    public void onError(String message, int requestCode) {
        hideProgress();
        showAlert("Error", message);
    }
}
