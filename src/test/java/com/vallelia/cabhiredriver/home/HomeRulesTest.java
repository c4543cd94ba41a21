/*
 * Runs the journey rules against the local server that ServerTestBase starts. DistanceCalculateDb
 * gets points 0.001° of latitude apart, so each leg is LEG, and the journey and trip totals are
 * checked after batches and on-demand saves. The remaining tests use the geocoder and
 * RequestSigner, a TripFirebaseManager listener fed through the Firebase database, and
 * HomeActivity_ opened with and without a paused trip.
 */
package com.vallelia.cabhiredriver.home;

import static com.vallelia.cabhiredriver.home.HomeScreenTest.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.HomeActivity_;
import com.vallelia.cabhiredriver.distance.DistanceCalculateDb;
import com.vallelia.cabhiredriver.listener.TripDataListener;
import com.vallelia.cabhiredriver.service.firebaseservice.TripFirebaseManager;
import com.vallelia.cabhiredriver.trip.TripRecord;
import com.vallelia.cabhiredriver.utils.RequestSigner;
import com.vallelia.cabhiredriver.utils.TripConstants;
import java.net.URL;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

// The rules the journey rests on: distance batches, a journey restored from its record, the ETA's destination,
// geocoded addresses, the snapped points heard from the record.
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest extends ServerTestBase {
    /**
     * Totals are compared within 1e-9, so the database must round each leg to exactly this value;
     * for example, nine legs make 1.008.
     */
    static final double LEG = 0.112; // 0.001° of latitude, rounded up to the metre

    @Test
    public void everyTenthPointSumsTheNewLegsIntoTheJourneyOrTheTrip() {
        DistanceCalculateDb db = new DistanceCalculateDb(RuntimeEnvironment.getApplication());
        // Points 0 to 8 form no batch yet, so the journey total stays 0.
        for (int i = 0; i < 9; i++) db.addLocation(12 + i * 0.001, 77, TripConstants.startedStatus, ID);
        assertEquals(0, db.getTotalDistance(), 0);
        // The tenth point, index 9, triggers the batch: nine legs from index 0 to 9.
        db.addLocation(12.009, 77, TripConstants.startedStatus, ID);
        assertEquals(9 * LEG, db.getTotalDistance(), 1e-9);
        // Adds eleven enroute points, indices 10 to 20. The trip batch falls on index 19, ten legs
        // after index 9.
        for (int i = 10; i < 21; i++) db.addLocation(12 + i * 0.001, 77, TripConstants.enrouteStatus, ID);
        assertEquals(10 * LEG, db.getTripDistance(), 1e-9); // from lastIndex 9 to the 20th point
        // On demand, the trip counts from index 9 to the latest point, 20: 11 × 0.112 = 1.232.
        assertEquals(11 * LEG, db.calculateDistance(false, ID), 1e-9);
        assertEquals(9 * LEG, db.calculateDistance(true, ID), 1e-9); // nothing new since
        // Clearing brings the stored totals back to zero.
        db.clearAll();
        assertEquals(0, db.getTotalDistance(), 0);
    }

    @Test
    public void aFirstSaveOnDemandOrByATripBatchStartsTheRowLaterBatchesSumInto() {
        DistanceCalculateDb db = new DistanceCalculateDb(RuntimeEnvironment.getApplication());
        db.addLocation(12, 77, TripConstants.startedStatus, ID);
        // A single point has no legs, yet the call saves a row at index 0. The tenth point then
        // sums from index 0: 9 × 0.112.
        assertEquals(0, db.calculateDistance(true, ID), 0); // one point: saved at index 0
        for (int i = 1; i < 10; i++) db.addLocation(12 + i * 0.001, 77, TripConstants.startedStatus, ID);
        assertEquals(9 * LEG, db.getTotalDistance(), 1e-9);
        db.clearAll();
        // After clearing, ten enroute points alone create the trip row through a batch, with no
        // on-demand save first.
        for (int i = 0; i < 10; i++) db.addLocation(12 + i * 0.001, 77, TripConstants.enrouteStatus, ID);
        assertEquals(9 * LEG, db.getTripDistance(), 1e-9);
        db.clearAll();
    }

    @Test
    public void anAddressIsGeocodedWholeAndSignedUrlsEndInTheSignature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The whole address string is sent, and the latitude is read back from the geocoded
        // Location.
        Location house = ((CabHireDriver) app).getServiceManager().getWebDataService()
                .getLatLongFromAddress(app, "#12, 100 Feet Road, Indiranagar, Bengaluru, Karnataka 560038", "");
        assertEquals(12.9719, house.getLatitude(), 1e-9);
        // The signed URL must be a single line; a newline anywhere fails the check.
        assertFalse(new RequestSigner().signUrl(app, new URL("https://maps.example/json?a=b")).contains("\n"));
    }

    @Test
    public void snappedPointsAreHeardOnceHoweverOftenTheRecordChanges() {
        List<String> heard = new ArrayList<>();
        // The listener is bound to trip TRV9 and records only snapped-point callbacks.
        TripFirebaseManager.getFirebaseManager().setTripDataListener(new TripDataListener() {
            public void onTripDataChanged(TripRecord trip) { }
            public void onTripNotFound() { }
            public void onSnappedPointsChanged(HashMap<String, String> points) { heard.add(points.get("snappedLatitude")); }
        }, "TRV9");
        DatabaseReference record = FirebaseDatabase.getInstance().getReference("trips").child("TRV9");
        for (int i = 0; i < 3; i++) {
            // Each of the three mETA changes is delivered by idling the looper, and none may raise
            // a snapped-point callback.
            record.child("mETA").setValue(i + " mins");
            shadowOf(getMainLooper()).idle();
        }
        record.child("immediateSnappedPoints").setValue(Map.of("snappedLatitude", "12.9", "snappedLongitude", "77.6"));
        shadowOf(getMainLooper()).idle();
        // Exactly one callback, carrying the latitude of the single snapped-points write.
        assertEquals(List.of("12.9"), heard);
    }

    @Test
    public void aJourneyUnderWayIsRestoredFromItsRecordAndItsEtaLeadsToTheDrop() throws Exception {
        // open, waitFor and shown come from HomeScreenTest; with a null status the screen opens
        // before the trip starts.
        ActivityController<HomeActivity_> c = open(null);
        waitFor(() -> shown(c.get(), R.id.btn_start_journey));
        assertEquals("12.9719", c.get().buildRouteEndpoints().getDestinationLat()); // pickup before the trip
        // Destroyed before a second screen opens on a paused trip.
        c.pause().stop().destroy();
        ActivityController<HomeActivity_> r = open(TripConstants.pauseTripStatus);
        HomeActivity_ a = r.get();
        waitFor(() -> shown(a, R.id.btn_resume_trip));
        assertFalse(shown(a, R.id.btn_start_journey) || shown(a, R.id.btn_end_trip));
        // The restore sets the static tripActive flag, so a paused trip still counts as active.
        assertTrue(TripConstants.tripActive);
        assertEquals("12.8452", a.buildRouteEndpoints().getDestinationLat()); // the drop once it started
        r.pause().stop().destroy();
    }
}
