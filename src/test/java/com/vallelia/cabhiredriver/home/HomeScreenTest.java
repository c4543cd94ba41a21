/*
 * Drives the home screen under Robolectric against the test server. login stores a mobile number
 * and a server-issued token, and open writes the trip's Firebase record, then launches home with
 * the trip as if handed in from trip detail. Each test then polls the main looper with waitFor
 * until home reaches the state it checks. The helpers shown, text, next and routeEndsAt read
 * views, started intents and the map's polylines, and JourneyTest reuses them through a static
 * import. The base URL, the Firebase record and the LocalBroadcastManager singleton are shared
 * static state, so login and the replacement test set them before home opens.
 */
package com.vallelia.cabhiredriver.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.widget.ListView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.database.FirebaseDatabase;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.*;
import com.vallelia.cabhiredriver.distance.DistanceCalculateDb;
import com.vallelia.cabhiredriver.trip.*;
import com.vallelia.cabhiredriver.utils.*;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// Home opened from a trip's detail shows the driver, the version, the menu, the trip and Start Journey.
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends ServerTestBase {
    /**
     * The driver's number is stored by login and written into the trip record. The travel ID is
     * both the Firebase child key and the text the travel-id view must show.
     */
    static final String MOBILE = "9876543210", ID = "TRV1002";

    /** TRV1002 of the stand-in server's data, as the trip detail screen hands it to home. */
    static TripDetails trip() {
        TripDetails t = new TripDetails();
        t.setTravelId(ID);
        t.setTripId("CRN5002");
        t.setJourneyType("Inside");
        t.setEmployeeName("Rahul Menon");
        t.setDriverName("Ravi Kumar");
        t.setFromDate("2024-01-01 15:00:00");
        t.setPickUpAddress("100 Feet Road, Indiranagar, Bengaluru, Karnataka 560038");
        t.setReleaseAddress("Electronic City Phase 1, Hosur Road, Bengaluru, Karnataka 560100");
        // Inside trips carry their points as strings; the Outside test nulls all four so home has
        // to geocode the addresses instead.
        t.setStartPointLat("12.9719");
        t.setStartPointLng("77.6412");
        t.setEndPointLat("12.8452");
        t.setEndPointLng("77.6602");
        return t;
    }

    /** A logged-in driver with a token the server issued. */
    static Application login(String mobile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front so home's location setup runs without a prompt; the
        // refused-permission test revokes it after home is open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The base URL is static and the login tests change it, so it is set again on every login.
        ApiUrls.baseUrl = "https://driver-api.example/api/CORP_NC_Driver/1.0.0/";
        SessionPrefs prefs = new SessionPrefs(app);
        prefs.setMobileNo(mobile);
        // Asks the test server for a token over HTTP. The \A delimiter makes next() return the
        // whole body, which is parsed as JSON for its AccessToken, and try-with-resources closes
        // the stream.
        try (Scanner s = new Scanner(new URL(server.getUrl() + "/driver/FetchToken").openStream())) {
            prefs.setSessionToken(new JSONObject(s.useDelimiter("\\A").next()).getString("AccessToken"));
        }
        return app;
    }

    /** Home for TRV1002 whose Firebase record has that journey status (null: no record). */
    static ActivityController<HomeActivity_> open(String status) throws Exception {
        return open(trip(), status);
    }

    static ActivityController<HomeActivity_> open(TripDetails trip, String status) throws Exception {
        Application app = login(MOBILE);
        // Writes trips/<travelId> before home starts so home reads that journey status on open. A
        // null status sets the value to null, leaving no record, and home then offers Start
        // Journey.
        FirebaseDatabase.getInstance().getReference("trips").child(trip.getTravelId()).setValue(status == null ? null
                : TripRecord.getTrip(trip, "2024-01-01 15:00:00", status, MOBILE, 12.97, 77.64));
        // setup() runs create, start and resume and makes the window visible, so views are laid
        // out when it returns. The extras mark the intent as coming from trip detail and ask home
        // to clear any previous trip.
        return Robolectric.buildActivity(HomeActivity_.class, new Intent(app, HomeActivity_.class)
                .putExtra(TripConstants.clearPreviousTripAction, true).putExtra("IS_FROM_TRIP_DETAIL", true)
                .putExtra(TripConstants.travelDetailsForDriverAction, trip)).setup();
    }

    /**
     * Polls up to 100 times, each round draining the main looper and sleeping 100 ms (about 10 s
     * in all), so callbacks posted from background work get run. The final assert fails the test
     * if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * isShown is true only when the view and every ancestor are visible and attached, so a hidden
     * parent panel counts as not shown.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next activity of that class the screen started (others are skipped), or null. */
    static Intent next(Activity a, Class<?> c) {
        // Each call pops an intent from the screen's started-activity queue, so intents of other
        // classes passed over here are gone for later calls.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        return null;
    }

    @Test
    public void openedWithATripShowsDriverVersionTripMenuAndStartJourney() throws Exception {
        HomeActivity_ a = open(null).get();
        // Start Journey appears once home has loaded the trip; with no Firebase record the trip
        // has not begun, so Start Trip stays hidden.
        waitFor(() -> shown(a, R.id.btn_start_journey));
        assertFalse(shown(a, R.id.btn_start_trip));
        assertEquals("Ravi Kumar", text(a, R.id.tv_driver_name));
        assertEquals(MOBILE, text(a, R.id.tv_driver_no));
        assertTrue(text(a, R.id.tv_versionNo).contains("1.0"));
        assertEquals("Rahul Menon", text(a, R.id.tv_emp_name));
        // The trip's from-date is shown reformatted as a dash-separated date without its time.
        assertEquals("01-01-2024", text(a, R.id.tv_date));
        assertEquals(ID, text(a, R.id.tv_travel_id_value));
        ListView menu = a.findViewById(R.id.lv_menu_list);
        // Menu entry 1 is logout; entry 0 is clicked next and must open the trip list.
        assertEquals(a.getString(R.string.menu_logout), menu.getAdapter().getItem(1));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        assertNotNull(next(a, TripsListActivity.class));
    }

    /** Whether the route drawn last on home's map ends at that point. */
    static boolean routeEndsAt(HomeActivity_ a, double lat, double lng) {
        // googleMap is a private field of home, read by reflection to get the polylines drawn on
        // it.
        List<Polyline> lines = ((GoogleMap) ReflectionHelpers.getField(a, "googleMap")).getPolylines();
        List<LatLng> points = lines.isEmpty() ? null : lines.get(lines.size() - 1).getPoints();
        // With no polyline the end falls back to (0, 0), which makes the check false for any point
        // the tests use.
        LatLng end = points == null ? new LatLng(0, 0) : points.get(points.size() - 1);
        // 1e-5 degrees is about a metre here, so the end must match the point almost exactly.
        return Math.abs(end.latitude - lat) < 1e-5 && Math.abs(end.longitude - lng) < 1e-5;
    }

    // An Outside trip (TRV1001) has addresses only; home geocodes them for the distance, the ETA and the route.
    @Test
    public void anOutsideTripGetsItsPointsFromItsAddresses() throws Exception {
        TripDetails t = trip();
        t.setTravelId("TRV1001");
        t.setJourneyType("Outside");
        t.setPickUpAddress("MG Road Metro Station, Mahatma Gandhi Road, Bengaluru, Karnataka 560001");
        t.setReleaseAddress("Kempegowda International Airport, KIAL Road, Devanahalli, Bengaluru, Karnataka 560300");
        t.setStartPointLat(null);
        t.setStartPointLng(null);
        t.setEndPointLat(null);
        t.setEndPointLng(null);
        // Opens with no Firebase record, so home starts from Start Journey.
        HomeActivity_ a = open(t, null).get();
        waitFor(() -> shown(a, R.id.btn_start_journey));
        assertEquals("26.95 KM", text(a, R.id.tv_distance_value)); // straight line, pickup to drop
        // Fix 0 puts the driver at the journey's start before Start Journey is tapped, so the
        // route drawn next runs from there to the geocoded pickup point.
        JourneyTest.fix(0);
        a.findViewById(R.id.btn_start_journey).performClick();
        // The route's end must match the pickup's geocoded point, and the ETA must have replaced
        // the placeholder dash.
        waitFor(() -> routeEndsAt(a, 12.9755, 77.6068) && !text(a, R.id.tv_time_left).equals("-"));
        // Kept so the later wait can tell that the ETA was recomputed for the drop.
        String toPickup = text(a, R.id.tv_time_left);
        // Fix 50 lies 50 × 0.001° south of the start and moves the driver before the trip starts.
        // Starting the trip with the passenger's OTP then redraws the route to the drop's geocoded
        // point with a new ETA.
        JourneyTest.fix(50);
        JourneyTest.otp(a, R.id.btn_start_trip, true);
        waitFor(() -> routeEndsAt(a, 13.1986, 77.7066) && !text(a, R.id.tv_time_left).equals(toPickup));
    }

    // Home replaced by another (Proceed to Trip clears the task) handles no more fixes.
    @Test
    public void eachFixIsHandledOnceAfterHomeWasReplaced() throws Exception {
        // startedStatus is written into the record below, so it must hold the value home compares
        // against.
        TripConstants.resetStatusCodes(); // as home does on the standard server
        // Homes of earlier tests were never destroyed: this one starts with a receiver list of its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ActivityController<HomeActivity_> replaced = open(TripConstants.startedStatus);
        waitFor(() -> shown(replaced.get(), R.id.btn_start_trip));
        // Destroying the first home must unregister its location receiver; otherwise the fix below
        // would be handled twice.
        replaced.pause().stop().destroy();
        HomeActivity_ a = open(TripConstants.startedStatus).get();
        waitFor(() -> shown(a, R.id.btn_start_trip));
        // Counts the location posts made so far, so only those caused by the one fix are compared.
        int posts = server.getRequests("Currentlocation").size();
        JourneyTest.fix(1);
        // sendBroadcastSync has delivered the fix before this line, so exactly one coordinate row
        // means one receiver stored it.
        assertEquals(1, DatabaseUtils.queryNumEntries(new DistanceCalculateDb(a).getReadableDatabase(), "locationCoordinates"));
        waitFor(() -> server.getRequests("Currentlocation").size() > posts);
        // Gives a duplicate post time to arrive before the count is checked as exactly one more.
        Thread.sleep(500);
        assertEquals(posts + 1, server.getRequests("Currentlocation").size());
    }

    @Test
    public void withNoTripHandedInADriverWithoutTripsSeesNoTripFound() throws Exception {
        // A number other than the trip driver's, for a driver with no trips; home is opened
        // without any extras.
        login("9123456780");
        HomeActivity_ a = Robolectric.buildActivity(HomeActivity_.class).setup().get();
        waitFor(() -> shown(a, R.id.tv_label_no_trip_founnd));
        assertFalse(shown(a, R.id.btn_start_journey));
    }

    // A refused location permission is not asked for again and again.
    @Test
    public void aRefusedPermissionIsNotAskedAgain() throws Exception {
        HomeActivity_ a = open(null).get();
        // The permission is revoked after home opened, so the next connect has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // onConnected with the permission missing makes home request it; the recorded request is
        // kept so it can be compared by identity.
        a.onConnected(null);
        Object asked = shadowOf(a).getLastRequestedPermission();
        assertNotNull(asked);
        // Delivers a denial for both location permissions.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Runs at most 20 queued main-thread tasks, so anything home posts in reaction, such as a
        // new request, gets its chance to run; it stops early once the looper is idle.
        for (int i = 0; i < 20 && !shadowOf(getMainLooper()).isIdle(); i++) shadowOf(getMainLooper()).runOneTask();
        // A new request would replace the recorded one, so the same object means home did not ask
        // again.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    // Tracking stopped (a journey's end) and started again schedules the 5-minute alarm again.
    @Test
    public void trackingStartedAgainAfterAStopSchedulesTheAlarmAgain() throws Exception {
        HomeActivity_ a = open(null).get();
        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // Opening home starts tracking, which schedules the alarm; waiting covers it being set
        // asynchronously.
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // stopTracking must cancel the pending alarm, leaving none scheduled.
        a.stopTracking(a);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The result for request code 1001 with RESULT_OK starts tracking again, and the alarm
        // must be scheduled anew.
        a.onActivityResult(1001, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    // A fix from a mock provider warns; OK opens the developer settings, Cancel closes the warning.
    @Test
    public void aMockFixShowsTheWarning() throws Exception {
        HomeActivity_ a = open(null).get();
        android.location.Location fix = new android.location.Location("gps");
        // setMock marks the fix as coming from a mock provider.
        fix.setMock(true);
        a.onLocationChanged(fix);
        // The warning is a custom dialog; its message, OK and No views are found by ID.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.mock_location_message), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        // OK must start an intent with the developer-settings action; No is then tapped on the
        // same dialog, which must close.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        dialog.findViewById(R.id.tv_no).performClick();
        assertFalse(dialog.isShowing());
    }
}
