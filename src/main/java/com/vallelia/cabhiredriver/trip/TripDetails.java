/*
 * Carries one trip's record as strings: people, addresses, times, dates, status, vehicle and
 * vendor data, ids, journey type, and start and end coordinates. Setters store values unchanged,
 * and the defaulting happens in the getters. Most descriptive getters turn a value that
 * AppUtils.isEmpty reports empty into "", and the four coordinate getters turn it into "0.0", so
 * callers can parse or display those without a null check. The getters for the ids, vehicle
 * number, model, vendor, journey type and current date return the stored value, which may be null.
 */
package com.vallelia.cabhiredriver.trip;

import com.vallelia.cabhiredriver.utils.AppUtils;

import java.io.Serializable;

public class TripDetails implements Serializable {

    /**
     * The capitalised field names differ from the setter parameter names, so the setters assign
     * without this.
     */
    private String ContractType;

    private String DriverName;

    private String DropTime;

    private String EmployeeName;

    private String FromDate;

    private String PickUpAddress;

    private String PickUpTime;

    private String ReleaseAddress;

    private String Status;

    private String ToDate;

    private String TravelId;

    private String TravelerNo;

    private String VehicleNo;

    private String VehicleSegment;


    private String vehiclemodel;
    private String vendorName;

    private String TripId;

    private String journeyType;


    /**
     * Coordinates are stored as strings, and their getters supply "0.0" when empty so that parsing
     * still yields a number.
     */
    private String startPointLat;
    private String startPointLng;
    private String endPointLat;
    private String endPointLng;

    /**
     * currentDate has no default in its getter and returns null until set.
     */
    private String currentDate;

    public String getContractType() {
        // The check runs on every read, so a later setContractType with an empty value makes this
        // return "" again.
        if (AppUtils.isEmpty(ContractType)) {
            return "";
        }
        return ContractType;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public String getDriverName() {
        if (AppUtils.isEmpty(DriverName)) {
            return "";
        }
        return DriverName;
    }

    public String getDropTime() {

        if (AppUtils.isEmpty(DropTime)) {
            return "";
        }
        return DropTime;
    }

    public String getEmployeeName() {
        if (AppUtils.isEmpty(EmployeeName)) {
            return "";
        }
        return EmployeeName;
    }

    public String getEndPointLat() {


        // Example: with endPointLat never set, AppUtils.isEmpty decides the result. If it reports
        // empty, the getter returns "0.0", and Double.parseDouble on that string yields 0.0.
        if (AppUtils.isEmpty(endPointLat)) {
            return "0.0";
        }
        return endPointLat;
    }

    public String getEndPointLng() {

        if (AppUtils.isEmpty(endPointLng)) {
            return "0.0";
        }
        return endPointLng;
    }

    public String getFromDate() {
        if (AppUtils.isEmpty(FromDate)) {
            return "";
        }
        return FromDate;
    }

    /**
     * There is no empty check here, unlike the address and time getters, so a caller should expect
     * null.
     */
    public String getJourneyType() {
        return journeyType;
    }

    public String getPickUpAddress() {

        if (AppUtils.isEmpty(PickUpAddress)) {
            return "";
        }
        return PickUpAddress;
    }

    public String getPickUpTime() {
        if (AppUtils.isEmpty(PickUpTime)) {
            return "";
        }
        return PickUpTime;
    }

    public String getReleaseAddress() {
        if (AppUtils.isEmpty(ReleaseAddress)) {
            return "";
        }
        return ReleaseAddress;
    }

    public String getStartPointLat() {

        // This uses the same "0.0" fallback as the end point getters, so a trip missing both ends
        // reads as two identical points at 0.0, 0.0.
        if (AppUtils.isEmpty(startPointLat)) {
            return "0.0";
        }
        return startPointLat;
    }

    public String getStartPointLng() {
        if (AppUtils.isEmpty(startPointLng)) {
            return "0.0";
        }
        return startPointLng;
    }

    public String getStatus() {
        if (AppUtils.isEmpty(Status)) {
            return "";
        }
        return Status;
    }

    public String getToDate() {
        if (AppUtils.isEmpty(ToDate)) {
            return "";
        }
        return ToDate;
    }

    /**
     * The TravelId, TravelerNo, TripId and VehicleNo getters return raw values, so an unset id is
     * null rather than empty.
     */
    public String getTravelId() {
        return TravelId;
    }

    public String getTravelerNo() {
        return TravelerNo;
    }

    public String getTripId() {
        return TripId;
    }

    public String getVehicleNo() {
        return VehicleNo;
    }

    public String getVehicleSegment() {
        if (AppUtils.isEmpty(VehicleSegment)) {
            return "";
        }
        return VehicleSegment;
    }

    /**
     * vehiclemodel and vendorName are also returned raw.
     */
    public String getVehiclemodel() {
        return vehiclemodel;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setContractType(String contractType) {
        ContractType = contractType;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public void setDriverName(String driverName) {
        DriverName = driverName;
    }

    public void setDropTime(String dropTime) {
        DropTime = dropTime;
    }

    public void setEmployeeName(String employeeName) {
        EmployeeName = employeeName;
    }

    public void setEndPointLat(String endPointLat) {
        this.endPointLat = endPointLat;
    }

    public void setEndPointLng(String endPointLng) {
        this.endPointLng = endPointLng;
    }

    public void setFromDate(String fromDate) {
        FromDate = fromDate;
    }

    public void setJourneyType(String journeyType) {
        this.journeyType = journeyType;
    }

    public void setPickUpAddress(String pickUpAddress) {
        PickUpAddress = pickUpAddress;
    }

    public void setPickUpTime(String pickUpTime) {
        PickUpTime = pickUpTime;
    }

    public void setReleaseAddress(String releaseAddress) {
        ReleaseAddress = releaseAddress;
    }

    public void setStartPointLat(String startPointLat) {
        this.startPointLat = startPointLat;
    }

    public void setStartPointLng(String startPointLng) {
        this.startPointLng = startPointLng;
    }

    /**
     * Stores the status unchanged; getStatus applies the empty-string fallback on read.
     */
    public void setStatus(String status) {
        Status = status;
    }

    public void setToDate(String toDate) {
        ToDate = toDate;
    }

    public void setTravelId(String travelId) {
        TravelId = travelId;
    }

    public void setTravelerNo(String travelerNo) {
        TravelerNo = travelerNo;
    }

    public void setTripId(String tripId) {
        TripId = tripId;
    }

    public void setVehicleNo(String vehicleNo) {
        VehicleNo = vehicleNo;
    }

    public void setVehicleSegment(String vehicleSegment) {
        VehicleSegment = vehicleSegment;
    }

    public void setVehiclemodel(String vehiclemodel) {
        this.vehiclemodel = vehiclemodel;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
}
