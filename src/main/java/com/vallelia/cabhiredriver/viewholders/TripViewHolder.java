/*
 * Shows one trip in a RecyclerView row and opens its detail screen when the row's detail area is
 * tapped. The constructor finds the row's views and wires the click. bind later stores the trip
 * and fills the text fields, so bind must run before a tap. On a tap, the detail activity receives
 * the bound trip plus a flag that is true only when every trip in the shared list is allocated or
 * booked.
 */
package com.vallelia.cabhiredriver.viewholders;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.activities.TripDetailActivity;
import com.vallelia.cabhiredriver.activities.TripsListActivity;
import com.vallelia.cabhiredriver.trip.TripDetails;
import com.vallelia.cabhiredriver.utils.DateUtils;
import com.vallelia.cabhiredriver.utils.TripConstants;

import java.util.List;

public class TripViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout detailLayout;
    private CabHireDriverActivity activity;
    private TextView dateView;
    private TextView timeView;
    private TextView employeeNameView;
    private TextView crnView;
    private TextView travelIdView;
    private TextView pickupView;
    private TextView dropView;
    private TripDetails trip;
    private List<TripDetails> trips;


    /**
     * The list is kept by reference, so the allocated check sees whatever the list holds at tap
     * time.
     */
    public TripViewHolder(final View itemView, final TripsListActivity activity, List<TripDetails> tripDetails) {
        super(itemView);
        trips = tripDetails;
        this.activity = activity;
        detailLayout = itemView.findViewById(R.id.layout_trip_detail);
        dateView = itemView.findViewById(R.id.tv_date);
        timeView = itemView.findViewById(R.id.tv_time);
        employeeNameView = itemView.findViewById(R.id.tv_employee_name);
        crnView = itemView.findViewById(R.id.tv_crn_value);
        travelIdView = itemView.findViewById(R.id.tv_traveId_value);
        pickupView = itemView.findViewById(R.id.tv_pickup_value);
        dropView = itemView.findViewById(R.id.tv_drop_value);

        bindClickListener();
    }

    /**
     * Compares case-insensitively and stops at the first status that is neither
     * TripConstants.allocatedStatus nor "Booked". For example, ["Booked", "BOOKED"] gives true,
     * any other status gives false, and an empty list gives true.
     */
    private boolean allTripsAllocated() {
        Log.e("dkd", "dkd trip listTravelList-" + trips);
        for (int i = 0; i < trips.size(); i++) {
            Log.e("dkd", "dkd trip status-" + trips.get(i).getStatus());
            if (!(trips.get(i).getStatus().equalsIgnoreCase(TripConstants.allocatedStatus) || trips.get(i).getStatus().equalsIgnoreCase("Booked"))) {
                return false;
            }
        }
        return true;
    }

    private void bindClickListener() {
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTripDetail();
            }
        });
    }

    private void openTripDetail() {

        Intent intent = new Intent(activity, TripDetailActivity.class);
        // Worked out on each tap, not at bind time.
        intent.putExtra("ARE_ALL_TRIPS_ALLOCATED", allTripsAllocated());
        // Sends the trip from the most recent bind call.
        intent.putExtra(TripConstants.travelDetailsForDriverAction, trip);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    public void bind(Object o) {
        trip = (TripDetails) o;
        Log.e("dkd", "data===" + o);
        employeeNameView.setText(trip.getEmployeeName());
        pickupView.setText(trip.getPickUpAddress());
        dropView.setText(trip.getReleaseAddress());
        // Concatenating with a leading space turns the ID into text whatever its type.
        crnView.setText(" " + trip.getTripId());
        travelIdView.setText(" " + trip.getTravelId());

        timeView.setText(DateUtils.toTimeOnly(trip.getFromDate()));
        dateView.setText(DateUtils.formatDate(trip.getFromDate(), "dd-MM-yyyy"));
    }
}
