/*
 * Shows one driver trip received through the launching intent: it fills the text views with the
 * trip's details, adds a map fragment and, once the map is ready, requests a road distance either
 * by addresses or by coordinates. The distance reply reaches onSuccess, which sets the trip's end
 * points, shows the distance and calls showRouteOnMap. That method marks both ends, fits the
 * camera to them and requests directions, and onGettingDirections then draws the first route and
 * refits the camera. Task failures come through onError as an OK dialog whose action code
 * onDialogAction acts on. The status button hands the trip to the home screen in a fresh task.
 */
package com.vallelia.cabhiredriver.activities;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.listeners.DialogListener;
import com.vallelia.cabhiredriver.listeners.DirectionsListener;
import com.vallelia.cabhiredriver.trip.Distance;
import com.vallelia.cabhiredriver.trip.DistanceMatrixResponse;
import com.vallelia.cabhiredriver.trip.DistanceMatrixRow;
import com.vallelia.cabhiredriver.trip.MatrixElement;
import com.vallelia.cabhiredriver.trip.RouteInfo;
import com.vallelia.cabhiredriver.trip.TripDetails;
import com.vallelia.cabhiredriver.tasks.AddressDistanceTask;
import com.vallelia.cabhiredriver.tasks.CoordinatesDistanceTask;
import com.vallelia.cabhiredriver.tasks.DirectionsTask;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AlertDialogHelper;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.DateUtils;
import com.vallelia.cabhiredriver.utils.TripConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own map, API, directions, dialog and click listener, so every asynchronous result
 * this screen asks for arrives on one of the callbacks below.
 */
public class TripDetailActivity extends CabHireDriverActivity implements OnMapReadyCallback, ApiCallback, DirectionsListener, DialogListener, View.OnClickListener {

    private TextView employeeName, addressView, dateView, timeView, pickupValue, dropValue, distanceValue, travelIdValue, tripIdValue;
    private TextView carHireValue, carUseValue;
    private TripDetails trip;
    private com.google.android.gms.maps.GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    /**
     * Start points appended by showRouteOnMap; only index 0 is ever read, by
     * onErrorGettingDirections.
     */
    private List<Location> locations = new ArrayList<>();

    private Button tripStatusButton;
    /**
     * Read from the intent in onCreate and only logged; it does not change which views are shown.
     */
    private boolean areAllTripsAllocated = false;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.trip_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Precondition: the launching intent must carry the trip under travelDetailsForDriverAction,
     * since fillTripDetails and the map callbacks read trip without a null check.
     */
    private void readTripFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            trip = (TripDetails) intent.getSerializableExtra(TripConstants.travelDetailsForDriverAction);
        }
    }

    /**
     * Order matters: trip is read before anything displays it, and views are bound before
     * fillTripDetails and setListeners touch them. The map request goes out here, so onMapReady
     * follows once the fragment is attached.
     */
    private void initialize() {
        readTripFromIntent();
        setupToolbar();
        bindViews();
        setupMapFragment();
        fillTripDetails();
        setListeners();
    }

    private void setListeners() {
        tripStatusButton.setOnClickListener(this);
    }

    private void setupMapFragment() {
        mapFragment = new SupportMapFragment();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.layout_map, mapFragment, mapFragment.getClass().getSimpleName());
        fragmentTransaction.commit();
        // The result arrives later in onMapReady; googleMap stays null until then, and every
        // drawing path starts from that callback.
        mapFragment.getMapAsync(this);
    }

    private void bindViews() {
        employeeName = findViewById(R.id.tv_emp_name);
        addressView = findViewById(R.id.tv_address);
        dateView = findViewById(R.id.tv_date);
        timeView = findViewById(R.id.tv_time);
        pickupValue = findViewById(R.id.tv_pickup_value);
        dropValue = findViewById(R.id.tv_drop_value);
        distanceValue = findViewById(R.id.tv_distance_value);
        travelIdValue = findViewById(R.id.tv_travel_id_value);
        tripIdValue = findViewById(R.id.tv_trip_id_value);
        carHireValue = findViewById(R.id.tv_car_hire_value);
        carUseValue = findViewById(R.id.tv_car_use_vale);
        tripStatusButton = findViewById(R.id.btn_tripStatus);
    }

    /**
     * Date and time both come from the trip's from-date, and the pickup address appears twice, in
     * the header and in the pickup row. Contract type fills the car-use row and journey type fills
     * the car-hire row.
     */
    private void fillTripDetails() {
        employeeName.setText(trip.getEmployeeName());
        addressView.setText(trip.getPickUpAddress());
        dateView.setText(DateUtils.formatDate(trip.getFromDate(), "dd/MM/yyyy"));
        timeView.setText(DateUtils.toTimeOnly(trip.getFromDate()));
        pickupValue.setText(trip.getPickUpAddress());
        dropValue.setText(trip.getReleaseAddress());
        carUseValue.setText(trip.getContractType());
        carHireValue.setText(trip.getJourneyType());
        tripIdValue.setText(String.valueOf(trip.getTripId()));
        travelIdValue.setText(String.valueOf(trip.getTravelId()));
        Log.e("dbg", "areAllTripsAllocated-=" + areAllTripsAllocated);

        tripStatusButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reads only the first row's first element. The distance value is a metre count held as text,
     * so "12345" becomes 12.345 before AppUtils.formatDecimal formats it and " KMS" is appended. A
     * null distance or value leaves the label unchanged, and a non-numeric value makes parseDouble
     * throw.
     */
    private void updateDistance(DistanceMatrixResponse response) {
        if (response != null) {
            DistanceMatrixRow row = response.getRows().get(0);
            if (row == null) return;
            MatrixElement element = row.getElements().get(0);
            Distance distance = element.getDistance();
            if (distance != null && distance.getValue() != null) {
                double distanceKms = Double.parseDouble(distance.getValue()) / 1000;
                distanceValue.setText(AppUtils.formatDecimal(String.valueOf(distanceKms)) + " KMS");
            }
        } else {
            // No matrix response: fall back to the straight-line distance between the trip's end points
            distanceValue.setText(AppUtils.calculateDistance(trip.getStartPointLat(), trip.getStartPointLng(), trip.getEndPointLat(), trip.getEndPointLng(), "kms") + " KM");
        }
    }

    /**
     * A null location adds nothing; it is used only for the no-route fallback.
     */
    private void addMarker(Location location, String title, int iconResource) {
        if (location != null) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions options = new MarkerOptions();
            options.position(point);
            options.title(title);
            options.icon(BitmapDescriptorFactory.fromResource(iconResource));
            googleMap.addMarker(options);
        }
    }

    /**
     * The dialog has a single OK button; pressing it passes action back to onDialogAction.
     */
    private void showAlert(String message, int action) {
        AlertDialogHelper helper = new AlertDialogHelper(this, this);
        helper.setButtons("OK", "", false);
        helper.showWithListener(message, action);
    }

    @Override
    public void onErrorGettingDirections(String status) {
        // Only ZERO_RESULTS is handled: the start point is marked again and the camera is centred
        // on it at zoom 10. Any other status leaves the map as showRouteOnMap set it. locations
        // already holds a start point, because showRouteOnMap adds it before it requests
        // directions.
        if (status.equals("ZERO_RESULTS")) {
            addMarker(locations.get(0), trip.getPickUpAddress(), R.drawable.location_start);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude()), 10));
        }
    }

    /**
     * Only the first route is drawn, and the camera is refitted to its points, replacing the
     * earlier fit to the two end points.
     */
    @Override
    public void onGettingDirections(ArrayList<RouteInfo> routes) {
        if (routes != null && routes.size() > 0) {
            PolylineOptions polyLineOptions = new PolylineOptions();
            polyLineOptions.width(5);
            polyLineOptions.color(Color.BLACK);
            polyLineOptions.addAll(routes.get(0).getLatlng());
            googleMap.addPolyline(polyLineOptions);
            zoomToBounds(googleMap, routes.get(0).getLatlng());
        }
    }

    /**
     * Fits the camera to all points within an area of full screen width and half the screen height
     * less 10 pixels, padded by 15% of the width. On a 1080 by 1920 screen this gives a 1080 by
     * 950 area with 162 pixels of padding. A null map or null or empty points do nothing.
     */
    public void zoomToBounds(com.google.android.gms.maps.GoogleMap map, List<LatLng> points) {
        if (map == null || points == null || points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            boundsBuilder.include(point);
        }
        LatLngBounds bounds = boundsBuilder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        double paddingPerc = 0.15;
        int padding = (int) (width * paddingPerc);
        com.google.android.gms.maps.CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height / 2 - 10, padding);
        map.moveCamera(cameraUpdate);
    }

    /**
     * Clearing first removes the markers and lines from any earlier call, so a repeated success
     * shows only the latest drawing. The trip's coordinates are strings and must parse as numbers.
     */
    private void showRouteOnMap() {
        googleMap.clear();
        if (trip != null) {
            LatLng sourceLatLng = new LatLng(Double.parseDouble(trip.getStartPointLat()), Double.parseDouble(trip.getStartPointLng()));
            LatLng destinationLatLng = new LatLng(Double.parseDouble(trip.getEndPointLat()), Double.parseDouble(trip.getEndPointLng()));
            // The start point, which onErrorGettingDirections marks when there is no route
            Location start = new Location("");
            start.setLatitude(sourceLatLng.latitude);
            start.setLongitude(sourceLatLng.longitude);
            // Each call appends another start, but onErrorGettingDirections reads only index 0,
            // which is the first start added.
            locations.add(start);
            List<LatLng> points = new ArrayList<>();
            points.add(sourceLatLng);
            points.add(destinationLatLng);
            googleMap.addMarker(new MarkerOptions().position(sourceLatLng).title(trip.getPickUpAddress())).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_start));
            googleMap.addMarker(new MarkerOptions().position(destinationLatLng).title(trip.getReleaseAddress())).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_end_pointer));
            zoomToBounds(googleMap, points);
            // Directions are requested only after the end-point fit, so a route that is found
            // replaces this camera position.
            fetchDirections(sourceLatLng, destinationLatLng);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);
        // Read before initialize so that fillTripDetails can log it.
        areAllTripsAllocated = getIntent().getBooleanExtra("ARE_ALL_TRIPS_ALLOCATED", false);
        Log.e("dbg", "dbg areAllTripsAllocated-" + areAllTripsAllocated);
        initialize();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Coordinate distance is used only for inside trips when not on this base URL
        if(!ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
            if(trip.getJourneyType().trim().equalsIgnoreCase("Inside")) {
                fetchCoordinateDistance();
            } else {
                fetchAddressDistance();
            }
        } else {
            fetchAddressDistance();
        }

    }

    private void fetchAddressDistance() {
        // Request code 101 comes back as the action in onSuccess or onError; onSuccess does not
        // branch on it.
        AddressDistanceTask task = new AddressDistanceTask(this, app, this, 101);
        task.execute(trip.getPickUpAddress(), trip.getReleaseAddress());
    }

    private void fetchCoordinateDistance() {
        CoordinatesDistanceTask task = new CoordinatesDistanceTask(this, app, this, 109);
        // Each end is sent as a "lat,lng" text pair built straight from the trip's coordinate
        // strings.
        task.execute(trip.getStartPointLat()+","+trip.getStartPointLng(), trip.getEndPointLat()+","+trip.getEndPointLng());
    }

    private void fetchDirections(LatLng source, LatLng destination) {
        DirectionsTask task = new DirectionsTask(this, this);
        task.setEndpoints(source, destination);
        // The task was given this activity as its listener, so its outcome returns through
        // onGettingDirections or onErrorGettingDirections.
        task.execute("");
    }

    /**
     * Both distance tasks report here. The response must be a HashMap, or the cast throws. A
     * missing "DISTANCE" entry still draws the route. The address task's geocoded points become
     * the trip's end points, for the map and for home.
     */
    @Override
    public void onSuccess(Object response, int action) {
        Map<String, Object> map = (HashMap) response;
        if (map != null) {
            AddressDistanceTask.putPoints(map, trip);
            updateDistance((DistanceMatrixResponse) map.get("DISTANCE"));
            showRouteOnMap();
        }
    }

    /**
     * This screen never requests a token, so this callback has nothing to do.
     */
    @Override
    public void onTokenFetched(String token, int action) {

    }

    @Override
    public void onDialogAction(int action) {
        // Action 1, which onError sets for errors other than session expiry, goes to
        // AppUtils.handleErrorAction. Action 0 or any other code closes this screen.
        if (action == 1) {
            AppUtils.handleErrorAction(this);
        } else {
            finish();
        }
    }

    @Override
    public void onError(String error, int requestId) {
        hideProgress();
        boolean isSessionExpError = AppUtils.isSessionExpired(this, error);
        showAlert(error, (isSessionExpError) ? 0 : 1);
    }

    /**
     * Trips are not fetched here, so this callback stays empty.
     */
    @Override
    public void onTripsFetched(List<?> list, int action) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_tripStatus:
                Intent intent = new Intent(TripDetailActivity.this, HomeActivity_.class);
                // These flags clear the task that the home screen lands in, so the back stack
                // starts over. finish also ends this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(TripConstants.clearPreviousTripAction, true);
                intent.putExtra("IS_FROM_TRIP_DETAIL", true);
                // The home screen gets the trip, including any end points that onSuccess replaced,
                // along with two extras that mark where it came from.
                intent.putExtra(TripConstants.travelDetailsForDriverAction, trip);
                startActivity(intent);
                finish();
                break;
        }
    }
}
