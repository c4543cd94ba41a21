/*
 * Robolectric tests of the journey-summary screen. ended() builds the trip record home hands over,
 * with two route legs whose timestamps decide their order. filled() only creates the screen and
 * calls setValues directly, so the map never starts. Full setups wait for the dialog that answers
 * the route image upload. Other tests hold the AsyncTask executor, shadow DateFormat, or call
 * PolylineLoadTask.buildPolyline by reflection.
 */
package com.vallelia.cabhiredriver.summary;

import static com.vallelia.cabhiredriver.otp.OtpTest.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.ServerTestBase;
import com.vallelia.cabhiredriver.activities.JourneyEndDetailsActivity;
import com.vallelia.cabhiredriver.tasks.PolylineLoadTask;
import com.vallelia.cabhiredriver.trip.RouteSnapshot;
import com.vallelia.cabhiredriver.trip.TripRecord;
import com.vallelia.cabhiredriver.utils.TouchImageView;
import com.vallelia.cabhiredriver.utils.TripConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest extends ServerTestBase {

    /**
     * A two-point encoded leg along one longitude, from lat1 to lat2, tagged with the timestamp
     * used to order legs.
     */
    static RouteSnapshot leg(long timestamp, double lat1, double lat2) {
        RouteSnapshot s = new RouteSnapshot();
        s.setTimestamp(timestamp);
        s.setPolyPoints(PolyUtil.encode(Arrays.asList(new LatLng(lat1, 77.65), new LatLng(lat2, 77.65))));
        return s;
    }

    /** An ended journey as home hands it over: Inside is the server's TRV1002, others TRV1001. */
    static Intent ended(String type) {
        TripRecord t = new TripRecord();
        t.setTravelID(type.equals("Inside") ? "TRV1002" : "TRV1001");
        t.setJourneyType(type);
        t.setJourneyStatus(TripConstants.endJourneyStatus);
        t.setPickupAddress("P");
        t.setDropAddress("D");
        t.setActualPickupAddress("AP");
        t.setActualDropAddress("AD");
        t.setJourneyStartPointLat("12.97");
        t.setJourneyStartPointLng("77.6");
        t.setActualTripStartPointLat("12.97");
        t.setActualTripStartPointLan("77.64");
        t.setActualTripEndPointLat("12.85");
        t.setActualTripEndPointLan("77.66");
        t.setTotalTripDist(14.2);
        Calendar end = Calendar.getInstance();
        // Calendar months start at 0, so 0 is January. The 14:05:09 end is expected back in the
        // twelve-hour time field as 02:05:09 followed by a suffix.
        end.set(2024, 0, 15, 14, 5, 9);
        t.setJourneyEndTime(end.getTimeInMillis());
        HashMap<String, RouteSnapshot> legs = new HashMap<>();
        legs.put("x", leg(10, 12.90, 12.85)); // the timestamps order the legs: 9 before 10
        legs.put("y", leg(9, 12.97, 12.90));
        t.setSnappedDirections(legs);
        return new Intent(RuntimeEnvironment.getApplication(), JourneyEndDetailsActivity.class)
                .putExtra(TripConstants.tripDataKey, t).putExtra("latitude", 12.85).putExtra("longitude", 77.66);
    }

    /** Only created: the map never starts. */
    static JourneyEndDetailsActivity filled(String type) throws Exception {
        Intent i = ended(type);
        JourneyEndDetailsActivity a = Robolectric.buildActivity(JourneyEndDetailsActivity.class, i).create().get();
        // setValues is private, so reflection calls it with the record taken from the intent and
        // an empty string.
        ReflectionHelpers.callInstanceMethod(a, "setValues", from(TripRecord.class, i.getSerializableExtra(TripConstants.tripDataKey)), from(String.class, ""));
        waitFor(() -> dialogMessage() != null); // the upload it starts has answered
        return a;
    }

    @Test
    public void summaryShowsAndUploadsTheRouteImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JourneyEndDetailsActivity a = Robolectric.buildActivity(JourneyEndDetailsActivity.class, ended("Inside")).setup().get();
        waitFor(() -> dialogMessage() != null);
        // The upload's answer text, the server's stored image for the trip and the image view's
        // drawable together show the snapshot was both sent and displayed.
        assertEquals("Document uploaded successfully", dialogMessage());
        assertNotNull(server.getUploadedImage("TRV1002"));
        ImageView image = a.findViewById(R.id.iv_maprouteview);
        assertNotNull(image.getDrawable());
        assertEquals("15-01-2024", text(a, R.id.tv_date));
        assertTrue(text(a, R.id.tv_time).startsWith("02:05:09 "));
        assertEquals("P", text(a, R.id.tv_pickup_value));
        // A total of 14.2 is shown with two decimals and a KMS suffix.
        assertEquals("14.20 KMS", text(a, R.id.tv_trip_distance_value));

        // Tapping the route image opens a zoom dialog holding a TouchImageView, and its done
        // button dismisses it.
        image.performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing() && zoom.findViewById(R.id.iv_map) instanceof TouchImageView);
        zoom.findViewById(R.id.btn_done).performClick();
        assertFalse(zoom.isShowing());
    }

    @Test
    public void snapshotWaitsForTheRouteWhenTheMapLoadsFirst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the route's points are not worked out yet
        JourneyEndDetailsActivity a = Robolectric.buildActivity(JourneyEndDetailsActivity.class, ended("Inside")).setup().get();
        // With the route tasks held, the map side finishes first, and no drawable may appear yet.
        shadowOf(getMainLooper()).idle();
        ImageView image = a.findViewById(R.id.iv_maprouteview);
        assertNull(image.getDrawable());
        // Restores the real executor before running the held tasks, so any task they start also
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitFor(() -> dialogMessage() != null);
        assertEquals("Document uploaded successfully", dialogMessage());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void backOpensHomeInAClearedTask() {
        JourneyEndDetailsActivity a = Robolectric.buildActivity(JourneyEndDetailsActivity.class, ended("Outside")).create().get();
        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        // Only these three flags are masked and compared, so other flags on the intent do not
        // matter.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, home.getFlags() & flags);
        assertTrue(a.isFinishing());
    }

    @Test
    public void routeFollowsTheTimestampsAndEndsAtTheDriver() {
        TripRecord t = (TripRecord) ended("Inside").getSerializableExtra(TripConstants.tripDataKey);
        LatLng driver = new LatLng(12.8, 77.7);
        // The driver point is passed with no third argument, and buildPolyline runs directly
        // without executing the task.
        List<LatLng> route = ReflectionHelpers.callInstanceMethod(new PolylineLoadTask(driver, t.getSnappedDirections(), null),
                "buildPolyline");
        // Two legs of two points each, ordered by timestamp 9 then 10, plus the driver give five
        // points. The route starts at 12.97, index 2 opens the later leg at 12.90, and the driver
        // instance itself comes last.
        assertEquals(5, route.size());
        assertEquals(12.97, route.get(0).latitude, 1e-5);
        assertEquals(12.90, route.get(2).latitude, 1e-5);
        assertSame(driver, route.get(4));
    }

    /**
     * Shadows DateFormat.format to return a date with no space in it, so the screen has no time
     * part to split off.
     */
    @Implements(android.text.format.DateFormat.class)
    public static class OneWordDate {
        @Implementation
        protected static CharSequence format(CharSequence pattern, Calendar calendar) {
            return "15-01-2024";
        }
    }

    @Test
    @Config(shadows = OneWordDate.class)
    public void unsplitDateGoesWholeIntoTheDateField() throws Exception {
        JourneyEndDetailsActivity a = filled("Outside");
        assertEquals("15-01-2024", text(a, R.id.tv_date));
        // With no time part, the time field shows a dash.
        assertEquals("-", text(a, R.id.tv_time));
    }

    @Test
    public void notInsideShowsTheActualAddresses() throws Exception {
        JourneyEndDetailsActivity a = filled("Outside");
        // Outside trips show the actual pickup and drop addresses rather than the planned ones.
        assertEquals("AP", text(a, R.id.tv_pickup_value));
        assertEquals("AD", text(a, R.id.tv_drop_value));
    }
}
