/*
 * Robolectric tests that feed hand-written JSON answers straight into DriverTravelsDetailsTask's
 * private handleTravelsResponse and read what reaches the callback. ok() wraps trips in a success
 * answer with a current date, and trip() builds one trip that starts on the fixed day and ends on
 * a given one. parse() resets the shared static results before each call and returns the kept
 * travel ids in order.
 */
package com.vallelia.cabhiredriver.trips;

import static org.junit.Assert.*;

import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.tasks.DriverTravelsDetailsTask;
import com.vallelia.cabhiredriver.trip.TripDetails;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** How DriverTravelsDetailsTask reads the travels answer; the trips below start on 2020-07-09. */
@RunWith(RobolectricTestRunner.class)
public class TravelsRulesTest {

    static final String D = "2020-07-09";
    /**
     * Written by the Listener callbacks. They are static because each parse hands the task a fresh
     * Listener.
     */
    static List<TripDetails> trips;
    static String error;

    public static class Listener extends CabHireDriverActivity implements ApiCallback {
        public void onSuccess(Object r, int c) { }
        public void onError(String m, int c) { error = m; }
        public void onTokenFetched(String t, int c) { }
        public void onTripsFetched(List<?> l, int c) { trips = (List<TripDetails>) l; }
    }

    static List<String> parse(String answer) {
        // Reset before every call, so a parse that reports nothing leaves an empty list and a null
        // error rather than an earlier result.
        trips = new ArrayList<>();
        error = null;
        ReflectionHelpers.callInstanceMethod(new DriverTravelsDetailsTask(new Listener(), null, "1", "t", 1),
                "handleTravelsResponse", from(String.class, answer));
        List<String> ids = new ArrayList<>();
        for (TripDetails t : trips) ids.add(t.getTravelId());
        return ids;
    }

    static String ok(String today, String... trips) {
        return "{ErrorCode:'S',CurrentDate:'" + today + "',Data:[" + String.join(",", trips) + "]}";
    }

    static String trip(String id, String status, String to) {
        return "{TravelId:'" + id + "',Status:'" + status + "',FromDate:'2020-07-09 10:00:00',ToDate:'" + to
                + " 18:00:00',journeyType:'Inside',ContractType:'Hire',CarNumber:'MH01',Lat:'19.07,72.87',Long:'19.11,72.86'}";
    }

    @Test
    public void onlyTripsUnderWayOnTheCurrentDateAreKept() {
        String[] data = {trip("1", "Allocated", "2020-07-12"), trip("2", "Allocated", "2020-07-11"), trip("3", "Allocated", D)};
        // With the current date on trip 1's end day, trips ending earlier are dropped. On the
        // start day all three are under way, and a day before the start none are.
        assertEquals(List.of("1"), parse(ok("2020-07-12T08:00:00", data)));
        assertEquals(List.of("1", "2", "3"), parse(ok(D + "T08:00:00", data)));
        assertEquals(List.of(), parse(ok("2020-07-08T08:00:00", data))); // not started yet
    }

    @Test
    public void endedJourneysAreLeftOut() {
        // Trips with status Endjourney or 4 are dropped, while Allocated and Started are kept.
        assertEquals(List.of("1", "4"), parse(ok(D + "T08:00:00", trip("1", "Allocated", D),
                trip("2", "Endjourney", D), trip("3", "4", D), trip("4", "Started", D))));
    }

    @Test
    public void standardAndVendorAnswersAreReadDifferently() {
        parse(ok(D + "T08:00:00", trip("1", "Allocated", D)));
        // Under the standard base URL, the test expects CarNumber in the contract type and the
        // second half of the Lat field as the start longitude.
        assertEquals("MH01", trips.get(0).getContractType());
        assertEquals("72.87", trips.get(0).getStartPointLng());
        String base = ApiUrls.baseUrl;
        // A base URL containing the vendor path switches the parse. It is restored in finally, so
        // later tests see the standard one.
        ApiUrls.baseUrl = "https://carbooking.example/CarHire-Vendor/api/";
        try {
            parse(ok(D, trip("1", "Allocated", D)));
        } finally {
            ApiUrls.baseUrl = base;
        }
        assertEquals("Hire", trips.get(0).getContractType());
        assertEquals("0.0", trips.get(0).getStartPointLat());
    }

    @Test
    public void aTripWithoutStatusOrWithAPointWithoutCommaFailsTheWholeAnswer() {
        // A trip without Status, or a point without a comma, empties the whole list and reports
        // Error Occured. An answer with ErrorCode E reports its ErrorMessage instead.
        assertTrue(parse(ok(D + "T08:00:00", trip("1", "Allocated", D), "{TravelId:'2'}")).isEmpty());
        assertEquals("Error Occured", error);
        assertTrue(parse(ok(D + "T08:00:00", trip("1", "Allocated", D).replace("19.07,72.87", "19.07"))).isEmpty());
        assertEquals("Error Occured", error);
        parse("{ErrorCode:'E',ErrorMessage:'Unknown driver'}");
        assertEquals("Unknown driver", error);
    }
}
