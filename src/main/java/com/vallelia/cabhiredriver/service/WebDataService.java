package com.vallelia.cabhiredriver.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.vallelia.cabhiredriver.trip.DistanceMatrixResponse;

/**
 * Backend calls. Most return a String response. Address lookup returns a Location, and ETA returns
 * a DistanceMatrixResponse.
 */
public interface WebDataService {
    String  verifyDriverRegistrationOTP(String mobileNo, String otpValue);
    String getDriverTravelsDetails(String driverId, String fCMToken);
    String  verifyStartTripOTP(String otpValue,String fCMToken, String driverId, String crnNumber);
    String  verifyEndTripOTP(String otpValue,String fCMToken, String driverId, String kms, String crnNumber);
    String  uploadJourneyDocuments(String image,String fCMToken,String travelId);
    String getRegistrationDetails(String registrationNumber);
    String getStartEndTripOTP(String travelId, String mobileNumber);
    String fetchTokenFromServerRPool();
    String fetchTokenRPool();
    String uploadJourneyDocumentsRPool(String token, String crnNumber, Bitmap image);
    String updateLocationRPool(String subscriptionKey);

    String updateStartJourneyStatus(String driverId, String travelId, String starKm);

    String updateEndJourneyStatus(String driverId,String customerId, String travelId, String endKm);

    String getAppVersion(Context context, String doc_loc_id);

    String logoutUser(String userId);

    String getAddressFromLatLng(Context context, double lat, double lng, String googleAPIKey);

    Location getLatLongFromAddress(Context context, String addresStr, String googleAPIKey);

    /**
     * Takes five URL strings as separate positional parameters, so argument order matters.
     */
    DistanceMatrixResponse getETA(Context context, String url1, String url2, String url3, String url4, String url5);
}
