/*
 * Fetches a driver's trips with a session token and keeps those that are not ended and fall on the
 * server's current day. It hands the kept trips to the activity as TripDetails through
 * ApiCallback.onTripsFetched. handleTravelsResponse normalises the server's CurrentDate, then
 * ApiUrls.baseUrl chooses parseVendorTravels or parseStandardTravels. Each parser filters every
 * Data entry by status and by isWithinRange. A JSON or index error anywhere in parsing drops the
 * whole list and reports "Error Occured" instead.
 */
package com.vallelia.cabhiredriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;
import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.journey.JourneyStatus;
import com.vallelia.cabhiredriver.listeners.ApiCallback;
import com.vallelia.cabhiredriver.trip.TripDetails;
import com.vallelia.cabhiredriver.utils.ApiUrls;
import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverTravelsDetailsTask extends AsyncTask<Void, Void, String> {

    private CabHireDriver app;
    private String driverId;
    private int requestCode;
    /**
     * Passed with driverId to getDriverTravelsDetails; doInBackground logs only whether it is
     * non-null, never its value.
     */
    private String sessionToken;
    private ApiCallback listener;

    public DriverTravelsDetailsTask(CabHireDriverActivity cabHireDriverActivity,
                                    CabHireDriver app, String driverId,
                                    String sessionToken, int requestCode) {
        this.app = app;
        // The activity itself is the listener, so the constructor throws ClassCastException if the
        // activity does not implement ApiCallback.
        this.listener = (ApiCallback) cabHireDriverActivity;
        this.driverId = driverId;
        this.requestCode = requestCode;
        this.sessionToken = sessionToken;
    }

    /**
     * Vendor format. An entry is kept only if its Status is not EndJourney, is not "4" after
     * trimming, and isWithinRange accepts its dates against currentDate. getString on FromDate,
     * ToDate or Status throws for a missing key and aborts the whole list, while the remaining
     * fields use optString and become empty strings when absent.
     */
    private ArrayList<TripDetails> parseVendorTravels(JSONArray tripsArray,
                                                      String currentDate) throws JSONException {

        ArrayList<TripDetails> tripDetailsArrayList = new ArrayList<>();

        // Entries are examined in array order, and kept trips stay in that order in the returned
        // list.
        for (int i = 0 ; i < tripsArray.length() ; i++) {
            TripDetails tripDetails = new TripDetails();

            JSONObject tripObject = tripsArray.getJSONObject(i);

            String fromDate = "";
            String toDate = "";

            // For a non-vendor base URL the "T" date-time separator becomes a space, e.g. a value
            // shaped yyyy-MM-ddTHH:mm:ss turns into yyyy-MM-dd HH:mm:ss before DateUtils sees it.
            if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
                fromDate = tripObject.getString("FromDate");
                toDate = tripObject.getString("ToDate");
            } else {
                fromDate = tripObject.getString("FromDate").replace("T", " ");
                toDate = tripObject.getString("ToDate").replace("T", " ");
            }

            JourneyStatus status = JourneyStatus.fromString(tripObject.getString("Status"));
            // Status is checked twice, once through JourneyStatus.fromString and once as the raw
            // text "4"; failing either check skips the trip.
            if ((status != JourneyStatus.EndJourney) && (!tripObject.getString("Status").trim().equalsIgnoreCase("4"))) {
                // Only trips whose day span covers currentDate are filled in and added; otherwise
                // the TripDetails created above is discarded.
                if (isWithinRange(fromDate, currentDate, toDate)) {
                    tripDetails.setCurrentDate(currentDate);
                    tripDetails.setStatus(tripObject.optString("Status"));
                    tripDetails.setVehicleSegment(tripObject.optString("VehicleSegment"));
                    tripDetails.setVehicleNo(tripObject.optString("VehicleNo"));
                    tripDetails.setPickUpAddress(tripObject.optString("PickUpAddress"));
                    tripDetails.setTravelId(tripObject.optString("TravelId"));
                    tripDetails.setDriverName(tripObject.optString("DriverName"));
                    tripDetails.setReleaseAddress(tripObject.optString("ReleaseAddress"));
                    tripDetails.setTripId(tripObject.optString("TripId"));
                    tripDetails.setDropTime(tripObject.optString("DropTime"));
                    tripDetails.setJourneyType(tripObject.optString("journeyType"));
                    tripDetails.setTravelerNo(tripObject.optString("TravelerNo"));
                    tripDetails.setPickUpTime(tripObject.optString("PickUpTime"));
                    tripDetails.setContractType(tripObject.optString("ContractType"));
                    tripDetails.setFromDate(tripObject.optString("FromDate"));
                    tripDetails.setToDate(tripObject.optString("ToDate"));
                    tripDetails.setVehiclemodel(tripObject.optString("vehiclemodel"));
                    tripDetails.setEmployeeName(tripObject.optString("EmployeeName"));
                    tripDetails.setVendorName(tripObject.optString("vendorName"));
                    tripDetailsArrayList.add(tripDetails);
                }
            }
        }

        return tripDetailsArrayList;
    }

    /**
     * Uses the same status and date filter as parseVendorTravels. It differs in three ways: it
     * stores the normalised fromDate and toDate, it fills the contract type from the CarNumber
     * key, and for "inside" journeys it splits Lat and Long into start and end coordinates.
     */
    private ArrayList<TripDetails> parseStandardTravels(JSONArray tripsArray, String currentDate) throws JSONException {

        ArrayList<TripDetails> tripDetailsArrayList = new ArrayList<>();

        for (int i = 0 ; i < tripsArray.length() ; i++) {
            TripDetails tripDetails = new TripDetails();

            JSONObject tripObject = tripsArray.getJSONObject(i);

            String fromDate = "";
            String toDate = "";

            if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
                fromDate = tripObject.getString("FromDate");
                toDate = tripObject.getString("ToDate");
            } else {
                fromDate = tripObject.getString("FromDate").replace("T", " ");
                toDate = tripObject.getString("ToDate").replace("T", " ");
            }

            JourneyStatus status = JourneyStatus.fromString(tripObject.getString("Status"));

            if ((status != JourneyStatus.EndJourney) && (!tripObject.getString("Status").trim().equalsIgnoreCase("4"))) {
                if (isWithinRange(fromDate, currentDate, toDate)) {
                    tripDetails.setCurrentDate(currentDate);
                    tripDetails.setStatus(tripObject.optString("Status"));
                    tripDetails.setVehicleSegment(tripObject.optString("VehicleSegment"));
                    tripDetails.setVehicleNo(tripObject.optString("VehicleNo"));
                    tripDetails.setPickUpAddress(tripObject.optString("PickUpAddress"));
                    tripDetails.setTravelId(tripObject.optString("TravelId"));
                    tripDetails.setDriverName(tripObject.optString("DriverName"));
                    tripDetails.setReleaseAddress(tripObject.optString("ReleaseAddress"));
                    tripDetails.setTripId(tripObject.optString("TripId"));
                    tripDetails.setDropTime(tripObject.optString("DropTime"));
                    tripDetails.setJourneyType(tripObject.optString("journeyType"));
                    tripDetails.setTravelerNo(tripObject.optString("TravelerNo"));
                    tripDetails.setPickUpTime(tripObject.optString("PickUpTime"));
                    // In this format the contract type is read from the CarNumber key, not from
                    // ContractType.
                    tripDetails.setContractType(tripObject.optString("CarNumber"));
                    // The stored dates are the T-replaced values, not the raw strings from the
                    // answer.
                    tripDetails.setFromDate(fromDate);
                    tripDetails.setToDate(toDate);
                    tripDetails.setVehiclemodel(tripObject.optString("vehiclemodel"));
                    tripDetails.setEmployeeName(tripObject.optString("EmployeeName"));
                    tripDetails.setVendorName(tripObject.optString("vendorName"));
                    // For "inside" trips Lat holds the start point and Long the end point, each as
                    // "lat,lng"; e.g. Lat "19.07,72.87" gives start lat "19.07" and start lng
                    // "72.87". A value without a comma makes get(1) throw
                    // IndexOutOfBoundsException, which fails the whole answer as a JSONException does.
                    if (tripDetails.getJourneyType().trim().equalsIgnoreCase("inside")) {
                        List<String> startPointLatLong = Arrays.asList(tripObject.optString("Lat").split(","));
                        List<String> endPoiontLatLong = Arrays.asList(tripObject.optString("Long").split(","));

                        tripDetails.setStartPointLat(startPointLatLong.get(0));
                        tripDetails.setStartPointLng(startPointLatLong.get(1));
                        tripDetails.setEndPointLat(endPoiontLatLong.get(0));
                        tripDetails.setEndPointLng(endPoiontLatLong.get(1));
                    }
                    tripDetailsArrayList.add(tripDetails);
                }
            }
        }

        return tripDetailsArrayList;
    }

    /**
     * Compares calendar days only: each date is reduced by DateUtils.formatDate to dd/MM/yyyy and
     * parsed back, so times of day drop out. Worked case: if daysBetween gives 2 for a trip from
     * day 5 to day 7, current days 5, 6 and 7 pass and days 4 and 8 fail; if it gives 0, only day
     * 5 passes.
     */
    private boolean isWithinRange(String fromDate, String currentDate, String toDate) {
        try {
            //Getting formated from date
            String formattedFromDate = DateUtils.formatDate(fromDate, "dd/MM/yyyy");
            // Locale.ENGLISH keeps the parse independent of the device locale; a new formatter is
            // built for each of the three dates.
            Date fromDay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(formattedFromDate);
            //Getting formated date
            String formattedToDate = DateUtils.formatDate(toDate, "dd/MM/yyyy");
            Date toDay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(formattedToDate);
            //Getting formated date
            String formattedCurrentDate = DateUtils.formatDate(currentDate, "dd/MM/yyyy");
            Date currentDay = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(formattedCurrentDate);

            // True when the trip ends on a later day than it starts; only then can a currentDate
            // after fromDate still pass, and only if toDate is on or after that currentDate. A
            // trip that starts after currentDate is left out.
            boolean endsOnALaterDay = (DateUtils.daysBetween(fromDate, toDate) > 0);

            if (endsOnALaterDay) {
                if (fromDay.equals(currentDay)) {
                    return true;
                } else if (fromDay.before(currentDay)) {
                    return (toDay.after(currentDay) || toDay.equals(currentDay));
                } else {
                    return false;
                }
            } else {
                // For a trip that does not end on a later day, only an exact match with the
                // current day passes; both other branches return false.
                if (fromDay.equals(currentDay)) {
                    return true;
                } else if (fromDay.before(currentDay)) {
                    return false;
                } else {
                    return false;
                }
            }
        } catch (Exception ignored) {

        }
        // Reached only when a format or parse step threw, because every branch of the try returns;
        // such a trip counts as out of range.
        return false;
    }

    /**
     * Runs on the main thread from onPostExecute. Blank output, or output containing "Exception",
     * goes straight to the generic resource error without parsing.
     */
    private void handleTravelsResponse(String output) {
        Log.e("dkd", "dkd DriverTravelsDetailsTask " + " 0" + "output-" + output);
        if ((output.trim().length() != 0) &&
                (!output.contains("Exception"))) {
            try {
                JSONObject responseObject = new JSONObject(output);

                String responseCode = responseObject.getString("ErrorCode");

                if (responseCode.equalsIgnoreCase("S")) {
                    String currentDate = responseObject.getString("CurrentDate");
                    // Splitting on a space shows whether CurrentDate carries a time part; one
                    // token means date only.
                    String[] parsedCurDate = currentDate.trim().split(" ");

                    if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
                        // For the vendor base URL a date-only CurrentDate gets " 00:00:00"
                        // appended so later formatting sees a date-time, while a value that
                        // already has a time is kept. Other base URLs only swap "T" for a space.
                        if (parsedCurDate.length == 1) {
                            currentDate = currentDate + " 00:00:00";
                        }
                    } else {
                        currentDate = currentDate.replace("T", " ");
                    }

                    // Data must be an array; a missing or non-array Data throws JSONException, and
                    // then no trips are reported.
                    JSONArray dataArray = responseObject.getJSONArray("Data");

                    ArrayList<TripDetails> tripDetailsArrayList = new ArrayList<>();

                    if (ApiUrls.baseUrl.equalsIgnoreCase("https://carbooking.example/CarHire-Vendor/api/")) {
                        // Both branches pass the filtered list to onTripsFetched even when it is
                        // empty; an empty list means no open trip for the current day, not an
                        // error.
                        tripDetailsArrayList.addAll(parseVendorTravels(dataArray, currentDate));
                        listener.onTripsFetched(tripDetailsArrayList, requestCode);
                    } else {
                        tripDetailsArrayList.addAll(parseStandardTravels(dataArray, currentDate));
                        listener.onTripsFetched(tripDetailsArrayList, requestCode);
                    }
                } else {
                    AppUtils.logAppException("DriverTravelsDetailsTask onErrorCompletingAsyncTask Output |" + output);
                    // A non-"S" ErrorCode forwards the server's ErrorMessage; a missing
                    // ErrorMessage falls into the catch below.
                    String errorMessage = responseObject.getString("ErrorMessage");
                    listener.onError(errorMessage, requestCode);
                }
            } catch (JSONException | IndexOutOfBoundsException e) {
                AppUtils.logAppException("DriverTravelsDetailsTask parseResponse Output |" + output + " | " + e.toString());
                e.printStackTrace();
                // Both caught exception types produce the literal "Error Occured", a different
                // text from the resource string sent for blank output.
                listener.onError("Error Occured", requestCode);
            }
        } else {
            AppUtils.logAppException("DriverTravelsDetailsTask|" + output);
            listener.onError(app.getString(R.string.alert_some_went_wrong), requestCode);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.e("dkd", "dkd " + "DriverTravelsDetailsTask" + " session token present-" + (sessionToken != null));
        // Runs off the main thread; the raw response is passed to onPostExecute and from there to
        // handleTravelsResponse.
        return app.getServiceManager().getWebDataService().
                getDriverTravelsDetails(driverId, sessionToken);
    }

    @Override
    protected void onPostExecute(String output) {
        super.onPostExecute(output);
        handleTravelsResponse(output);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
