/*
 * Robolectric tests of the trips list against the test server. openList() stores a session number
 * and waits until either the list adapter or the no-trips label appears. The tests then bind rows
 * by hand, simulate pulls to refresh, or check the empty state. waitFor() is the polling helper
 * the detail tests reuse.
 */
package com.vallelia.cabhiredriver.trips;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.TripsListActivity;
import com.vallelia.cabhiredriver.utils.SessionPrefs;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TripsListTest extends ServerTestBase {

    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of idling the main looper and sleeping 100 ms, about ten seconds,
        // before the final assert decides.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A logged-in driver opens the list; the screen fetches the token, then the travels. */
    static TripsListActivity openList(String mobile) throws Exception {
        new SessionPrefs(RuntimeEnvironment.getApplication()).setMobileNo(mobile);
        TripsListActivity a = Robolectric.buildActivity(TripsListActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_trips);
        // Either outcome ends the wait: a driver with trips gets an adapter, and one without sees
        // the label.
        waitFor(() -> rv.getAdapter() != null || a.findViewById(R.id.tv_no_tirps_found_label).isShown());
        return a;
    }

    static String text(View v, int id) {
        // Trimmed, so padding spaces do not count as content.
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void rowsShowTheDriversTripsByDate() throws Exception {
        RecyclerView rv = openList("9876543210").findViewById(R.id.rv_trips);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        assertTrue(adapter.getItemCount() > 1);
        // Starts at the epoch so the first row always passes. Each row's date and time must not be
        // earlier than the row before.
        Date previous = new Date(0);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv, 0);
            adapter.onBindViewHolder(holder, i);
            View row = holder.itemView;
            for (int id : new int[]{R.id.tv_employee_name, R.id.tv_crn_value, R.id.tv_traveId_value, R.id.tv_pickup_value, R.id.tv_drop_value})
                assertFalse(text(row, id).isEmpty());
            // The date and time fields are joined and parsed as day-month-year followed by hours
            // and minutes.
            Date date = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(text(row, R.id.tv_date) + " " + text(row, R.id.tv_time));
            assertFalse(date.before(previous));
            previous = date;
        }
    }

    @Test
    public void pullWithoutNetworkStopsTheSpinnerSoAPullWithNetworkFetchesAgain() throws Exception {
        TripsListActivity a = openList("9876543210");
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        RecyclerView rv = a.findViewById(R.id.rv_trips);
        RecyclerView.Adapter<?> first = rv.getAdapter();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the pull must stop the spinner; otherwise the next pull would be
        // ignored by pull().
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        shadowOf(cm).setActiveNetworkInfo(network);
        pull(swipe);
        // A new adapter instance shows the travels were fetched again.
        waitFor(() -> rv.getAdapter() != first && !swipe.isRefreshing());
    }

    /** What a pull does (its animation does not run here); while the spinner turns, a pull is ignored. */
    static void pull(SwipeRefreshLayout swipe) {
        // Skipping while the spinner turns is what makes a stuck spinner fail the network test.
        if (!swipe.isRefreshing()) {
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        }
    }

    @Test
    public void driverWithoutTripsSeesTheNoTripsLabel() throws Exception {
        TripsListActivity a = openList("9123456780");
        assertTrue(a.findViewById(R.id.tv_no_tirps_found_label).isShown());
        // Only the label is shown; the list view stays hidden.
        assertFalse(a.findViewById(R.id.rv_trips).isShown());
    }
}
