/*
 * Shows a list of TripDetails in a RecyclerView, inflating layout_trip_item for each row and
 * letting TripViewHolder fill it.
 */
package com.vallelia.cabhiredriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.activities.TripsListActivity;
import com.vallelia.cabhiredriver.trip.TripDetails;
import com.vallelia.cabhiredriver.viewholders.TripViewHolder;

import java.util.List;

public class TripsAdapter extends RecyclerView.Adapter<TripViewHolder> {

    private TripsListActivity activity;
    private List<TripDetails> trips;

    public TripsAdapter(TripsListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, int position) {

        TripDetails trip = trips.get(position);

        holder.bind(trip);

    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_trip_item, parent, false);

        // Each holder gets the activity and the list held at creation time, so holders made before
        // a later setTrips keep the earlier list.
        return new TripViewHolder(view,activity,trips);
    }

    /**
     * Only replaces the reference without notifying the RecyclerView. getItemCount needs a
     * non-null list.
     */
    public void setTrips(List<TripDetails> trips) {
        this.trips = trips;
    }
}
