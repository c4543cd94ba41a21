/*
 * Keeps a trip's record under the Realtime Database node trips/<travelId> and pushes its changes
 * to a TripDataListener, through one shared instance that getFirebaseManager creates lazily.
 * setTripDataListener must be called first, because it is the only place that assigns tripDBRef,
 * which every trip write uses. It subscribes to the trip node and, once a record exists, to that
 * node's immediateSnappedPoints child. Writes either replace the whole node with a TripRecord
 * built by getTripInfo, or merge chosen keys for status, ETA or OTP. Each status change through
 * updateTripDataByStatus also logs a timestamped driver location.
 */
package com.vallelia.cabhiredriver.service.firebaseservice;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import com.vallelia.cabhiredriver.listener.TripDataListener;
import com.vallelia.cabhiredriver.trip.TripDetails;
import com.vallelia.cabhiredriver.trip.TripRecord;
import com.vallelia.cabhiredriver.utils.DateUtils;
import com.vallelia.cabhiredriver.utils.SessionPrefs;
import com.vallelia.cabhiredriver.utils.TripConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TripFirebaseManager {

    /**
     * Points at the "trips" root; it is null until setTripDataListener runs, so calling a trip
     * write earlier throws NullPointerException.
     */
    private DatabaseReference tripDBRef;
    /**
     * The snapped-point callback reads this field when it fires, so it reaches the latest
     * listener; the trip-node callback uses the listener passed together with it.
     */
    private TripDataListener mListener;
    /** The one snapped-point listener and the travel id whose points it follows. */
    private ValueEventListener snappedPointListener;
    /**
     * Stored as String.valueOf of the id, so a null id is kept and compared as "null".
     */
    private String snappedTravelId;

    private static TripFirebaseManager tripFirebaseManager;

    /**
     * The instance is created on the first call; later calls return the same object with its
     * references and listeners.
     */
    public static TripFirebaseManager getFirebaseManager() {
        if (tripFirebaseManager == null)
            tripFirebaseManager = new TripFirebaseManager();
        return tripFirebaseManager;
    }

    public void insertTripDetailsToFirebase(Context ctx, TripDetails tripDetails, String jStartTime, String jStatus, double mLatitude, double mLongitude) {
        // setValue replaces everything under trips/<travelId>, including children written earlier
        // such as driverLocations.
        tripDBRef.child(String.valueOf(tripDetails.getTravelId())).setValue(getTripInfo(ctx, jStartTime, jStatus,tripDetails, mLatitude, mLongitude));
    }

    public void removeDriverNodeFromFirebase(String driverId) {
        // Works from the database root, so it does not need setTripDataListener to have run.
        FirebaseDatabase.getInstance().getReference().child("users").child(driverId).removeValue();
    }

    public void updateTripDataByStatus(String mStatus, double mCurrentLat, double mCurrentLan, TripRecord mTrip) {
        // A null status makes the whole call do nothing.
        if (mStatus != null) {
            HashMap<String, Object> mapObjectToUpdate = getMapObjectToUpdate(mStatus, mCurrentLat, mCurrentLan, mTrip);
            // updateChildren merges only the keys in the map and leaves other children of the trip
            // node as they are.
            tripDBRef.child(mTrip.getTravelID()).updateChildren(mapObjectToUpdate);

            // The location log is written from the completion callback, so it always follows the
            // status write; databaseError is not checked, so the log is written even when the
            // status write fails.
            tripDBRef.child(mTrip.getTravelID()).child("journeyStatus").setValue(mStatus, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                    HashMap<String, Object> map = new LinkedHashMap<>();
                    map.put("latitude", String.valueOf(mCurrentLat));
                    map.put("longitude", String.valueOf(mCurrentLan));
                    tripDBRef.child(mTrip.getTravelID())
                            .child("driverLocations")
                            .child(mStatus)
                            .child(String.valueOf(new Date().getTime()))
                            .updateChildren(map);
                }
            });

        }
    }

    /**
     * Always sets the live track coordinates as strings. The status is compared ignoring case:
     * enrouteStatus adds the actual start fields, endTripStatus adds the actual end fields, and
     * endJourneyStatus adds the journey end point and the distance totals. Any other status adds
     * nothing more. mTripStatus must be non-null, which updateTripDataByStatus checks before
     * calling.
     */
    private HashMap<String, Object> getMapObjectToUpdate(String mTripStatus, double mCurrentLat, double mCurrentLan, TripRecord mTripDetails) {

        HashMap<String, Object> updateMap = new HashMap<>();


        updateMap.put("latitudeTrack", String.valueOf(mCurrentLat));
        updateMap.put("longitudeTrack", String.valueOf(mCurrentLan));


        if (mTripStatus.equalsIgnoreCase(TripConstants.enrouteStatus)) {
            updateMap.put("actualTripStartPointLat", mTripDetails.getActualTripStartPointLat());
            updateMap.put("actualTripStartPointLan", mTripDetails.getActualTripStartPointLan());
            updateMap.put("actualPickupAddress", mTripDetails.getActualPickupAddress());
            updateMap.put("tripStartTime", mTripDetails.getTripStartTime());
        } else if (mTripStatus.equalsIgnoreCase(TripConstants.endTripStatus)) {
            updateMap.put("actualTripEndPointLat", mTripDetails.getActualTripEndPointLat());
            updateMap.put("actualTripEndPointLan", mTripDetails.getActualTripEndPointLan());
            updateMap.put("actualDropAddress", mTripDetails.getActualDropAddress());
            updateMap.put("tripEndTime", mTripDetails.getTripEndTime());
        } else if (mTripStatus.equalsIgnoreCase(TripConstants.endJourneyStatus)) {
            updateMap.put("journeyEndPointLat", mTripDetails.getJourneyEndPointLat());
            updateMap.put("journeyEndPointLng", mTripDetails.getJourneyEndPointLng());
            updateMap.put("journeyEndTime", mTripDetails.getJourneyEndTime());
            updateMap.put("totalTripDist", mTripDetails.getTotalTripDist());
            updateMap.put("totalJourneyDist", mTripDetails.getTotalJourneyDist());
        }

        return updateMap;
    }

    /**
     * Builds the record first written for a trip. Ids and the traveler number become strings by
     * concatenation, and all three dates are formatted with one pattern. The current position is
     * used both as the journey start point and as the first live track point.
     */
    private TripRecord getTripInfo(Context ctx, String jStartTime, String jStatus, TripDetails tripDetails,double mCurrentLat,double mCurrentLan) {
        TripRecord tripRecord = new TripRecord();
        tripRecord.setEmployeename(tripDetails.getEmployeeName());
        tripRecord.setEmployeenumber(tripDetails.getTravelerNo() + "");
        tripRecord.setTripID(tripDetails.getTripId() + "");
        tripRecord.setTravelID(tripDetails.getTravelId() + "");
        tripRecord.setTripStartTime(DateUtils.formatDate(tripDetails.getFromDate(), "dd-MM-yyyy hh:mm:ss a"));
        tripRecord.setTripEndTime(DateUtils.formatDate(tripDetails.getToDate(), "dd-MM-yyyy hh:mm:ss a"));
        tripRecord.setJourneyStartPointLat(mCurrentLat+"");
        tripRecord.setJourneyStartPointLng(mCurrentLan+"");
        tripRecord.setJourneyStartTime(DateUtils.formatDate(jStartTime, "dd-MM-yyyy hh:mm:ss a"));
        tripRecord.setJourneyStatus(jStatus);

        // The driver's mobile number comes from the local session preferences, not from
        // tripDetails.
        SessionPrefs prefs = new SessionPrefs(ctx);
        tripRecord.setDriverMobNo(prefs.getMobileNo());

        tripRecord.setDriverName(tripDetails.getDriverName());
        tripRecord.setTripStatus(tripDetails.getStatus());
        tripRecord.setTripstartPointLat(tripDetails.getStartPointLat());
        tripRecord.setTripstartPointLng(tripDetails.getStartPointLng());
        tripRecord.setTripendPointLat(tripDetails.getEndPointLat());
        tripRecord.setTripendPointLng(tripDetails.getEndPointLng());
        tripRecord.setPickupAddress(tripDetails.getPickUpAddress());
        tripRecord.setDropAddress(tripDetails.getReleaseAddress());
        tripRecord.setContractType(tripDetails.getContractType());
        tripRecord.setJourneyType(tripDetails.getJourneyType());
        tripRecord.setLatitudeTrack(mCurrentLat+"");
        tripRecord.setLongitudeTrack(mCurrentLan+"");
        tripRecord.setVendorName(tripDetails.getVendorName());
        return tripRecord;
    }

    public void setTripDataListener(TripDataListener mListener, final String mTravelId) {

        this.mListener = mListener;

        // Assigning the reference here is what makes the write methods usable.
        tripDBRef = FirebaseDatabase.getInstance().getReference("trips");
        tripDBRef.child(String.valueOf(mTravelId)).getRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Decodes the whole node into a TripRecord; a missing node gives null, which leads
                // to onTripNotFound.
                TripRecord tripDetails = dataSnapshot.getValue(TripRecord.class);
                if (tripDetails != null) {
                    // Snapped points are followed only after trip data for this travel id has been
                    // found, by one listener however often the trip changes.
                    setSnappedPointListener(mTravelId);
                    mListener.onTripDataChanged(tripDetails);
                } else
                    mListener.onTripNotFound();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void setSnappedPointListener(final String mTravelId) {
        // Added once per followed trip; a listener left on another trip is removed first.
        if (String.valueOf(mTravelId).equals(snappedTravelId)) {
            return;
        }
        if (snappedPointListener != null) {
            // Uses the old snappedTravelId to find the listener, so this has to happen before the
            // field is overwritten below.
            tripDBRef.child(snappedTravelId).child("immediateSnappedPoints").getRef().removeEventListener(snappedPointListener);
        }
        snappedTravelId = String.valueOf(mTravelId);
        snappedPointListener = tripDBRef.child(String.valueOf(mTravelId)).child("immediateSnappedPoints").getRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Both values are cast to String, so they must be stored as strings; the callback
                // fires only when both are present, with a two-entry map.
                String snappedLatitude = (String) dataSnapshot.child("snappedLatitude").getValue();
                String snappedLongitude = (String) dataSnapshot.child("snappedLongitude").getValue();
                if (snappedLatitude != null && snappedLongitude != null) {
                    HashMap<String, String> snappedPointsMap = new HashMap<>();
                    snappedPointsMap.put("snappedLatitude", snappedLatitude);
                    snappedPointsMap.put("snappedLongitude", snappedLongitude);
                    mListener.onSnappedPointsChanged(snappedPointsMap);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Only the mETA key changes; the rest of the trip node stays as it is.
     */
    public void updateTripETA(String mTravelId, String mETA) {
        HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put("mETA", mETA);
        tripDBRef.child(mTravelId).updateChildren(updateMap);
    }

    /**
     * Unlike updateTripDataByStatus, this sets only journeyStatus and logs no driver location.
     */
    public void updateJourneyStatus(String mTravelId, String jStatus) {
        HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put("journeyStatus", jStatus);
        tripDBRef.child(mTravelId).updateChildren(updateMap);
    }

    /**
     * With updateChildren, passing a null OTP removes that key from the node.
     */
    public void updateTripOTP(String mTravelId, String startOTP, String endOTP) {
        HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put("startOTP", startOTP);
        updateMap.put("endOTP", endOTP);
        tripDBRef.child(String.valueOf(mTravelId)).updateChildren(updateMap);
    }
}
