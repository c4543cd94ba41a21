/*
 * Stores GPS points in one SQLite table and keeps running distance totals for a travel ID in a
 * second table. Each added point is inserted, and whenever the point count reaches a multiple of
 * ten, the points from the last stored index onward are summed with the haversine formula. The sum
 * is added to either the journey or the trip total, chosen by status. The stored index then
 * advances so that later sums start at the last point already counted. calculateDistance forces
 * the same step on demand, and the getters and clearAll read or wipe the stored totals.
 */
package com.vallelia.cabhiredriver.distance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.vallelia.cabhiredriver.trip.TripDistanceState;
import com.vallelia.cabhiredriver.utils.TripConstants;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class DistanceCalculateDb extends SQLiteOpenHelper {

    private static final String TABLE_LOCATION_COORD = "locationCoordinates";
    private static final String TABLE_DISTANCE_TRACKER = "distanceCalculate";
    private static final String TAG_LATITUDE = "lat";

    private static final String TAG_LONGITUDE = "lng";
    private static final String TAG_JOURNEY_STATUS = "journeyStatus";

    private static final String TAG_ID = "travelID";
    private static final String TAG_TRIP_DISTANCE = "tripDistance";
    private static final String TAG_JOURNEY_DISTANCE = "journeyDistance";
    private static final String TAG_LAST_READ_INDEX = "lastIndex";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "carHireDB";
    /**
     * Column order fixes the cursor indexes used later: latitude is column 0 and longitude column
     * 1.
     */
    private static final String CREATE_LOCATION_COORD_TABLE = "CREATE TABLE " + TABLE_LOCATION_COORD + "("
            + TAG_LATITUDE + " DOUBLE," + TAG_LONGITUDE + " DOUBLE," + TAG_JOURNEY_STATUS + " TEXT"
            + ")";

    /**
     * Column order fixes the indexes read later: travelID 0, tripDistance 1, journeyDistance 2,
     * lastIndex 3; lastIndex is the position of the last point already summed.
     */
    private static final String CREATE_DISTANCE_TRACKER_TABLE = "CREATE TABLE " + TABLE_DISTANCE_TRACKER + "("
            + TAG_ID + " TEXT," + TAG_TRIP_DISTANCE + " DOUBLE," + TAG_JOURNEY_DISTANCE + " DOUBLE," +
            TAG_LAST_READ_INDEX + " INTEGER" + ")";

    private Context context;

    public DistanceCalculateDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_LOCATION_COORD_TABLE);
        db.execSQL(CREATE_DISTANCE_TRACKER_TABLE);
    }

    /**
     * Upgrading drops both tables and rebuilds them empty, so stored points and totals are lost
     * rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("dkd", "dkd DistanceCalculateDB onUpgrade");
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION_COORD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DISTANCE_TRACKER);

        // Creating tables again
        onCreate(db);
    }

    /***
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new location point
    public void addLocation(double latitude, double longitude, String journeyStatus, String travelID) {
        // The travelID only selects the tracker row when a batch is summed. Any exception is
        // swallowed, and the connection still closes in finally.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(TAG_LATITUDE, latitude);
            values.put(TAG_LONGITUDE, longitude);
            values.put(TAG_JOURNEY_STATUS, journeyStatus);

            // Inserting Row
            db.insert(TABLE_LOCATION_COORD, null, values);

            // Runs after the insert, so the new point already counts toward whether a batch is
            // due.
            accumulateIfBatchReady(db, journeyStatus, travelID);

        } catch (Exception e) {
            // ignored
        } finally {
            if (db != null) {
                db.close(); // Closing database connection
            }
        }

    }

    /**
     * Status picks the target total: started, resume-journey, allocated, arrived, pause-trip and
     * end-trip go to the journey total, while enroute and resume-trip go to the trip total. Any
     * other status saves nothing and leaves lastIndex unchanged, so those points are summed with
     * the next batch.
     */
    private void accumulateIfBatchReady(SQLiteDatabase db, String journeyStatus, String travelID) {
        try {
            if (isBatchReady(db)) {
                ArrayList<LatLng> locations = readLocations(db);
                if (journeyStatus.equalsIgnoreCase(TripConstants.startedStatus)
                        || journeyStatus.equalsIgnoreCase(TripConstants.resumeJourneyStatus)
                        || journeyStatus.equalsIgnoreCase(TripConstants.allocatedStatus)
                        || journeyStatus.equalsIgnoreCase(TripConstants.arrivedStatus)
                        || journeyStatus.equalsIgnoreCase(TripConstants.pauseTripStatus)
                        || journeyStatus.equalsIgnoreCase(TripConstants.endTripStatus)
                        ) {
                    accumulateDistance(db, locations, true, travelID);
                } else
                if (journeyStatus.equalsIgnoreCase(TripConstants.enrouteStatus)
                        || journeyStatus.equalsIgnoreCase(TripConstants.resumeTripStatus)) {
                    accumulateDistance(db, locations, false, travelID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the points from the stored index to the end and adds the result to the chosen total.
     * Example: with lastIndex 9 and 20 points, points 9 to 19 give 10 segments, including the one
     * joining the previous batch, and lastIndex becomes 19. A stored -1 starts from 0.
     */
    private void accumulateDistance(SQLiteDatabase db, ArrayList<LatLng> locations, boolean isJourney, String travelID) {
        // Reads the first tracker row whatever its travelID. One lastIndex serves both totals, so
        // points summed into one total are not summed again into the other.
        TripDistanceState stats = readStoredDistance(db);
        final int from = stats.getLastReadIndex() == -1 ? 0 : stats.getLastReadIndex();
        final int to = locations.size();
        final List<LatLng> sublist = locations.subList(from, to);
        final ArrayList<LatLng> acquired = new ArrayList<>(sublist);

        double originalDistance = isJourney ? stats.getJourneyDistance() : stats.getTripDistance();
        final double totalDistance = originalDistance + totalDistance(acquired);
        saveDistance(db, totalDistance, from, to - 1 == -1 ? 0 : to - 1, isJourney, travelID);
    }


    /**
     * Runs the same summing step as a batch without waiting for a multiple of ten, and returns the
     * updated total. If a failure comes before the sum is formed, it returns 0.
     */
    public double calculateDistance(boolean isJourney, String travelID) {
        SQLiteDatabase db = null;
        double totalDistance = 0;
        try {
            db = this.getWritableDatabase();
            ArrayList<LatLng> locations = readLocations(db);
            final TripDistanceState stats = readStoredDistance(db);
            final int from = stats.getLastReadIndex() == -1 ? 0 : stats.getLastReadIndex();

            final int to = locations.size();
            final List<LatLng> sublist = locations.subList(from, to);
            final ArrayList<LatLng> acquired = new ArrayList<>(sublist);

            double originalDistance = isJourney ? stats.getJourneyDistance() : stats.getTripDistance();
            totalDistance = originalDistance + totalDistance(acquired);
            saveDistance(db, totalDistance, from, to - 1 == -1 ? 0 : to - 1, isJourney, travelID);

        } catch (Exception e) {
            // ignored
        } finally {
            if (db != null) {
                db.close(); // Closing database connection
            }
        }
        return totalDistance;
    }

    /**
     * Writes only the chosen distance column and lastIndex, so the other total in an existing row
     * keeps its value.
     */
    private void saveDistance(SQLiteDatabase db, double distanceSoFar, int from, int to, boolean isJourney, String travelID) {
        ContentValues values = new ContentValues();
        values.put(isJourney ? TAG_JOURNEY_DISTANCE : TAG_TRIP_DISTANCE, distanceSoFar);
        values.put(TAG_LAST_READ_INDEX, to);
        // The first save for a travelID, journey or trip, inserts its row. Every later save updates
        // that row.
        if (DatabaseUtils.queryNumEntries(db, TABLE_DISTANCE_TRACKER, TAG_ID + " = ?", new String[]{String.valueOf(travelID)}) == 0) {
            values.put(TAG_ID, travelID);
            db.insert(TABLE_DISTANCE_TRACKER, null, values);
        } else {
            if (columnExists(TABLE_DISTANCE_TRACKER, TAG_ID)) {
                db.update(TABLE_DISTANCE_TRACKER, values, TAG_ID + " = ?", new String[]{String.valueOf(travelID)});
            } else {
                db.insert(TABLE_DISTANCE_TRACKER, null, values);
            }
        }
    }

    private ArrayList<LatLng> readLocations(SQLiteDatabase db) {
        ArrayList<LatLng> list = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_LOCATION_COORD;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                LatLng location = new LatLng(cursor.getDouble(0), cursor.getDouble(1));
                list.add(location);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Reads only the first tracker row, with no travelID filter; when the table is empty, the new
     * state object is returned unchanged.
     */
    private TripDistanceState readStoredDistance(SQLiteDatabase db) {
        final TripDistanceState stats = new TripDistanceState();
        String selectQuery = "SELECT  * FROM " + TABLE_DISTANCE_TRACKER;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            stats.setTripDistance(cursor.getDouble(1));
            stats.setJourneyDistance(cursor.getDouble(2));
            stats.setLastReadIndex(cursor.getInt(3));
        }
        cursor.close();

        return stats;
    }

    /**
     * Adds the trip and journey columns of the first tracker row, and returns 0 when the table is
     * empty or the read fails.
     */
    public double getTotalDistance() {
        double totalDistance = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            String selectQuery = "SELECT  * FROM " + TABLE_DISTANCE_TRACKER;

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                totalDistance = cursor.getDouble(1) + cursor.getDouble(2);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return totalDistance;
    }

    public double getTripDistance() {
        double totalDistance = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            String selectQuery = "SELECT  * FROM " + TABLE_DISTANCE_TRACKER;

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                totalDistance = cursor.getDouble(1);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return totalDistance;
    }

    /**
     * Counts all stored points, so batches fire at 10, 20, 30 and so on; counts of 0 or 15 return
     * false.
     */
    private boolean isBatchReady(SQLiteDatabase db) {
        String selectQuery = "SELECT  * FROM " + TABLE_LOCATION_COORD;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0 && count % 10 == 0;
    }

    /*Check the Table Column available or not*/
    public boolean columnExists(String tableName, String columnToCheck) {
        Cursor cursor = this.getWritableDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);
        cursor.moveToFirst();
        boolean isColumnExits = false;
        do {
            if (cursor.getString(1).equals(columnToCheck)) {
                isColumnExits = true;
                break;
            }
        } while (cursor.moveToNext());
        cursor.close();
        return isColumnExits;
    }

    /**
     * Removes the whole database file through the context, so the next open builds both tables
     * again in onCreate.
     */
    public void deleteDatabase(String fileName) {
        try {
            context.deleteDatabase(DATABASE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Check the database exists or not*/
    private boolean databaseExists() {
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }

    /*Delete all rows from both tables*/
    public void clearAll() {
        try {
            // Checking for the file first keeps getWritableDatabase from creating an empty
            // database just to clear it.
            if (databaseExists()) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL("delete from " + TABLE_DISTANCE_TRACKER);
                db.execSQL("delete from " + TABLE_LOCATION_COORD);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //=============================== calculation
    private static Double toRadians(Double numeric) {
        return numeric * Math.PI / 180;
    }

    /**
     * Haversine great-circle distance on a 6371 km sphere, rounded up to three decimals, which is
     * the next whole metre. Example: one degree of latitude along a meridian gives about 111.19493
     * km, which is returned as 111.195.
     */
    private double distanceKm(double lat0, double lng0, double lat1, double lng1) {

        Double dLat = toRadians(lat1 - lat0);
        Double dLng = toRadians(lng1 - lng0);

        Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(toRadians(lat0)) * Math.cos(toRadians(lat1)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);

        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        //Radius of earth in Kilometers
        Double R = 6371.0;
        // Distance in Km
        Double distance_i = R * c;
        BigDecimal bd = BigDecimal.valueOf(distance_i);
        bd = bd.setScale(3, RoundingMode.CEILING);

        return bd.doubleValue();
    }

    /**
     * Builds a Location with an empty provider name and sets only latitude and longitude, which
     * are the only values totalDistance reads back.
     */
    private Location toLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Sums each consecutive pair of points, so n points give n-1 segments and zero or one point
     * gives 0. Each segment is rounded up on its own, so the sum can exceed the unrounded path by
     * up to 0.001 km per segment.
     */
    private double totalDistance(ArrayList<LatLng> list) {
        double total = 0;
        Log.e("dkd", "dkd getTotalDistance  subList size=" + list.size());

        for (int i = 1; i < list.size(); i++) {

            Location prev = toLocation(list.get(i - 1));
            Location curr = toLocation(list.get(i));
            total += distanceKm(prev.getLatitude(), prev.getLongitude(), curr.getLatitude(), curr.getLongitude());
        }

        return total;
    }
}
