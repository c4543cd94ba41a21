/*
 * Static helpers used across the app: trip ordering, blank checks, connectivity and session-expiry
 * tests, keyboard hiding, number and distance formatting, error logging and logout. The class
 * keeps no state of its own. logout touches several parts in turn: the Firebase user record, the
 * tracking service, its alarm, the saved session and the activity stack.
 */
package com.vallelia.cabhiredriver.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.firebase.database.FirebaseDatabase;
import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.activities.LoginActivity;
import com.vallelia.cabhiredriver.receiver.AlarmReceiver;
import com.vallelia.cabhiredriver.service.DriverLocationUpdateService;
import com.vallelia.cabhiredriver.trip.TripDetails;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * Orders trips by FromDate, earliest first; a date that doesn't parse goes last.
     */
    public static Comparator<TripDetails> tripComparator = new Comparator<TripDetails>() {
        @Override
        public int compare(TripDetails first, TripDetails second) {
            Date firstDate = DateUtils.parseDate(first.getFromDate());
            Date secondDate = DateUtils.parseDate(second.getFromDate());
            if (firstDate == null || secondDate == null) {
                // Worked cases: if only the first date is unparsable the result is 1, so that trip
                // sorts after the other; if both are unparsable the result is 0.
                return firstDate == null ? (secondDate == null ? 0 : 1) : -1;
            }
            return firstDate.compareTo(secondDate);
        }
    };

    public static boolean isEmpty(String text) {
        // Text made only of whitespace counts as empty, e.g. "  "; null counts as empty without
        // any method being called on it.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNullOrEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSessionExpired(Context context, String message) {
        // Compares the message with the localized session-expired string, ignoring case; a null
        // message gives false, because equalsIgnoreCase returns false for null.
        return context.getString(R.string.session_expired_message).equalsIgnoreCase(message);
    }

    public static boolean isNotSessionExpiredMessage(Context context, String message) {
        return !isSessionExpired(context, message);
    }

    /**
     * What an error dialog's button does for errors other than session expiry: the screen closes.
     */
    public static void handleErrorAction(Activity activity) {
        activity.finish();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static PackageInfo getAppPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logAppException(e.getMessage());
        }
        // Returns null when the package is not found, so callers must check for it.
        return null;
    }

    public static String formatDecimal(String value) {
        try {
            // Rounds to two decimals in the US locale so the separator is always a dot, e.g.
            // "3.14159" becomes "3.14"; a non-number or null comes back unchanged.
            return String.format(Locale.US, "%.2f", Double.parseDouble(value));
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Straight-line distance between two points, in km for unit "kms", else in metres.
     */
    public static String calculateDistance(String lat1, String lng1, String lat2, String lng2, String unit) {
        float[] results = new float[1];
        try {
            Location.distanceBetween(Double.parseDouble(lat1), Double.parseDouble(lng1),
                    Double.parseDouble(lat2), Double.parseDouble(lng2), results);
        } catch (Exception e) {
            // On unparsable input results[0] stays 0, so the method returns "0.00" instead of
            // failing.
            logAppException(e.getMessage());
        }
        // Any unit other than "kms", null included, gives metres: 1500 m is "1.50" with "kms" and
        // "1500.00" otherwise.
        double distance = "kms".equals(unit) ? results[0] / 1000.0 : results[0];
        return formatDecimal(String.valueOf(distance));
    }

    public static String formatKilometers(Double kms) {
        // A null distance reads as 0.0, giving "0.00".
        return formatDecimal(String.valueOf(kms == null ? 0.0 : kms));
    }

    public static void logAppException(String message) {
        Log.e("dkd", "dkd exception: " + message);
    }

    /**
     * Ends the session: the driver's users/<mobile> record goes, tracking stops, the session is
     * cleared and the login screen opens on a new task.
     */
    public static void logout(Activity activity) {
        SessionPrefs prefs = new SessionPrefs(activity);
        String mobileNo = prefs.getMobileNo();
        // With no saved mobile number no Firebase record is removed, but the rest of the logout
        // still runs.
        if (!isEmpty(mobileNo)) {
            FirebaseDatabase.getInstance().getReference().child("users").child(mobileNo).removeValue();
        }
        activity.stopService(new Intent(activity, DriverLocationUpdateService.class));
        // AlarmManager.cancel only stops an alarm whose PendingIntent matches this one, built with
        // request code 0 and an intent for AlarmReceiver.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity, AlarmReceiver.class), 0);
        ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
        alarmIntent.cancel(); // so the next login's tracking schedules the alarm again
        // The mobile number is set to an empty string, not removed; isEmpty treats that as blank,
        // so a second logout skips the Firebase removal.
        prefs.setMobileNo("");
        prefs.setSessionToken("");
        prefs.setRefreshToken("");
        prefs.setDriverName("");
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
