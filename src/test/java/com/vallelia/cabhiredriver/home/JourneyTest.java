/*
 * Plays one full journey on home with location fixes spaced 0.001° of latitude apart. After each
 * button it checks that the Firebase record trips/<travelId> reaches the matching journey status
 * and that the next button shows. A ValueEventListener keeps the latest snapshot in record, which
 * status() reads, while step and otp tap buttons and wait. The asserted distances come from
 * counting legs between fixes: each leg is about 0.112 km, and trip and journey legs are summed
 * separately. It ends on the summary screen and checks the uploaded route image, which needs
 * native graphics to hold real pixels.
 */
package com.vallelia.cabhiredriver.home;

import static com.vallelia.cabhiredriver.home.HomeScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.*;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.*;
import com.vallelia.cabhiredriver.otp.OtpTest;
import com.vallelia.cabhiredriver.service.DriverLocationUpdateService;
import com.vallelia.cabhiredriver.trip.TripRecord;
import com.vallelia.cabhiredriver.utils.TripConstants;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

// The whole journey on home; each step in trips/<travelId>, the server, the distances of the fixes,
// then the summary with the route snapped from the record.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JourneyTest extends ServerTestBase {
    /**
     * Latest snapshot of the trip's record, replaced on every change; null until the first
     * callback.
     */
    DataSnapshot record;

    static String lat(int i) {
        // Fix 0 sits at 12.97 and each later fix lies 0.001° further south. This text form is also
        // what the tests compare coordinates against.
        return String.valueOf(12.97 - i * 0.001);
    }

    /** Fix i (i steps of 0.001° = 0.112 km south) as DriverLocationUpdateService broadcasts it. */
    static void fix(int i) {
        // sendBroadcastSync runs every matching receiver before returning, so home has handled the
        // fix when this returns.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(
                new Intent(DriverLocationUpdateService.ACTION_LOCATION_BROADCAST)
                        .putExtra("latitude", lat(i)).putExtra("longitude", "77.64"));
    }

    String status() {
        // A child with no value becomes the string "null", which matches no real status.
        return record == null ? null : String.valueOf(record.child("journeyStatus").getValue());
    }

    void step(HomeActivity_ a, int button, String status, int nextButton) throws Exception {
        // The wait needs both the record's status and the next button, since either can change
        // first.
        a.findViewById(button).performClick();
        waitFor(() -> status.equals(status()) && shown(a, nextButton));
    }

    /** Taps the button and types the passenger's OTP, as the server made it, on the OTP screen it opens. */
    static Intent otp(HomeActivity_ a, int button, boolean start) throws Exception {
        a.findViewById(button).performClick();
        // Takes the OTP screen's intent from home's started activities; any others started before
        // it are dropped.
        Intent otp = next(a, OTPActivity.class);
        OTPActivity screen = Robolectric.buildActivity(OTPActivity.class, otp).setup().get();
        // The server's OTP for the travel ID the intent carries, for starting or ending the trip
        // as the flag says.
        OtpTest.press(screen, server.getTripOtp(otp.getStringExtra("travel_id"), start));
        // The OTP screen finishes once the code is accepted.
        waitFor(screen::isFinishing);
        // Home receives the OTP screen's result code and data only through this explicit call, as
        // its activity result.
        shadowOf(a).receiveResult(otp, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return otp;
    }

    /** Whether the route passes within a metre of fix i. */
    static boolean passes(List<LatLng> route, int i) {
        return route.stream().anyMatch(p -> Math.abs(p.latitude - Double.parseDouble(lat(i))) < 1e-5 && Math.abs(p.longitude - 77.64) < 1e-5);
    }

    static String last(String path) {
        // The server keeps every request body per path; the last one is the latest call.
        List<String> bodies = server.getRequests(path);
        return bodies.get(bodies.size() - 1);
    }

    @Test
    public void startJourneyStartTripPauseResumeEndTripEndJourneyThenSummary() throws Exception {
        HomeActivity_ a = open(null).get();
        // Registered after home opened; the first callback carries the record as home left it.
        FirebaseDatabase.getInstance().getReference("trips").child(ID).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { record = s; }
            public void onCancelled(DatabaseError e) { }
        });
        waitFor(() -> shown(a, R.id.btn_start_journey));
        // Fix 0 is the point Start Journey reports as the journey's start.
        fix(0);
        step(a, R.id.btn_start_journey, TripConstants.startedStatus, R.id.btn_start_trip);
        assertTrue(last("StartJourney").contains("\"travelStartLatLong\":\"12.97,77.64\""));
        GoogleMap map = ReflectionHelpers.getField(a, "googleMap");
        // The ETA shown on home must equal the mETA home wrote to the record.
        waitFor(() -> !map.getPolylines().isEmpty() && !text(a, R.id.tv_time_left).equals("-")
                && text(a, R.id.tv_time_left).equals(record.child("mETA").getValue()));
        for (int i = 1; i <= 5; i++) fix(i); // journey: 4 legs, summed when the trip starts
        step(a, R.id.btn_pause_journey, TripConstants.pauseJourneyStatus, R.id.btn_resume_journey);
        step(a, R.id.btn_resume_journey, TripConstants.resumeJourneyStatus, R.id.btn_start_trip);

        // The OTP intent for starting the trip carries the status it moves to and the driver's
        // last fix.
        Intent start = otp(a, R.id.btn_start_trip, true); // made when the journey started
        assertEquals("startTripOTP", start.getStringExtra("otp_type"));
        assertEquals(TripConstants.enrouteStatus, start.getStringExtra("journey_status"));
        // Fix 5 is the last fix before the trip starts.
        assertEquals(lat(5) + ",77.64", start.getStringExtra("driverLatLng"));
        // The start time must be written as year/month/day hour:minute:second; the optional
        // backslash allows JSON's escaped slash.
        assertTrue(last("StartOtp").matches(".*\"tripStartDateTime\":\"\\d{4}\\\\?/\\d\\d\\\\?/\\d\\d \\d\\d:\\d\\d:\\d\\d\".*"));
        waitFor(() -> TripConstants.enrouteStatus.equals(status()) && shown(a, R.id.btn_end_trip));
        // Starting the trip fills in the record's actual pickup address.
        assertTrue(String.valueOf(record.child("actualPickupAddress").getValue()).contains("Indiranagar"));
        for (int i = 6; i <= 17; i++) fix(i); // trip: 12 legs from the journey's last point
        step(a, R.id.btn_pause_trip, TripConstants.pauseTripStatus, R.id.btn_resume_trip);
        step(a, R.id.btn_resume_trip, TripConstants.resumeTripStatus, R.id.btn_end_trip);

        // The end-trip intent's total_kms is the trip distance: 12 legs × 0.112 km = 1.344, given
        // to two decimals as 1.34.
        Intent end = otp(a, R.id.btn_end_trip, false);
        assertEquals("endTripOTP", end.getStringExtra("otp_type"));
        assertEquals("1.34", end.getStringExtra("total_kms"));
        waitFor(() -> TripConstants.endTripStatus.equals(status()) && shown(a, R.id.btn_end_journey));
        // Fixes after the trip's end count toward the journey again.
        fix(18);
        fix(19); // journey: 2 more legs

        a.findViewById(R.id.btn_end_journey).performClick();
        waitFor(() -> a.isFinishing() && TripConstants.endJourneyStatus.equals(status()));
        // Journey distance is 4 legs before the trip plus 2 after, 6 × 0.112 = 0.672, sent as
        // 0.67.
        assertTrue(last("EndJourney").contains("\"totalKM\":\"0.67\""));
        // The last location post carries fix 19.
        assertTrue(last("Currentlocation").contains(lat(19) + ",77.64"));
        // The record keeps the unrounded trip distance.
        assertEquals(1.344, ((Number) record.child("totalTripDist").getValue()).doubleValue(), 1e-9);
        // Ending the journey finishes home and starts the summary with the trip record.
        Intent summary = next(a, JourneyEndDetailsActivity.class);
        TripRecord trip = (TripRecord) summary.getSerializableExtra(TripConstants.tripDataKey);
        assertEquals(0.672, trip.getTotalJourneyDist(), 1e-9);
        // The trip's start and end points are fixes 5 and 17, the last fixes before the trip
        // started and ended.
        assertEquals(lat(5), trip.getActualTripStartPointLat());
        assertEquals(lat(17), trip.getActualTripEndPointLat());
        // The summary also gets the driver's final fix.
        assertEquals(Double.parseDouble(lat(19)), summary.getDoubleExtra("latitude", 0), 0);

        // The summary draws the route the backend snapped from the record: start, pickup, drop, the driver.
        JourneyEndDetailsActivity s = Robolectric.buildActivity(JourneyEndDetailsActivity.class, summary).setup().get();
        // Waits for the summary to upload its map image, confirmed by this dialog message.
        waitFor(() -> "Document uploaded successfully".equals(OtpTest.dialogMessage()));
        // The first polyline is the snapped route.
        List<LatLng> route = ((GoogleMap) ReflectionHelpers.getField(s, "googleMap")).getPolylines().get(0).getPoints();
        assertTrue(passes(route.subList(0, 1), 0) && passes(route, 5) && passes(route, 17));
        assertTrue(passes(route.subList(route.size() - 1, route.size()), 19));
        // Decodes the image the summary uploaded for this travel ID.
        Bitmap image = BitmapFactory.decodeByteArray(server.getUploadedImage(ID), 0, server.getUploadedImage(ID).length);
        int black = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) if ((image.getPixel(x, y) & 0xffffff) < 0x202020) black++;
        // More dark pixels than the image is wide means at least a line's worth was drawn.
        assertTrue(black > image.getWidth()); // the route's black line
    }
}
