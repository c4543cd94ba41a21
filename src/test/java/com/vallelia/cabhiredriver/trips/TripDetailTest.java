/*
 * Robolectric tests of the trip detail screen. tapped() opens the trips list against the test
 * server and clicks rows until the started intent carries the wanted travel id, so the details are
 * built from what the list really sends. Tests read the private googleMap field by reflection to
 * count polylines and inspect markers. The status button's intent shows what is handed to home.
 */
package com.vallelia.cabhiredriver.trips;

import static com.vallelia.cabhiredriver.trips.TripsListTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.*;
import com.vallelia.cabhiredriver.trip.*;
import com.vallelia.cabhiredriver.utils.TripConstants;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TripDetailTest extends ServerTestBase {

    static TripDetails tripOf(Intent intent) {
        // The trip travels as a serializable extra under travelDetailsForDriverAction, on both the
        // list's intent and the detail screen's intent.
        return (TripDetails) intent.getSerializableExtra(TripConstants.travelDetailsForDriverAction);
    }

    /** The intent the trips list starts when the driver taps that trip. */
    static Intent tapped(String travelId) throws Exception {
        TripsListActivity list = TripsListTest.openList("9876543210");
        RecyclerView rv = list.findViewById(R.id.rv_trips);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        Intent open;
        int i = 0;
        do {
            // Each row gets a fresh holder bound at position i. A row whose click starts nothing
            // would leave open null.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv, 0);
            adapter.onBindViewHolder(holder, i++);
            holder.itemView.performClick();
            open = shadowOf(list).getNextStartedActivity();
        } while (!tripOf(open).getTravelId().equals(travelId));
        return open;
    }

    @Test
    public void tappedInsideTripShowsFieldsDistanceRouteAndGoesHome() throws Exception {
        Intent open = tapped("TRV1002");
        TripDetails trip = tripOf(open);
        assertEquals("Inside", trip.getJourneyType());

        TripDetailActivity a = Robolectric.buildActivity(TripDetailActivity.class, open).setup().get();
        View page = a.findViewById(android.R.id.content);
        // Waits until both the distance text has its KMS suffix and the route polyline is drawn,
        // because they arrive separately.
        TripsListTest.waitFor(() -> text(page, R.id.tv_distance_value).endsWith(" KMS")
                && ((GoogleMap) ReflectionHelpers.getField(a, "googleMap")).getPolylines().size() == 1);
        assertTrue(text(page, R.id.tv_distance_value).matches("\\d+\\.\\d\\d KMS"));
        assertEquals(trip.getEmployeeName(), text(page, R.id.tv_emp_name));
        assertEquals(trip.getTravelId(), text(page, R.id.tv_travel_id_value));
        GoogleMap map = ReflectionHelpers.getField(a, "googleMap");
        // The first marker sits at the trip's start point, and the second carries the release
        // address as its title.
        Marker start = map.getMarkers().get(0), end = map.getMarkers().get(1);
        assertEquals(Double.parseDouble(trip.getStartPointLat()), start.getPosition().latitude, 0);
        assertEquals(trip.getReleaseAddress(), end.getTitle());

        a.findViewById(R.id.btn_tripStatus).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        // The status button opens home with the same trip.
        assertEquals(HomeActivity_.class.getName(), home.getComponent().getClassName());
        assertEquals(trip.getTravelId(), tripOf(home).getTravelId());
    }

    // An Outside trip has addresses only: the geocoded points are marked, joined by the route, and handed to home.
    @Test
    public void tappedOutsideTripIsMarkedAtItsGeocodedAddresses() throws Exception {
        TripDetailActivity a = Robolectric.buildActivity(TripDetailActivity.class, tapped("TRV1001")).setup().get();
        TripsListTest.waitFor(() -> ((GoogleMap) ReflectionHelpers.getField(a, "googleMap")).getPolylines().size() == 1);
        GoogleMap map = ReflectionHelpers.getField(a, "googleMap");
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // Each row pairs a marker, the matching route end and the expected geocoded point. The
        // marker must equal that point exactly, and the route end must be within 1e-5 degrees.
        for (LatLng[] p : new LatLng[][]{{map.getMarkers().get(0).getPosition(), route.get(0), new LatLng(12.9755, 77.6068)},
                {map.getMarkers().get(1).getPosition(), route.get(route.size() - 1), new LatLng(13.1986, 77.7066)}}) {
            assertEquals(p[2], p[0]);
            assertEquals(p[2].latitude, p[1].latitude, 1e-5);
            assertEquals(p[2].longitude, p[1].longitude, 1e-5);
        }
        a.findViewById(R.id.btn_tripStatus).performClick();
        // The geocoded drop latitude is written back into the trip handed to home.
        assertEquals("13.1986", tripOf(shadowOf(a).getNextStartedActivity()).getEndPointLat());
    }

    // A drop without a point (0,0) has no route: the pickup is marked again and the camera zooms to it.
    @Test
    public void tripWithoutARouteMarksItsPickup() throws Exception {
        TripDetails trip = new TripDetails();
        trip.setJourneyType("Inside");
        trip.setStartPointLat("12.9719");
        trip.setStartPointLng("77.6412");
        trip.setEndPointLat("0");
        trip.setEndPointLng("0");
        Intent intent = new Intent().putExtra(TripConstants.travelDetailsForDriverAction, trip);
        TripDetailActivity a = Robolectric.buildActivity(TripDetailActivity.class, intent).setup().get();
        // googleMap may still be null right after setup, hence the null check before counting
        // three markers.
        TripsListTest.waitFor(() -> ReflectionHelpers.getField(a, "googleMap") != null
                && ((GoogleMap) ReflectionHelpers.getField(a, "googleMap")).getMarkers().size() == 3);
        Marker pickup = ((GoogleMap) ReflectionHelpers.getField(a, "googleMap")).getMarkers().get(2);
        assertEquals(new LatLng(12.9719, 77.6412), pickup.getPosition());
    }

    @Test
    public void withoutMatrixAnswerDistanceIsStraightLine() {
        TripDetails trip = new TripDetails();
        trip.setJourneyType("Inside");
        trip.setEndPointLng("1");
        Intent intent = new Intent().putExtra(TripConstants.travelDetailsForDriverAction, trip);
        TripDetailActivity a = Robolectric.buildActivity(TripDetailActivity.class, intent).setup().get();
        // A null matrix answer falls back to straight-line distance. With only an end longitude of
        // 1 set, the test expects one degree of longitude on the equator, about 111.32 km, shown
        // with a KM suffix.
        ReflectionHelpers.callInstanceMethod(a, "updateDistance", ReflectionHelpers.ClassParameter.from(DistanceMatrixResponse.class, null));
        assertEquals("111.32 KM", text(a.findViewById(android.R.id.content), R.id.tv_distance_value));
    }
}
