/*
 * Binds the views of activity_home to HomeActivity's fields and then lets HomeActivity set up its
 * state. onCreate installs its own OnViewChangedNotifier around super.onCreate, registers itself
 * as listener and then calls setContentView. Every setContentView overload notifies the listener,
 * which looks each id up through internalFindViewById and finally calls initActivityState. So
 * these fields are still null during HomeActivity's own onCreate and are set only once the layout
 * is in place.
 */
package com.vallelia.cabhiredriver.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallelia.cabhiredriver.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HomeActivity_
        extends HomeActivity
        implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered while it is the current notifier. Each setContentView call
     * fires them.
     */
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    private void initialize(Bundle savedInstanceState) {
        // The static register call adds this activity to whichever notifier is current, and
        // onCreate arranges for that to be viewHelper.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Each field gets the view of its id in activity_home, e.g. startTripButton is bound to
     * btn_start_trip.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        driverNameText = hasViews.internalFindViewById(R.id.tv_driver_name);
        driverNumberText = hasViews.internalFindViewById(R.id.tv_driver_no);

        startTripLayout = hasViews.internalFindViewById(R.id.layout_start_trip);
        startJourneyLayout = hasViews.internalFindViewById(R.id.layout_start_journey);
        endTripLayout = hasViews.internalFindViewById(R.id.layout_end_trip);
        endJourneyLayout = hasViews.internalFindViewById(R.id.layout_end_journey);

        startJourneyButton = hasViews.internalFindViewById(R.id.btn_start_journey);
        resumeJourneyButton = hasViews.internalFindViewById(R.id.btn_resume_journey);
        startTripButton = hasViews.internalFindViewById(R.id.btn_start_trip);
        resumeTripButton = hasViews.internalFindViewById(R.id.btn_resume_trip);

        pauseTripButton = hasViews.internalFindViewById(R.id.btn_pause_trip);
        endTripButton = hasViews.internalFindViewById(R.id.btn_end_trip);
        pauseJourneyButton = hasViews.internalFindViewById(R.id.btn_pause_journey);
        endJourneyButton = hasViews.internalFindViewById(R.id.btn_end_journey);
        employeeNameText = hasViews.internalFindViewById(R.id.tv_emp_name);
        pickUpAddressText = hasViews.internalFindViewById(R.id.tv_address);
        fromDateText = hasViews.internalFindViewById(R.id.tv_date);
        fromTimeText = hasViews.internalFindViewById(R.id.tv_time);

        drawerListView = hasViews.internalFindViewById(R.id.lv_menu_list);

        bottomSheetArrow = hasViews.internalFindViewById(R.id.iv_down_up_arrow);
        pickUpText = hasViews.internalFindViewById(R.id.tv_pickup_value);
        releaseAddressText = hasViews.internalFindViewById(R.id.tv_drop_value);
        distanceText = hasViews.internalFindViewById(R.id.tv_distance_value);
        tripIdText = hasViews.internalFindViewById(R.id.tv_trip_id_value);
        journeyTypeText = hasViews.internalFindViewById(R.id.tv_car_hire_value);
        carUseLabel = hasViews.internalFindViewById(R.id.tv_car_use_label);

        contractTypeText = hasViews.internalFindViewById(R.id.tv_car_use_vale);
        etaText = hasViews.internalFindViewById(R.id.tv_time_left);
        estimatedDistanceLabel = hasViews.internalFindViewById(R.id.tv_distance_label);
        phoneIcon = hasViews.internalFindViewById(R.id.iv_phone);
        returnTripIcon = hasViews.internalFindViewById(R.id.iv_returnTrip);
        travelIdText = hasViews.internalFindViewById(R.id.tv_travel_id_value);

        progressBar = hasViews.internalFindViewById(R.id.pb_trip_info);
        contentLayout = hasViews.internalFindViewById(R.id.layout_trip_info);
        errorText = hasViews.internalFindViewById(R.id.tv_label_no_trip_founnd);

        versionText = hasViews.internalFindViewById(R.id.tv_versionNo);
        mapContainer = hasViews.internalFindViewById(R.id.layout_status_button);
        // Runs after every assignment above, so initActivityState can use any of these fields. A
        // later setContentView rebinds all of them and runs it again, and a field whose id is
        // absent from the new layout becomes null.
        initActivityState();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Plain findViewById on this activity, which returns null when the current layout has no
        // view with that id.
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in viewHelper so that registrations made during initialize and super.onCreate go
        // to it. The previous notifier is then put back so registrations elsewhere are unaffected.
        OnViewChangedNotifier previousViewHelper = OnViewChangedNotifier.replaceNotifier(viewHelper);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewHelper);
        // Comes after super.onCreate, so the layout and the binding it triggers follow
        // HomeActivity's own onCreate work.
        setContentView(R.layout.activity_home);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the layout is attached, so the lookups in onViewChanged find the new
        // views.
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewHelper.notifyViewChanged(this);
    }

}
