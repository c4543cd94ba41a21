/*
 * Shows the driver's current trip and moves the journey through its statuses, keeping the buttons,
 * map and ETA in step with the trip's Firebase record. The trip comes from the intent, or from a
 * token request followed by a trips request. showTrip fills the views and, once the trip's points
 * are known, registers for the record. onTripDataChanged or onTripNotFound then sets
 * journeyStatus. A click either runs a server task whose answer writes the record, opens the OTP
 * screen whose result geocodes the current fix before the status changes, or changes the status at
 * once. While TripConstants.tripActive holds, every fix inherited from HomeBaseActivity is stored
 * for the distance and sent to the server.
 */
package com.vallelia.cabhiredriver.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.adapter.MenuAdapter;
import com.vallelia.cabhiredriver.directions.DirectionsController;
import com.vallelia.cabhiredriver.directions.DirectionsControllerFactory;
import com.vallelia.cabhiredriver.distance.DistanceCalculateDb;
import com.vallelia.cabhiredriver.listener.TripDataListener;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.listeners.DialogCallback;
import com.vallelia.cabhiredriver.listeners.DialogListener;
import com.vallelia.cabhiredriver.service.ETACalculationService;
import com.vallelia.cabhiredriver.service.firebaseservice.TripFirebaseManager;
import com.vallelia.cabhiredriver.tasks.AddressDistanceTask;
import com.vallelia.cabhiredriver.tasks.DriverTravelsDetailsTask;
import com.vallelia.cabhiredriver.tasks.EndJourneyTask;
import com.vallelia.cabhiredriver.tasks.FetchTokenFromServerTask;
import com.vallelia.cabhiredriver.tasks.GeocodingTask;
import com.vallelia.cabhiredriver.tasks.LogoutTask;
import com.vallelia.cabhiredriver.tasks.RPoolLocationTask;
import com.vallelia.cabhiredriver.tasks.StartJourneyTask;
import com.vallelia.cabhiredriver.trip.ApiResponse;
import com.vallelia.cabhiredriver.trip.RouteEndpoints;
import com.vallelia.cabhiredriver.trip.RouteInfo;
import com.vallelia.cabhiredriver.trip.TripDetails;
import com.vallelia.cabhiredriver.trip.TripRecord;
import com.vallelia.cabhiredriver.utils.AlertDialogHelper;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppConfig;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.DateUtils;
import com.vallelia.cabhiredriver.utils.MockLocationDialog;
import com.vallelia.cabhiredriver.utils.SessionPrefs;
import com.vallelia.cabhiredriver.utils.TripConstants;
import com.vallelia.cabhiredriver.views.HomeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen and the journey workflow. HomeActivity_ binds the views of activity_home and then
 * calls initActivityState(). The trip's Firebase record (trips/travelId) decides the buttons, so a
 * journey under way survives a restart of the screen: no record shows Start Journey;
 * Started/Resumejourney show Start Trip and Pause Journey; Pausejourney shows Resume Journey;
 * Enroute/Resumetrip show End Trip and Pause Trip; Pausetrip shows Resume Trip; Endtrip shows End
 * Journey.
 */
public class HomeActivity extends HomeBaseActivity implements HomeView, TripDataListener,
        DirectionsController.DirectionsCallback, DialogCallback, ApiCallback, View.OnClickListener {

    /**
     * Request codes tell onSuccess and onError which task answered. They are all distinct, so each
     * answer reaches one case.
     */
    private static final int REQ_TOKEN = 201, REQ_TRIPS = 202, REQ_START_JOURNEY = 203, REQ_END_JOURNEY = 204,
            REQ_LOCATION = 205, REQ_PICKUP_ADDRESS = 206, REQ_DROP_ADDRESS = 207, REQ_LOGOUT = 208,
            REQ_TRIP_POINTS = 209, REQ_START_TRIP_OTP = 301, REQ_END_TRIP_OTP = 302, REQ_MOCK_LOCATION = 401;
    /**
     * Every journey button. initActivityState attaches the click listener to each, and showButtons
     * hides any not passed to it, so a new button belongs here and in onClick.
     */
    private static final int[] BUTTON_IDS = {R.id.btn_start_journey, R.id.btn_resume_journey, R.id.btn_start_trip,
            R.id.btn_resume_trip, R.id.btn_pause_trip, R.id.btn_end_trip, R.id.btn_pause_journey, R.id.btn_end_journey};

    // Bound by HomeActivity_ from activity_home.
    TextView driverNameText, driverNumberText, employeeNameText, pickUpAddressText, fromDateText, fromTimeText,
            pickUpText, releaseAddressText, distanceText, tripIdText, journeyTypeText, carUseLabel,
            contractTypeText, etaText, estimatedDistanceLabel, travelIdText, errorText, versionText;
    /**
     * The first four are the rows holding the buttons; showButtons hides a row when none of its
     * children is visible.
     */
    LinearLayout startTripLayout, startJourneyLayout, endTripLayout, endJourneyLayout, contentLayout;
    Button startJourneyButton, resumeJourneyButton, startTripButton, resumeTripButton, pauseTripButton,
            endTripButton, pauseJourneyButton, endJourneyButton;
    ListView drawerListView;
    ImageView bottomSheetArrow, phoneIcon, returnTripIcon;
    ProgressBar progressBar;
    FrameLayout mapContainer;

    /**
     * Null until it comes from the intent or from the fetched list. buildRouteEndpoints reads it
     * without a check, so route requests must wait for it.
     */
    private TripDetails trip;
    /**
     * Set when Start Journey succeeds or when a Firebase record arrives. changeStatus and the OTP
     * answers write into it, so it must be set before any of them runs.
     */
    private TripRecord tripRecord;
    /**
     * Null until the trip's Firebase record (or its absence) is known, "" when there is none.
     */
    private String journeyStatus;
    /**
     * tripTime carries the OTP's server time from onActivityResult to the geocoding answer in
     * onSuccess.
     */
    private String travelId, tripTime;
    /**
     * Computed when End Journey is clicked, then stored in the record by endJourney once the
     * server answers.
     */
    private double journeyKms;
    private SessionPrefs session;
    private DistanceCalculateDb distanceDb;
    private ETACalculationService etaService;
    private DirectionsController directions;
    /**
     * Stays null until onMapReady, and every map method checks for that first.
     */
    private GoogleMap googleMap;
    /**
     * Replaced on each markRoutePoints call; it stays null when there is no fix, because addMarker
     * returns null for a blank latitude.
     */
    private Marker driverMarker;
    /**
     * Created on the first mock fix and then reused for every later one.
     */
    private MockLocationDialog mockDialog;

    /**
     * Runs once every view field is bound.
     */
    void initActivityState() {
        session = new SessionPrefs(this);
        distanceDb = new DistanceCalculateDb(this);
        etaService = new ETACalculationService(this);
        // Route answers come back to this activity through onRouteReady, onNoRoutes and onTimeout.
        directions = DirectionsControllerFactory.create(this, this);
        // The standard server sends numeric statuses; the carbooking vendor base keeps the names.
        if (!ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
            TripConstants.resetStatusCodes();
        }
        driverNameText.setText(session.getDriverName());
        driverNumberText.setText(session.getMobileNo());
        PackageInfo packageInfo = AppUtils.getAppPackageInfo(this);
        // Falls back to "-" when the package info can't be read.
        versionText.setText(getString(R.string.version_label, packageInfo == null ? "-" : packageInfo.versionName));
        setupMenu();
        setupMap();
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // With no arguments every button and row is hidden until the journey status is known.
        showButtons();
        // A new journey starts without the stored points and totals of the previous one.
        if (getIntent().getBooleanExtra(TripConstants.clearPreviousTripAction, false)) {
            distanceDb.clearAll();
        }
        trip = (TripDetails) getIntent().getSerializableExtra(TripConstants.travelDetailsForDriverAction);
        // A trip handed in is shown at once; otherwise the token and trips requests run first.
        if (trip != null) {
            showTrip();
        } else {
            fetchTrip();
        }
        attachView(this);
        registerLocationReceiver();
    }

    private void setupMenu() {
        MenuAdapter menuAdapter = new MenuAdapter(this);
        menuAdapter.setItems(new int[]{R.drawable.ic_menu_trips, R.drawable.ic_menu_logout},
                new String[]{getString(R.string.menu_trips), getString(R.string.menu_logout)});
        drawerListView.setAdapter(menuAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the Trips item and any other position is Logout, matching the two
                // items set above.
                if (position == 0) {
                    startActivity(new Intent(HomeActivity.this, TripsListActivity.class));
                } else {
                    showProgress();
                    // The answer reaches onSuccess as REQ_LOGOUT, or onError.
                    new LogoutTask(app, REQ_LOGOUT, HomeActivity.this, session.getMobileNo()).execute();
                }
            }
        });
    }

    private void setupMap() {
        // The map fragment is added in code, and getMapAsync delivers the map later. Routes that
        // arrive before then are not drawn.
        SupportMapFragment mapFragment = new SupportMapFragment();
        getSupportFragmentManager().beginTransaction()
                .add(mapContainer.getId(), mapFragment, SupportMapFragment.class.getSimpleName()).commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
            }
        });
    }

    /**
     * A trip without points (an Outside trip) gets them geocoded from its addresses first
     * (REQ_TRIP_POINTS), then its distance, ETA and route follow from them.
     */
    private void showTrip() {
        travelId = trip.getTravelId();
        session.setDriverName(trip.getDriverName());
        driverNameText.setText(session.getDriverName());
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        employeeNameText.setText(trip.getEmployeeName());
        pickUpAddressText.setText(trip.getPickUpAddress());
        fromDateText.setText(DateUtils.formatDate(trip.getFromDate(), "dd-MM-yyyy"));
        fromTimeText.setText(DateUtils.toTimeOnly(trip.getFromDate()));
        pickUpText.setText(trip.getPickUpAddress());
        releaseAddressText.setText(trip.getReleaseAddress());
        tripIdText.setText(trip.getTripId());
        travelIdText.setText(travelId);
        journeyTypeText.setText(trip.getJourneyType());
        contractTypeText.setText(trip.getContractType());
        etaText.setText("-");
        // The exact text "0.0" as the start latitude marks a trip without points.
        if (trip.getStartPointLat().equals("0.0")) {
            // The answer arrives in onSuccess as REQ_TRIP_POINTS, which writes the points into
            // trip and then calls showDistance.
            new AddressDistanceTask(this, app, this, REQ_TRIP_POINTS).execute(trip.getPickUpAddress(), trip.getReleaseAddress());
        } else {
            showDistance();
        }
    }

    /**
     * Every TripFirebaseManager write needs setTripDataListener first, so it is set as soon as the
     * trip's points are known.
     */
    private void showDistance() {
        // The distance between the start and end points, asked for in kms and shown with a " KM"
        // suffix.
        distanceText.setText(AppUtils.calculateDistance(trip.getStartPointLat(), trip.getStartPointLng(),
                trip.getEndPointLat(), trip.getEndPointLng(), "kms") + " KM");
        // From here on the record, or its absence, arrives through onTripDataChanged or
        // onTripNotFound under this travelId.
        TripFirebaseManager.getFirebaseManager().setTripDataListener(this, travelId);
    }

    /**
     * No trip handed in: the first of the driver's trips, fetched as the trips list fetches them.
     */
    private void fetchTrip() {
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        // The chain continues in onTokenFetched, which requests the trips, and then in
        // onTripsFetched.
        new FetchTokenFromServerTask(this, app, REQ_TOKEN, this).execute();
    }

    /**
     * Shows only the given buttons; a row of buttons shows while any of its buttons does.
     */
    private void showButtons(int... shown) {
        // For example, showButtons(R.id.btn_resume_trip) shows only Resume Trip, and of the rows
        // only the one containing it.
        List<Integer> shownIds = new ArrayList<>();
        for (int id : shown) {
            shownIds.add(id);
        }
        for (int id : BUTTON_IDS) {
            findViewById(id).setVisibility(shownIds.contains(id) ? View.VISIBLE : View.GONE);
        }
        for (LinearLayout row : new LinearLayout[]{startJourneyLayout, startTripLayout, endTripLayout, endJourneyLayout}) {
            int visibility = View.GONE;
            // A row counts as shown if any child is visible, whether or not that child is a
            // button.
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
                    visibility = View.VISIBLE;
                }
            }
            row.setVisibility(visibility);
        }
    }

    /**
     * Matches ignore case. A null journeyStatus matches nothing, because equalsIgnoreCase(null) is
     * false.
     */
    private boolean statusIs(String... statuses) {
        for (String status : statuses) {
            if (status.equalsIgnoreCase(journeyStatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True from Start Trip until End Trip. It makes the drop point the destination and picks the
     * end-point icon.
     */
    private boolean isTripStarted() {
        return statusIs(TripConstants.enrouteStatus, TripConstants.pauseTripStatus, TripConstants.resumeTripStatus,
                TripConstants.endTripStatus);
    }

    /**
     * A journey is under way from Start Journey until End Journey.
     */
    private void setJourneyStatus(String status) {
        journeyStatus = status;
        // This static flag gates onLocationUpdated. It is true for every non-empty status except
        // End Journey, so fixes are still stored during Pausejourney and Pausetrip.
        TripConstants.tripActive = !AppUtils.isEmpty(status) && !statusIs(TripConstants.endJourneyStatus);
        if (statusIs(TripConstants.startedStatus, TripConstants.resumeJourneyStatus)) {
            showButtons(R.id.btn_start_trip, R.id.btn_pause_journey);
        } else if (statusIs(TripConstants.pauseJourneyStatus)) {
            showButtons(R.id.btn_resume_journey);
        } else if (statusIs(TripConstants.enrouteStatus, TripConstants.resumeTripStatus)) {
            showButtons(R.id.btn_end_trip, R.id.btn_pause_trip);
        } else if (statusIs(TripConstants.pauseTripStatus)) {
            showButtons(R.id.btn_resume_trip);
        } else if (statusIs(TripConstants.endTripStatus)) {
            showButtons(R.id.btn_end_journey);
        } else if (statusIs(TripConstants.endJourneyStatus)) {
            // After End Journey no button is shown.
            showButtons();
        } else {
            // Covers null, "" and any unrecognised status, all of which offer Start Journey.
            showButtons(R.id.btn_start_journey);
        }
    }

    private void changeStatus(String status) {
        // The Firebase record is written first, with the current fix and tripRecord; only then is
        // the screen updated.
        TripFirebaseManager.getFirebaseManager().updateTripDataByStatus(status, latitude, longitude, tripRecord);
        setJourneyStatus(status);
    }

    private String currentLatLng() {
        // For example, latitude 12.5 and longitude 77.25 give "12.5,77.25".
        return latitude + "," + longitude;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_journey:
                showProgress();
                StartJourneyTask startJourneyTask = new StartJourneyTask(app, REQ_START_JOURNEY, this);
                // The status is sent with the request, but the screen changes only when onSuccess
                // gets REQ_START_JOURNEY.
                startJourneyTask.setJourneyParams(travelId, currentLatLng(), TripConstants.startedStatus);
                startJourneyTask.execute();
                break;
            case R.id.btn_start_trip:
                // No status changes here. Start Trip takes effect only after the OTP result and
                // the geocoding of the current fix.
                openOtpScreen("startTripOTP", TripConstants.enrouteStatus, null, REQ_START_TRIP_OTP);
                break;
            case R.id.btn_end_trip:
                // distanceDb's distance for this travelId, with false as the first argument, is
                // passed as the trip's total_kms.
                openOtpScreen("endTripOTP", TripConstants.endTripStatus,
                        AppUtils.formatKilometers(distanceDb.calculateDistance(false, travelId)), REQ_END_TRIP_OTP);
                break;
            case R.id.btn_pause_journey:
                // The pause and resume buttons write the status straight to Firebase, without a
                // server task.
                changeStatus(TripConstants.pauseJourneyStatus);
                break;
            case R.id.btn_resume_journey:
                changeStatus(TripConstants.resumeJourneyStatus);
                break;
            case R.id.btn_pause_trip:
                changeStatus(TripConstants.pauseTripStatus);
                break;
            case R.id.btn_resume_trip:
                changeStatus(TripConstants.resumeTripStatus);
                break;
            case R.id.btn_end_journey:
                showProgress();
                // Summed before the request is sent; endJourney stores it once the server answers.
                journeyKms = distanceDb.calculateDistance(true, travelId);
                EndJourneyTask endJourneyTask = new EndJourneyTask(app, REQ_END_JOURNEY, this);
                endJourneyTask.setJourneyParams(travelId, currentLatLng(), TripConstants.endJourneyStatus,
                        AppUtils.formatKilometers(journeyKms));
                endJourneyTask.execute();
                break;
        }
    }

    /**
     * The passenger's OTP is checked on OTPActivity, which answers RESULT_OK with CURRENT_DATE.
     */
    private void openOtpScreen(String otpType, String status, String totalKms, int requestCode) {
        Intent intent = new Intent(this, OTPActivity.class);
        intent.putExtra("mobile_no", session.getMobileNo());
        intent.putExtra("travel_id", travelId);
        intent.putExtra("otp_type", otpType);
        intent.putExtra("journey_status", status);
        intent.putExtra("driverLatLng", currentLatLng());
        // Only End Trip passes a distance.
        if (totalKms != null) {
            intent.putExtra("total_kms", totalKms);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and any other request codes are ignored.
        if (resultCode == RESULT_OK && (requestCode == REQ_START_TRIP_OTP || requestCode == REQ_END_TRIP_OTP)) {
            // The server's time of the verified OTP, e.g. "2020-07-09T16:37:41", starts or ends the trip.
            tripTime = DateUtils.formatDate(data.getStringExtra("CURRENT_DATE").replace("T", " "), "dd-MM-yyyy hh:mm:ss a");
            // The answer is the address string, which reaches onSuccess as the pickup or the drop
            // address.
            new GeocodingTask(app, this, requestCode == REQ_START_TRIP_OTP ? REQ_PICKUP_ADDRESS : REQ_DROP_ADDRESS)
                    .execute(latitude, longitude);
        }
    }

    @Override
    public void onSuccess(Object result, int requestCode) {
        switch (requestCode) {
            case REQ_START_JOURNEY:
                hideProgress();
                // Same "T"-to-space conversion as the OTP time.
                String startTime = ((ApiResponse) result).getTime().replace("T", " ");
                // The Firebase record and the local copy are built from the same time, status and
                // fix.
                TripFirebaseManager.getFirebaseManager().insertTripDetailsToFirebase(this, trip, startTime,
                        TripConstants.startedStatus, latitude, longitude);
                tripRecord = TripRecord.getTrip(trip, startTime, TripConstants.startedStatus, session.getMobileNo(),
                        latitude, longitude);
                setJourneyStatus(TripConstants.startedStatus);
                // The ETA and the route now lead from the current fix to the pickup point.
                startRouteUpdates();
                break;
            case REQ_TRIP_POINTS:
                // The result map is cast unchecked; putPoints writes the geocoded points into
                // trip.
                AddressDistanceTask.putPoints((Map<String, Object>) result, trip);
                showDistance();
                break;
            case REQ_PICKUP_ADDRESS:
                // The journey's legs so far are summed before the trip's own legs start.
                distanceDb.calculateDistance(true, travelId);
                // The actual start fields are filled before changeStatus writes the record with
                // them.
                tripRecord.setActualPickupAddress((String) result);
                tripRecord.setActualTripStartPointLat(String.valueOf(latitude));
                tripRecord.setActualTripStartPointLan(String.valueOf(longitude));
                tripRecord.setTripStartTime(tripTime);
                changeStatus(TripConstants.enrouteStatus);
                // The ETA and the route now lead to the drop point.
                startRouteUpdates();
                break;
            case REQ_DROP_ADDRESS:
                // The actual end fields are filled before changeStatus writes the record with
                // them.
                tripRecord.setActualDropAddress((String) result);
                tripRecord.setActualTripEndPointLat(String.valueOf(latitude));
                tripRecord.setActualTripEndPointLan(String.valueOf(longitude));
                tripRecord.setTripEndTime(tripTime);
                changeStatus(TripConstants.endTripStatus);
                break;
            case REQ_END_JOURNEY:
                endJourney(((ApiResponse) result).getTime());
                break;
            case REQ_LOGOUT:
                // Logout succeeded on the server, so the app logs out locally.
                AppUtils.logout(this);
                break;
        }
    }

    /**
     * The record gets the end point, end time and both totals; tracking and the ETA stop, then the
     * summary opens, unless the server's Logout flag asks for a logout.
     */
    private void endJourney(String endTime) {
        hideProgress();
        tripRecord.setJourneyEndPointLat(String.valueOf(latitude));
        tripRecord.setJourneyEndPointLng(String.valueOf(longitude));
        // The server's end time is stored as epoch milliseconds.
        tripRecord.setJourneyEndTime(DateUtils.parseDate(endTime).getTime());
        tripRecord.setTotalTripDist(distanceDb.getTripDistance());
        tripRecord.setTotalJourneyDist(journeyKms);
        // This also clears TripConstants.tripActive, so no later fix is stored or sent.
        changeStatus(TripConstants.endJourneyStatus);
        stopLocationUpdates();
        etaService.cancelETATimer();
        directions.cancel();
        if (AppConfig.logoutRequested) {
            AppUtils.logout(this);
            return;
        }
        Intent intent = new Intent(this, JourneyEndDetailsActivity.class);
        // The finished record goes to the summary screen with the last fix.
        intent.putExtra(TripConstants.tripDataKey, tripRecord);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        startActivity(intent);
        // Finishing removes this screen from the back stack.
        finish();
    }

    @Override
    public void onError(String message, int requestCode) {
        if (requestCode == REQ_LOCATION) {
            return; // the next fix is sent again
        }
        hideProgress();
        // If the token or trips request fails there is no trip to show, so the error text replaces
        // the spinner.
        if (requestCode == REQ_TOKEN || requestCode == REQ_TRIPS) {
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
        }
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, new DialogListener() {
            @Override
            public void onDialogAction(int action) {
                // Action 1 is used only when AppUtils.isSessionExpired matches the message; then
                // OK logs out. Any other error just closes the dialog.
                if (action == 1) {
                    AppUtils.logout(HomeActivity.this);
                }
            }
        });
        alertDialogHelper.setButtons("OK", "", false);
        alertDialogHelper.showWithListener(message, AppUtils.isSessionExpired(this, message) ? 1 : 0);
    }

    @Override
    public void onTokenFetched(String token, int requestCode) {
        // The token is saved before the trips request that uses it.
        session.setSessionToken(token);
        new DriverTravelsDetailsTask(this, app, session.getMobileNo(), token, REQ_TRIPS).execute();
    }

    @Override
    public void onTripsFetched(List<?> trips, int requestCode) {
        progressBar.setVisibility(View.GONE);
        // A null or empty list leaves only the error text.
        if (AppUtils.isNullOrEmpty(trips)) {
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        // The list is cast unchecked to TripDetails and sorted by AppUtils.tripComparator; the
        // first element becomes the trip.
        List<TripDetails> sortedTrips = new ArrayList<>((Collection<? extends TripDetails>) trips);
        Collections.sort(sortedTrips, AppUtils.tripComparator);
        trip = sortedTrips.get(0);
        showTrip();
    }

    @Override
    public void onTripDataChanged(TripRecord tripDetails) {
        // True only for the first record after the screen opens, because journeyStatus is null
        // only until the first callback.
        boolean screenOpened = journeyStatus == null;
        tripRecord = tripDetails;
        setJourneyStatus(tripDetails.getJourneyStatus());
        // A journey found under way when the screen opens takes up its ETA and route again.
        if (screenOpened && TripConstants.tripActive) {
            startRouteUpdates();
        }
    }

    @Override
    public void onTripNotFound() {
        // "" rather than null, so a record created later is not treated as the screen opening.
        setJourneyStatus("");
    }

    @Override
    public void onSnappedPointsChanged(HashMap<String, String> snappedPoints) {
        // The snapped coordinates come as strings and are parsed before the driver marker is
        // moved.
        if (driverMarker != null) {
            driverMarker.setPosition(new LatLng(Double.parseDouble(snappedPoints.get("snappedLatitude")),
                    Double.parseDouble(snappedPoints.get("snappedLongitude"))));
        }
    }

    private void startRouteUpdates() {
        // The ETA calculation restarts before a new directions request, whose answer comes through
        // onRouteReady, onNoRoutes or onTimeout.
        etaService.resetETACalculation();
        directions.requestDirections(buildRouteEndpoints());
    }

    /**
     * From the current fix to the pickup point until the trip starts, then to the drop point. The
     * origin stays blank until there is a fix.
     */
    public RouteEndpoints buildRouteEndpoints() {
        RouteEndpoints endpoints = new RouteEndpoints();
        // location is the base activity's latest fix; a blank origin means markRoutePoints draws
        // no driver marker.
        if (location != null) {
            endpoints.setOriginLat(String.valueOf(latitude));
            endpoints.setOriginLan(String.valueOf(longitude));
        }
        boolean toDrop = isTripStarted();
        endpoints.setDestinationLat(toDrop ? trip.getEndPointLat() : trip.getStartPointLat());
        endpoints.setDestinationLan(toDrop ? trip.getEndPointLng() : trip.getStartPointLng());
        return endpoints;
    }

    /**
     * Null (no route asked for) shows "-".
     */
    public void refreshEta(RouteInfo route) {
        // Firebase gets the same text as the screen, including "-".
        String eta = route == null ? "-" : route.getRouteTime();
        etaText.setText(eta);
        TripFirebaseManager.getFirebaseManager().updateTripETA(travelId, eta);
    }

    @Override
    public void onRouteReady(RouteInfo routeInfo) {
        // Markers go first, because markRoutePoints clears the map; the polyline added after them
        // stays.
        markRoutePoints();
        if (googleMap != null) {
            // The route is drawn 7 pixels wide in blue.
            googleMap.addPolyline(new PolylineOptions().addAll(routeInfo.getLatlng()).width(7).color(Color.BLUE));
        }
    }

    @Override
    public void onNoRoutes() {
        markRoutePoints();
    }

    @Override
    public void onTimeout() {
        // The retry rebuilds the endpoints, so any fix that arrived meanwhile becomes the origin.
        directions.requestDirections(buildRouteEndpoints());
    }

    /**
     * Clears the map and marks the driver and the point the journey heads for.
     */
    private void markRoutePoints() {
        if (googleMap == null) {
            return;
        }
        RouteEndpoints endpoints = buildRouteEndpoints();
        // Clearing removes the earlier polyline and markers.
        googleMap.clear();
        driverMarker = addMarker(endpoints.getOriginLat(), endpoints.getOriginLan(), R.drawable.green_pointer);
        addMarker(endpoints.getDestinationLat(), endpoints.getDestinationLan(),
                isTripStarted() ? R.drawable.location_end_pointer : R.drawable.location_start);
    }

    private Marker addMarker(String lat, String lng, int icon) {
        // Only the latitude is checked; a blank one skips the marker.
        if (AppUtils.isEmpty(lat)) {
            return null;
        }
        LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        // The camera moves to each marker at zoom 12, so when both are added the destination ends
        // up centred.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 12));
        return googleMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(icon)));
    }

    @Override
    public void showLocationProgress() {
        showProgress();
    }

    @Override
    public void onLocationFound() {
        hideProgress();
    }

    @Override
    public void onLocationError(String message) {
        hideProgress();
        showSnackbar(contentLayout, message);
    }

    /**
     * During a journey each fix is stored for the distance and sent to the server as "lat,lng".
     */
    @Override
    public void onLocationUpdated() {
        if (TripConstants.tripActive) {
            // Each point is stored with the journey status and travelId, which the distance sums
            // use.
            distanceDb.addLocation(latitude, longitude, journeyStatus, travelId);
            // Failures are dropped in onError, so one lost fix doesn't stop tracking.
            RPoolLocationTask locationTask = new RPoolLocationTask(app, REQ_LOCATION, this);
            locationTask.setLocationData(currentLatLng());
            locationTask.execute();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The base class handles the fix first.
        super.onLocationChanged(location);
        // The warning shows again on every mock fix while mock locations stay on.
        if (location.isFromMockProvider()) {
            if (mockDialog == null) {
                mockDialog = new MockLocationDialog(this, this);
            }
            mockDialog.showWithCode(getString(R.string.mock_location_message), REQ_MOCK_LOCATION);
        }
    }

    /**
     * Mock locations are switched off in the developer settings.
     */
    @Override
    public void onMockAlertConfirmed(int code) {
        // Opens the developer settings so the driver can turn mock locations off.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    @Override
    public void onMockAlertCancelled(int code) {
        // The dialog closes itself; the next mock fix shows it again.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ETA timer and any directions request are stopped when the screen goes away.
        etaService.cancelETATimer();
        directions.cancel();
    }
}
