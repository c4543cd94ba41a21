package com.vallelia.cabhiredriver.home;

import static com.vallelia.cabhiredriver.home.HomeScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.database.*;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.*;
import com.vallelia.cabhiredriver.service.DriverLocationUpdateService;
import com.vallelia.cabhiredriver.trip.TripDetails2;
import com.vallelia.cabhiredriver.utils.TripConstants;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

// J8, J12-J14: the whole journey on home; each step in trips/<travelId>, the server, and the distances of the fixes.
@RunWith(RobolectricTestRunner.class)
public class JourneyTest extends ServerTestBase {
    DataSnapshot record;

    static String lat(int i) {
        return String.valueOf(12.97 - i * 0.001);
    }

    /** Fix i (i steps of 0.001° = 0.112 km south) as DriverLocationUpdateService broadcasts it. */
    static void fix(int i) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(
                new Intent(DriverLocationUpdateService.ACTION_LOCATION_BROADCAST)
                        .putExtra("latitude", lat(i)).putExtra("longitude", "77.64"));
    }

    String status() {
        return record == null ? null : String.valueOf(record.child("journeyStatus").getValue());
    }

    void step(HomeActivity_ a, int button, String status, int nextButton) throws Exception {
        a.findViewById(button).performClick();
        waitFor(() -> status.equals(status()) && shown(a, nextButton));
    }

    /** Taps the button and answers the OTP screen it opens as a verified OTP does. */
    static Intent otp(HomeActivity_ a, int button, String serverTime) {
        a.findViewById(button).performClick();
        Intent otp = next(a, OTPActivity.class);
        shadowOf(a).receiveResult(otp, Activity.RESULT_OK, new Intent().putExtra("CURRENT_DATE", serverTime));
        return otp;
    }

    static String last(String path) {
        List<String> bodies = server.getRequests(path);
        return bodies.get(bodies.size() - 1);
    }

    @Test
    public void startJourneyStartTripPauseResumeEndTripEndJourneyThenSummary() throws Exception {
        HomeActivity_ a = open(null).get();
        FirebaseDatabase.getInstance().getReference("trips").child(ID).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { record = s; }
            public void onCancelled(DatabaseError e) { }
        });
        waitFor(() -> shown(a, R.id.btn_start_journey));
        fix(0);
        step(a, R.id.btn_start_journey, TripConstants.startedStatus, R.id.btn_start_trip);
        assertTrue(last("StartJourney").contains("\"travelStartLatLong\":\"12.97,77.64\""));
        GoogleMap map = ReflectionHelpers.getField(a, "googleMap");
        waitFor(() -> !map.getPolylines().isEmpty() && !text(a, R.id.tv_time_left).equals("-")
                && text(a, R.id.tv_time_left).equals(record.child("mETA").getValue()));
        for (int i = 1; i <= 10; i++) fix(i); // journey: 9 legs, summed at the 10th point
        step(a, R.id.btn_pause_journey, TripConstants.pauseJourneyStatus, R.id.btn_resume_journey);
        step(a, R.id.btn_resume_journey, TripConstants.resumeJourneyStatus, R.id.btn_start_trip);

        Intent start = otp(a, R.id.btn_start_trip, "2024-01-01T15:05:00");
        assertEquals("startTripOTP", start.getStringExtra("otp_type"));
        assertEquals(TripConstants.enrouteStatus, start.getStringExtra("journey_status"));
        assertEquals(lat(10) + ",77.64", start.getStringExtra("driverLatLng"));
        waitFor(() -> TripConstants.enrouteStatus.equals(status()) && shown(a, R.id.btn_end_trip));
        assertTrue(String.valueOf(record.child("actualPickupAddress").getValue()).contains("Indiranagar"));
        for (int i = 11; i <= 20; i++) fix(i); // trip: 10 legs from the 10th point, summed at the 20th
        step(a, R.id.btn_pause_trip, TripConstants.pauseTripStatus, R.id.btn_resume_trip);
        step(a, R.id.btn_resume_trip, TripConstants.resumeTripStatus, R.id.btn_end_trip);

        Intent end = otp(a, R.id.btn_end_trip, "2024-01-01T16:05:00");
        assertEquals("endTripOTP", end.getStringExtra("otp_type"));
        assertEquals("1.12", end.getStringExtra("total_kms"));
        waitFor(() -> TripConstants.endTripStatus.equals(status()) && shown(a, R.id.btn_end_journey));

        a.findViewById(R.id.btn_end_journey).performClick();
        waitFor(() -> a.isFinishing() && TripConstants.endJourneyStatus.equals(status()));
        assertTrue(last("EndJourney").contains("\"totalKM\":\"1.01\""));
        assertTrue(last("Currentlocation").contains(lat(20) + ",77.64"));
        assertEquals(1.12, ((Number) record.child("totalTripDist").getValue()).doubleValue(), 1e-9);
        Intent summary = next(a, JourneyEndDetailsActivity.class);
        TripDetails2 trip = (TripDetails2) summary.getSerializableExtra(TripConstants.tripDataKey);
        assertEquals(1.008, trip.getTotalJourneyDist(), 1e-9);
        assertEquals(lat(10), trip.getActualTripStartPointLat());
        assertEquals(lat(20), trip.getActualTripEndPointLat());
        assertEquals(Double.parseDouble(lat(20)), summary.getDoubleExtra("latitude", 0), 0);
    }
}
