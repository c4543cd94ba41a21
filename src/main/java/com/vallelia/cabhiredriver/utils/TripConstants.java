/*
 * Shared, mutable static values for the trip flow: server path fragments, action names, trip flags
 * and status values. Status fields start as words such as Started and Endtrip. resetStatusCodes
 * overwrites them in place with numeric strings, and every reader sees the change at once because
 * the fields are static. Nothing restores the word forms unless the class is loaded again.
 */
package com.vallelia.cabhiredriver.utils;

public class TripConstants {
    /**
     * Most paths end with "/" so an argument can be appended; travelDetailsPath, endJourneyPath
     * and startJourneyPath do not.
     */
    public static String verifyStartOtpPath = "verifyStartOtp/";
    public static String startOtpPath = "StartOtp/";
    public static String logOutPath = "LogOut/";
    public static String saveDocumentPath = "saveDocument/";
    public static String tokenPath = "";

    public static String clearPreviousTripAction = "clearPreviousTrip";

    public static boolean tripActive = false;
    public static String tripDataKey = "tripData";

    public static String allocatedStatus = "allocated";
    public static String startedStatus = "Started";
    public static String enrouteStatus = "Enroute";
    public static String endTripStatus = "Endtrip";
    public static String endJourneyStatus = "Endjourney";
    public static String arrivedStatus = "Arrived";
    public static String pauseTripStatus = "Pausetrip";
    public static String pauseJourneyStatus = "Pausejourney";
    public static String resumeTripStatus = "Resumetrip";
    public static String resumeJourneyStatus = "Resumejourney";

    public static String otpForDriverVerificationAction = "getOtpFordriverVerification";
    public static String driverVerificationByOtpPath = "driverVerificationByOTP/";
    public static String otpVerificationAction = "OtpVerification";
    public static String travelDetailsForDriverAction = "getTravelDetailsForDriver";
    public static String travelDetailsPath = "TravelDetails";
    public static String startAndEndOtpPath = "getStartOtpAndEndOtp/";

    public static String resendOtpPath = "ResendOTP/";
    public static String verifyEndOtpPath = "verifyEndOtp/";
    public static String endOtpPath = "EndOtp/";
    public static String endJourneyAction = "endJourney";
    public static String endJourneyPath = "EndJourney";

    public static String startJourneyAction = "startJourney";
    public static String startJourneyPath = "StartJourney";

    /**
     * After this call, endTripStatus is "12" and endJourneyStatus is "4", so status values copied
     * before the call no longer match these fields.
     */
    public static void resetStatusCodes()
    {
        allocatedStatus = "1";
        startedStatus = "11";
        enrouteStatus = "13";
        endTripStatus = "12";
        endJourneyStatus = "4";
        arrivedStatus = "14";
        pauseTripStatus = "15";
        pauseJourneyStatus = "16";
        resumeTripStatus = "17";
        resumeJourneyStatus = "18";
    }
}
