/*
 * Builds the JSON request bodies for the driver's trip and journey calls as strings. Most builders
 * add the session token and the stored mobile number as userId. Both are read through a new
 * SessionPrefs on the application context at the moment of the call, so they must already be
 * saved. Every builder returns null if JSONObject raises JSONException. Because JSONObject.put
 * with a null value removes the key, a missing token or number leaves that field out rather than
 * sending null.
 */
package com.vallelia.cabhiredriver.utils;

import android.util.Log;

import com.vallelia.cabhiredriver.CabHireDriver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestJson {

    /**
     * Formats the device clock in the default time zone and locale as yyyy/MM/dd HH:mm:ss, with
     * slashes rather than the dashes DateUtils parses. It also prints the value to standard
     * output.
     */
    public static String currentTimestamp() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        System.out.println(dateFormat.format(cal.getTime()));
        return dateFormat.format(cal.getTime());
    }

    /**
     * The stored mobile number doubles as the userId field.
     */
    private static String getUserId(){
        SessionPrefs prefs = new SessionPrefs(CabHireDriver.appContext);
        return prefs.getMobileNo();
    }

    public static String mobileNumberJson(String mobileNumber){
        try {
            JSONObject root = new JSONObject();
            root.put("mobileNumber",mobileNumber);
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String uploadJourneyDocJson(String tripId, String travelId, String data){
        try {
            // Writes an error-level log line on every call.
            Log.e("dkd","dkd uploadJourneyDoc");
            JSONObject root = new JSONObject();
            root.put("tripId",tripId);
            root.put("travelId",travelId);
            root.put("data",data);
            root.put("token",getToken());
            root.put("userId",getUserId());
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same body as mobileNumberJson, but it uses the stored number instead of an argument.
     */
    public static String mobileNumberBody(){
        try {
            JSONObject root = new JSONObject();
            root.put("mobileNumber",getUserId());
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the store on each call, so a token just saved by setSessionToken is picked up at once.
     */
    public static String getToken(){
        SessionPrefs prefs = new SessionPrefs(CabHireDriver.appContext);
        return prefs.getSessionToken();
    }

    public static String travelIdJson(String travelId){
        try {
            JSONObject root = new JSONObject();
            root.put("travelId",travelId);
            root.put("token",getToken());
            root.put("userId",getUserId());
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both token and userId come from the arguments, with userId repeating the given number, so
     * nothing here reads the stored session.
     */
    public static String mobileTokenJson(String mobileNumber,String token){
        try {
            JSONObject root = new JSONObject();
            root.put("mobileNumber",mobileNumber);
            root.put("token",token);
            root.put("userId",mobileNumber);
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The distance key is spelled totalKM here but totalKm in endTripJson; JSON keys are
     * case-sensitive.
     */
    public static String endJourneyJson(String travelId,String travelEndLatLong,String status,String totalKM){
        try {
            JSONObject root = new JSONObject();
            root.put("travelId",travelId);
            root.put("travelEndLatLong",travelEndLatLong);
            root.put("totalKM",totalKM);
            root.put("status",status);
            root.put("token",getToken());
            root.put("userId",getUserId());
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The stored number is sent twice, as userId and as MobileNumber with a capital M, alongside
     * the caller's token.
     */
    public static String endLocationJson(String travelEndLatLong,String token){
        try {
            JSONObject root = new JSONObject();
            root.put("travelEndLatLong",travelEndLatLong);
            root.put("token",token);
            root.put("userId",getUserId());
            root.put("MobileNumber",getUserId());
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike startTripJson, no start timestamp is added.
     */
    public static String startJourneyJson(String travelId,String travelStartLatLong,String status){
        try {
            JSONObject root = new JSONObject();
            root.put("travelId",travelId);
            root.put("travelStartLatLong",travelStartLatLong);
            root.put("status",status);
            root.put("token",getToken());
            root.put("userId",getUserId());
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String endTripJson(String travelId,String endOtp,String status,String tripEndLatLong,String totalKM){
        try {
            JSONObject root = new JSONObject();
            root.put("travelId",travelId);
            root.put("endOtp",endOtp);
            root.put("status",status);
            root.put("tripEndLatLong",tripEndLatLong);
            root.put("totalKm",totalKM);
            root.put("token",getToken());
            root.put("userId",getUserId());
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Carries the stored token, but userId is the given mobile number, not the stored one.
     */
    public static String otpJson(String mobileNumber,String otp){
        try {
            JSONObject root = new JSONObject();
            root.put("mobileNumber",mobileNumber);
            root.put("otp",otp);
            root.put("token",getToken());
            root.put("userId",mobileNumber);
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String startTripJson(String travelId,String startOtp,String status,String tripStartLatLong){
        try {
            JSONObject root = new JSONObject();
            root.put("travelId",travelId);
            root.put("startOtp",startOtp);
            // The timestamp comes from the device clock when the body is built, not when the
            // request is sent.
            root.put("tripStartDateTime",currentTimestamp());
            root.put("tripStartLatLong",tripStartLatLong);
            root.put("status",status);
            root.put("token",getToken());
            root.put("userId",getUserId());
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
