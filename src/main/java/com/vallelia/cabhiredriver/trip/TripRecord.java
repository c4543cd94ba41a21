/*
 * Holds one trip and the driver's journey on it as a Serializable record. getTrip builds it from
 * TripDetails, the journey start time, the status, the driver's mobile number and a position, and
 * setters fill the remaining fields later. Most string getters return "" for values
 * AppUtils.isEmpty reports as empty. The two distance getters return 0.0 for null. The remaining
 * getters return the stored field unchanged, including the map references.
 */
package com.vallelia.cabhiredriver.trip;

import com.vallelia.cabhiredriver.utils.AppUtils;
import com.vallelia.cabhiredriver.utils.DateUtils;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class TripRecord implements Serializable {

    private String travelID;
    private String tripID;
    /**
     * getTrip writes both trip times with the pattern "dd-MM-yyyy hh:mm:ss a", a 12-hour clock
     * with an AM/PM marker and day first, so comparing these strings does not order them in time.
     */
    private String tripStartTime;
    private String tripEndTime;
    private String tripStatus;
    private String pickupAddress;
    private String dropAddress;
    /**
     * The planned start and end coordinates are copied from TripDetails as text; getTrip does not
     * convert or check them.
     */
    private String tripstartPointLat;
    private String tripstartPointLng;
    private String tripendPointLat;
    private String tripendPointLng;
    private String driverName;
    private String employeenumber;
    private String employeename;
    private String driverMobNo;
    /**
     * getTrip formats this with the same pattern as the trip times. journeyEndTime below is a
     * long, so the start and end of a journey are stored in different forms.
     */
    private String journeyStartTime;
    /**
     * getTrip writes the journey start point from doubles via String.valueOf, so 12.9716 is stored
     * as "12.9716".
     */
    private String journeyStartPointLat;
    private String journeyStartPointLng;
    private String journeyEndPointLat;
    private String journeyEndPointLng;
    /**
     * Stays 0 until setJourneyEndTime is called, because getTrip never sets it.
     */
    private long journeyEndTime;
    private long notificationReference;
    private String journeyStatus;
    private String journeyType;
    private String contractType;
    private String isMarkerShown;
    /**
     * getTrip sets the latest tracked position to the same latitude and longitude as the journey
     * start, so a new record's track equals its start point.
     */
    private String latitudeTrack;
    private String longitudeTrack;
    /**
     * Holds a Long, so it is null on a record made with the no-arg constructor; getTrip fills it
     * with the creation time in epoch milliseconds.
     */
    private Long locationTrackTimeStamp;
    /**
     * Maps string keys to RouteSnapshot values. The getter and setter pass the same map object in
     * and out, so changes made through either one are seen by this record.
     */
    private HashMap<String,RouteSnapshot> snappedDirections;
    private HashMap<String,Long> backendProcessCompleteTrip;
    private HashMap<String,Long> backendProcessCompleteJourney;
    /**
     * Both distances are Double and may stay null; their getters return 0.0 in that case.
     */
    private Double totalTripDist;
    private Double totalJourneyDist;
    private String snappedLatitude;
    private String snappedLongitude;
    private String mETA;
    /**
     * The actual trip coordinates are separate from the planned tripstart/tripend ones. getTrip
     * does not set them, so they stay null until their setters run.
     */
    private String actualTripStartPointLat;
    private String actualTripStartPointLan;
    private String actualTripEndPointLat;
    private String actualTripEndPointLan;
    private String actualPickupAddress;
    private String actualDropAddress;
    private String vendorName;

    private HashMap<String,String> immediateSnappedPoints;
    private HashMap<String,String> etaDetails;


    /**
     * Calls methods on trip, so a null trip throws NullPointerException. Fields it does not touch
     * keep their defaults: journey end point, actual points and addresses, snapped values, mETA,
     * maps, distances and notificationReference.
     */
    public static TripRecord getTrip(TripDetails trip, String journeyStartTime, String journeyStatus, String mobileNumber, double latitude, double longitude){
        TripRecord tripRecord = new TripRecord();
        tripRecord.setEmployeename(trip.getEmployeeName());
        // String.valueOf turns the traveler number and the trip and travel ids into text before
        // they are stored.
        tripRecord.setEmployeenumber(String.valueOf(trip.getTravelerNo()));
        tripRecord.setTripID(String.valueOf(trip.getTripId()));
        tripRecord.setTravelID(String.valueOf(trip.getTravelId()));
        // The planned times from TripDetails and the journeyStartTime argument pass through
        // DateUtils.formatDate with one shared pattern, so all three strings have the same layout.
        tripRecord.setTripStartTime(DateUtils.formatDate(trip.getFromDate(), "dd-MM-yyyy hh:mm:ss a"));
        tripRecord.setTripEndTime(DateUtils.formatDate(trip.getToDate(), "dd-MM-yyyy hh:mm:ss a"));
        // latitude and longitude are written twice, here and at the track fields below, so the
        // start point and the current position begin equal.
        tripRecord.setJourneyStartPointLat(String.valueOf(latitude));
        tripRecord.setJourneyStartPointLng(String.valueOf(longitude));
        tripRecord.setJourneyStartTime(DateUtils.formatDate(journeyStartTime, "dd-MM-yyyy hh:mm:ss a"));
        tripRecord.setJourneyStatus(journeyStatus);
        tripRecord.setDriverMobNo(mobileNumber);
        tripRecord.setDriverName(trip.getDriverName());
        tripRecord.setTripStatus(trip.getStatus());
        tripRecord.setTripstartPointLat(trip.getStartPointLat());
        tripRecord.setTripstartPointLng(trip.getStartPointLng());
        tripRecord.setTripendPointLat(trip.getEndPointLat());
        tripRecord.setTripendPointLng(trip.getEndPointLng());
        tripRecord.setPickupAddress(trip.getPickUpAddress());
        tripRecord.setDropAddress(trip.getReleaseAddress());
        tripRecord.setContractType(trip.getContractType());
        tripRecord.setJourneyType(trip.getJourneyType());
        tripRecord.setLatitudeTrack(String.valueOf(latitude));
        tripRecord.setLongitudeTrack(String.valueOf(longitude));
        // The timestamp is taken when getTrip runs and counts milliseconds since the epoch.
        tripRecord.setLocationTrackTimeStamp(new Date().getTime());
        tripRecord.setVendorName(trip.getVendorName());
        return tripRecord;
    }
    /**
     * Leaves every reference field null and the two long fields at 0.
     */
    public TripRecord() {

    }

    public String getActualDropAddress() {
        return actualDropAddress;
    }

    public String getActualPickupAddress() {
        return actualPickupAddress;
    }

    public String getActualTripEndPointLan() {
        // Returns "" for an empty value, so callers receive text rather than an empty value. The
        // other three actual-point getters follow the same rule.
        return AppUtils.isEmpty(actualTripEndPointLan)?"":actualTripEndPointLan;
    }

    public String getActualTripEndPointLat() {
        return AppUtils.isEmpty(actualTripEndPointLat)?"":actualTripEndPointLat;
    }

    public String getActualTripStartPointLan() {
        return AppUtils.isEmpty(actualTripStartPointLan)?"":actualTripStartPointLan;
    }

    public String getActualTripStartPointLat() {
        return AppUtils.isEmpty(actualTripStartPointLat)?"":actualTripStartPointLat;
    }

    public String getContractType() {
        return contractType;
    }

    public String getDriverMobNo() {
        return driverMobNo;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDropAddress() {
        return dropAddress;
    }

    public String getEmployeename() {
        // Employee name and number both read as "" when empty, including on records that getTrip
        // never filled.
        return AppUtils.isEmpty(employeename)?"":employeename;
    }

    public String getEmployeenumber() {
        return AppUtils.isEmpty(employeenumber)?"":employeenumber;
    }

    public HashMap<String,String> getImmediateSnappedPoints() {
        return immediateSnappedPoints;
    }

    public String getIsMarkerShown() {
        return isMarkerShown;
    }

    public String getJourneyEndPointLat() {
        return AppUtils.isEmpty(journeyEndPointLat)?"":journeyEndPointLat;
    }

    public String getJourneyEndPointLng() {
        return AppUtils.isEmpty(journeyEndPointLng)?"":journeyEndPointLng;
    }

    /**
     * A value of 0 here means setJourneyEndTime has not been called.
     */
    public long getJourneyEndTime() {
        return journeyEndTime;
    }

    public String getJourneyStartPointLat() {
        return AppUtils.isEmpty(journeyStartPointLat)?"":journeyStartPointLat;
    }

    public String getJourneyStartPointLng() {
        return AppUtils.isEmpty(journeyStartPointLng)?"":journeyStartPointLng;
    }

    public String getJourneyStartTime() {
        // Returns the formatted start time, or "" if none was set.
        return AppUtils.isEmpty(journeyStartTime)?"":journeyStartTime;
    }

    public String getJourneyStatus() {
        return AppUtils.isEmpty(journeyStatus)?"":journeyStatus;
    }

    public String getJourneyType() {
        return journeyType;
    }

    public String getLatitudeTrack() {
        // Returns the latest tracked latitude, or "" when empty; getLongitudeTrack below follows
        // the same rule.
        return AppUtils.isEmpty(latitudeTrack)?"":latitudeTrack;
    }

    public Long getLocationTrackTimeStamp() {
        // May return null. Unboxing the result into a long on a record built with the no-arg
        // constructor throws NullPointerException.
        return locationTrackTimeStamp;
    }

    public String getLongitudeTrack() {
        return AppUtils.isEmpty(longitudeTrack)?"":longitudeTrack;
    }

    /**
     * Returns 0 until setNotificationReference is called, since getTrip does not set it.
     */
    public long getNotificationReference() {
        return notificationReference;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    /**
     * Returns the stored map itself, which may be null.
     */
    public HashMap<String,RouteSnapshot> getSnappedDirections() {
        return snappedDirections;
    }

    public String getSnappedLatitude() {
        return snappedLatitude;
    }

    public String getSnappedLongitude() {
        return snappedLongitude;
    }

    public Double getTotalJourneyDist() {
        // A record fresh from getTrip reports 0.0 here and from getTotalTripDist, because neither
        // distance has been set.
        return totalJourneyDist==null ? 0.0 : totalJourneyDist;
    }

    public Double getTotalTripDist() {
        return totalTripDist==null ? 0.0 : totalTripDist;
    }

    public String getTravelID() {
        // Unlike getTripID, this returns the raw field, so it may be null on a record not built by
        // getTrip.
        return travelID;
    }

    public String getTripEndTime() {
        return AppUtils.isEmpty(tripEndTime)?"":tripEndTime;
    }

    public String getTripID() {
        // Returns "" for an empty trip id. The trip time and status getters below apply the same
        // rule.
        return AppUtils.isEmpty(tripID)?"":tripID;
    }

    public String getTripStartTime() {
        return AppUtils.isEmpty(tripStartTime)?"":tripStartTime;
    }

    public String getTripStatus() {
        return AppUtils.isEmpty(tripStatus)?"":tripStatus;
    }

    public String getTripendPointLat() {
        // The planned end coordinates read as "" when empty, as do the planned start coordinates
        // below.
        return AppUtils.isEmpty(tripendPointLat)?"":tripendPointLat;
    }

    public String getTripendPointLng() {
        return AppUtils.isEmpty(tripendPointLng)?"":tripendPointLng;
    }

    public String getTripstartPointLat() {
        return AppUtils.isEmpty(tripstartPointLat)?"":tripstartPointLat;
    }

    public String getTripstartPointLng() {
        return AppUtils.isEmpty(tripstartPointLng)?"":tripstartPointLng;
    }

    public String getVendorName() {
        return vendorName;
    }

    /**
     * Returns the stored value with no substitution, so it is null until setmETA is called.
     */
    public String getmETA() {
        return mETA;
    }

    public void setActualDropAddress(String actualDropAddress) {
        this.actualDropAddress = actualDropAddress;
    }

    public void setActualPickupAddress(String actualPickupAddress) {
        this.actualPickupAddress = actualPickupAddress;
    }

    public void setActualTripEndPointLan(String actualTripEndPointLan) {
        this.actualTripEndPointLan = actualTripEndPointLan;
    }

    public void setActualTripEndPointLat(String actualTripEndPointLat) {
        this.actualTripEndPointLat = actualTripEndPointLat;
    }

    public void setActualTripStartPointLan(String actualTripStartPointLan) {
        this.actualTripStartPointLan = actualTripStartPointLan;
    }

    public void setActualTripStartPointLat(String actualTripStartPointLat) {
        this.actualTripStartPointLat = actualTripStartPointLat;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    public void setDriverMobNo(String driverMobNo) {
        this.driverMobNo = driverMobNo;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDropAddress(String dropAddress) {
        this.dropAddress = dropAddress;
    }

    public void setEmployeename(String employeename) {
        this.employeename = employeename;
    }

    public void setEmployeenumber(String employeenumber) {
        this.employeenumber = employeenumber;
    }

    /**
     * Stores the caller's map, not a copy.
     */
    public void setImmediateSnappedPoints(HashMap<String,String> immediateSnappedPoints) {
        this.immediateSnappedPoints = immediateSnappedPoints;
    }

    public void setIsMarkerShown(String isMarkerShown) {
        this.isMarkerShown = isMarkerShown;
    }

    public void setJourneyEndPointLat(String journeyEndPointLat) {
        this.journeyEndPointLat = journeyEndPointLat;
    }

    public void setJourneyEndPointLng(String journeyEndPointLng) {
        this.journeyEndPointLng = journeyEndPointLng;
    }

    public void setJourneyEndTime(long journeyEndTime) {
        this.journeyEndTime = journeyEndTime;
    }

    public void setJourneyStartPointLat(String journeyStartPointLat) {
        this.journeyStartPointLat = journeyStartPointLat;
    }

    public void setJourneyStartPointLng(String journeyStartPointLng) {
        this.journeyStartPointLng = journeyStartPointLng;
    }

    public void setJourneyStartTime(String journeyStartTime) {
        this.journeyStartTime = journeyStartTime;
    }

    public void setJourneyStatus(String journeyStatus) {
        this.journeyStatus = journeyStatus;
    }

    public void setJourneyType(String journeyType) {
        this.journeyType = journeyType;
    }

    public void setLatitudeTrack(String latitudeTrack) {
        this.latitudeTrack = latitudeTrack;
    }

    /**
     * Accepts null, which getLocationTrackTimeStamp then returns unchanged.
     */
    public void setLocationTrackTimeStamp(Long locationTrackTimeStamp) {
        this.locationTrackTimeStamp = locationTrackTimeStamp;
    }

    public void setLongitudeTrack(String longitudeTrack) {
        this.longitudeTrack = longitudeTrack;
    }

    public void setNotificationReference(long notificationReference) {
        this.notificationReference = notificationReference;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    /**
     * Stores the caller's map, so later changes to that map show in this record.
     */
    public void setSnappedDirections(HashMap<String,RouteSnapshot> snappedDirections) {
        this.snappedDirections = snappedDirections;
    }

    public void setSnappedLatitude(String snappedLatitude) {
        this.snappedLatitude = snappedLatitude;
    }

    public void setSnappedLongitude(String snappedLongitude) {
        this.snappedLongitude = snappedLongitude;
    }

    /**
     * Null is accepted, and getTotalJourneyDist reports it as 0.0.
     */
    public void setTotalJourneyDist(Double totalJourneyDist) {
        this.totalJourneyDist = totalJourneyDist;
    }

    /**
     * Null is accepted, and getTotalTripDist reports it as 0.0.
     */
    public void setTotalTripDist(Double totalTripDist) {
        this.totalTripDist = totalTripDist;
    }

    public void setTravelID(String travelID) {
        this.travelID = travelID;
    }

    public void setTripEndTime(String tripEndTime) {
        this.tripEndTime = tripEndTime;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    /**
     * No formatting is applied here; only getTrip applies the "dd-MM-yyyy hh:mm:ss a" pattern.
     */
    public void setTripStartTime(String tripStartTime) {
        this.tripStartTime = tripStartTime;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public void setTripendPointLat(String tripendPointLat) {
        this.tripendPointLat = tripendPointLat;
    }

    public void setTripendPointLng(String tripendPointLng) {
        this.tripendPointLng = tripendPointLng;
    }

    public void setTripstartPointLat(String tripstartPointLat) {
        this.tripstartPointLat = tripstartPointLat;
    }

    public void setTripstartPointLng(String tripstartPointLng) {
        this.tripstartPointLng = tripstartPointLng;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setmETA(String mETA) {
        this.mETA = mETA;
    }
}
