/*
 * Declares the data calls the driver app makes: OTP checks, trip and travel lookups, document and
 * location uploads, journey status updates, logout, app version, and geocoding and ETA lookups
 * that take a Google API key. Most methods return a String; getLatLongFromAddress returns a
 * Location and getETA a DistanceMatrixResponse.
 */
package com.vallelia.cabhiredriver.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.vallelia.cabhiredriver.trip.DistanceMatrixResponse;

public interface WebDataService {
    String  verifyDriverRegistrationOTP(String mobileNo, String otpValue);
    String getDriverTravelsDetails(String mobileNumber, String token);
    /**
     * Trip start and end calls take the position as one String, whereas getAddressFromLatLng takes
     * two doubles.
     */
    String  verifyStartTripOTP(String travelId, String startOtp, String status, String tripStartLatLong);
    String  verifyEndTripOTP(String travelId, String endOtp, String status, String tripEndLatLong, String totalKm);
    String  uploadJourneyDocuments(String tripId, String travelId, String data);
    String getRegistrationDetails(String mobileNumber);
    String getStartEndTripOTP(String mobileNumber, String travelId);
    String fetchTokenFromServerRPool();
    String fetchTokenRPool();
    String uploadJourneyDocumentsRPool(String travelId, String tripId, Bitmap image);
    String updateLocationRPool(String latLong);

    String updateStartJourneyStatus(String travelId, String travelStartLatLong, String status);

    String updateEndJourneyStatus(String travelId, String travelEndLatLong, String status, String totalKm);

    String getAppVersion(Context context, String appName);

    String logoutUser(String userId);

    String getAddressFromLatLng(Context context, double lat, double lng, String googleAPIKey);

    Location getLatLongFromAddress(Context context, String address, String googleAPIKey);

    /**
     * Takes the two points' coordinates as separate positional parameters, so argument order
     * matters.
     */
    DistanceMatrixResponse getETA(Context context, String originLat, String originLng, String destLat, String destLng, String googleAPIKey);
}
