/*
 * Lists the driver's trips and supports pull-to-refresh. Each load first checks the network and
 * then fetches a session token. onTokenFetched stores the token and, with the saved mobile number,
 * requests the driver's travels, whose result arrives in onTripsFetched. That list is sorted with
 * AppUtils.tripComparator and shown through a new adapter, or the empty label is shown instead.
 * Errors stop both spinners and open an OK dialog, whose code decides whether onDialogAction
 * closes the screen or hands off to AppUtils.handleErrorAction.
 */
package com.vallelia.cabhiredriver.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.adapter.TripsAdapter;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.listeners.DialogListener;
import com.vallelia.cabhiredriver.tasks.DriverTravelsDetailsTask;
import com.vallelia.cabhiredriver.tasks.FetchTokenFromServerTask;
import com.vallelia.cabhiredriver.trip.TripDetails;
import com.vallelia.cabhiredriver.utils.AlertDialogHelper;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.SessionPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TripsListActivity extends CabHireDriverActivity implements ApiCallback, DialogListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView tripsRecycler;
    private TripsAdapter adapter;
    private List<TripDetails> trips;
    private TextView noTripsLabel;
    /**
     * Created in onCreate before the first load, because onTokenFetched reads the mobile number
     * from it and saves the token to it.
     */
    SessionPrefs session;

    private void bindViews() {
        swipeRefresh = findViewById(R.id.swipe_refresh);
        tripsRecycler = findViewById(R.id.rv_trips);
        noTripsLabel = findViewById(R.id.tv_no_tirps_found_label);
    }

    private void showAlert(String message, int requestCode) {
        AlertDialogHelper dialogHelper = new AlertDialogHelper(this, this);
        dialogHelper.setButtons("OK", "", false);
        dialogHelper.showWithListener(message, requestCode);
    }

    // State 1: no trips found, state 2: trips shown in the list
    private void setViewState(int state) {
        // Any value other than 1 or 2 hides both the list and the label.
        tripsRecycler.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        noTripsLabel.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on start and on every swipe. When offline, it stops the refresh spinner and shows a
     * network message; no progress dialog was opened, so none needs hiding.
     */
    private void loadTrips() {
        if (AppUtils.isNetworkAvailable(this)) {
            showProgress();
            fetchTrips(101);
        } else {
            swipeRefresh.setRefreshing(false);
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, this);
            alertDialogHelper.showMessage(getString(R.string.network_error), getString(R.string.alert_plz_check_internet_connection));
        }
    }

    private void initialize() {
        setupToolbar();
        bindViews();
        setupRefresh();
        loadTrips();
    }

    /**
     * Called for every non-empty result, so each refresh builds a new adapter over the new list
     * instead of updating the old one.
     */
    private void setupRecycler() {
        adapter = new TripsAdapter(this);
        adapter.setTrips(trips);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        tripsRecycler.setLayoutManager(linearLayoutManager);
        tripsRecycler.setItemAnimator(new DefaultItemAnimator());
        tripsRecycler.setAdapter(adapter);
        setViewState(2);
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTrips();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.your_trips));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_list);
        session = new SessionPrefs(this);
        initialize();
    }

    /**
     * Trip results come through onTripsFetched, so this callback stays empty.
     */
    @Override
    public void onSuccess(Object response, int requestId) {

    }

    @Override
    public void onTokenFetched(String token, int requestId) {
        String mobile = session.getMobileNo();
        session.setSessionToken(token);
        // requestId is the code passed to fetchTrips (101 from loadTrips) and is handed on
        // unchanged, so the travels reply reaches onTripsFetched or onError with the same code.
        DriverTravelsDetailsTask task = new DriverTravelsDetailsTask(this, this.app, mobile, token, requestId);
        task.execute();
    }

    @Override
    public void onDialogAction(int requestId) {
        // Code 1, used for errors other than session expiry, goes to AppUtils.handleErrorAction;
        // code 0 closes the screen.
        if (requestId == 1) {
            AppUtils.handleErrorAction(this);
        } else {
            finish();
        }
    }

    @Override
    public void onError(String error, int requestId) {
        hideProgress();
        // Both the pull-to-refresh spinner and the progress dialog are stopped, since a load may
        // have started either one.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        boolean isSessionExpError = AppUtils.isSessionExpired(this, error);
        if (isSessionExpError) {
            showAlert(error, 0);
        } else {
            showAlert(error, 1);
        }
    }

    @Override
    public void onTripsFetched(List<?> list, int requestId) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        hideProgress();
        // A new list is built each time, so an empty reply shows the label even after earlier
        // trips were listed. The sort works on this copy, not on the received list.
        trips = new ArrayList<>();
        if (!AppUtils.isNullOrEmpty(list)) {
            // The cast is unchecked: elements are assumed to be TripDetails, and a wrong type
            // fails only when an element is first used as one, such as in the sort.
            trips.addAll((Collection<? extends TripDetails>) list);
            Collections.sort(trips, AppUtils.tripComparator);
            Log.e("dbg", "dbg trip list=" + trips);
            setupRecycler();
        } else {
            setViewState(1);
        }
    }

    /**
     * requestCode travels through the token task to onTokenFetched and then into the travels
     * request.
     */
    void fetchTrips(int requestCode) {
        FetchTokenFromServerTask fetchTokenTask = new FetchTokenFromServerTask(this, this.app, requestCode, this);
        fetchTokenTask.execute();
    }
}
