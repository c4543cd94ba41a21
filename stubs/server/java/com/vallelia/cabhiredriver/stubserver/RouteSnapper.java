/*
 * STAND-IN, not part of the app: the backend that, in the real system, follows the positions the app
 * writes into each trip record of the Firebase Realtime Database (trips/<travelId>: the journey's start
 * point, then latitudeTrack/longitudeTrack with each status change) and writes the route driven back
 * into the record. It watches trips/ in the Firebase stand-in, which lives in memory, so it runs in the
 * app's process; StubServer.start() starts it. Each time a trip's tracked position moves, it writes one
 * RouteSnapshot under snappedDirections/<millis>: the route from the previous position (the journey's
 * start point at first) to the new one, computed as the stand-in directions service does and encoded as
 * a polyline, with the record's journeyStatus; and immediateSnappedPoints as the route's last point.
 */
package com.vallelia.cabhiredriver.stubserver;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RouteSnapper implements ValueEventListener {

    private static boolean started;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The last position routed to, per journey (travel id, start time and start point). */
    private final Map<String, double[]> lastPositions = new HashMap<>();
    private DataSnapshot latest;
    private long lastTimestamp;

    static void start() {
        if (started || Looper.getMainLooper() == null) {
            return;
        }
        started = true;
        FirebaseDatabase.getInstance().getReference("trips").addValueEventListener(new RouteSnapper());
    }

    /**
     * The trips are read once the changes already queued have come in, so that a status change
     * (its position first, then its status) gives one snapshot with the new status.
     */
    @Override
    public void onDataChange(DataSnapshot trips) {
        latest = trips;
        handler.post(() -> {
            DataSnapshot snapshot = latest;
            latest = null;
            Object value = snapshot == null ? null : snapshot.getValue();
            if (value instanceof Map) {
                for (Object travelId : ((Map<?, ?>) value).keySet()) {
                    snap((String) travelId, snapshot.child((String) travelId));
                }
            }
        });
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    private void snap(String travelId, DataSnapshot trip) {
        double[] start = point(trip.child("journeyStartPointLat").getValue(), trip.child("journeyStartPointLng").getValue());
        double[] now = point(trip.child("latitudeTrack").getValue(), trip.child("longitudeTrack").getValue());
        if (start == null || now == null) {
            return;
        }
        String journey = travelId + " " + trip.child("journeyStartTime").getValue() + " " + start[0] + "," + start[1];
        double[] from = lastPositions.containsKey(journey) ? lastPositions.get(journey) : start;
        if (Arrays.equals(from, now)) {
            return;
        }
        lastPositions.put(journey, now);
        long time = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        Map<String, Object> route = new HashMap<>();
        route.put("polyPoints", StubServer.encodePolyline(StubServer.line(Arrays.asList(from, now))));
        route.put("snappedDirectionStartLocation", from[0] + "," + from[1]);
        route.put("snappedDirectionEndLocation", now[0] + "," + now[1]);
        route.put("currentstatus", trip.child("journeyStatus").getValue());
        route.put("timestamp", time);
        Map<String, Object> lastPoint = new HashMap<>();
        lastPoint.put("snappedLatitude", String.valueOf(now[0]));
        lastPoint.put("snappedLongitude", String.valueOf(now[1]));
        Map<String, Object> update = new HashMap<>();
        update.put("snappedDirections/" + time, route);
        update.put("immediateSnappedPoints", lastPoint);
        FirebaseDatabase.getInstance().getReference("trips").child(travelId).updateChildren(update);
    }

    /** A position from its two texts; null when one is missing or it is 0,0 (no fix). */
    private static double[] point(Object lat, Object lng) {
        double[] p = lat == null || lng == null ? null : StubServer.point(lat + "," + lng);
        return p == null || StubServer.isZero(p) ? null : p;
    }
}
