/*
 * Parses date-time strings in any of three server formats and reformats them. Failures come back
 * as -1, null or an empty string instead of exceptions. Each call builds its own SimpleDateFormat
 * objects through createFormat, so no formatter is shared between threads.
 */
package com.vallelia.cabhiredriver.utils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtils {

    /**
     * Drops the time of day by formatting both inputs as yyyy-MM-dd and parsing them back, then
     * divides the millisecond gap by 86400000, truncating. For example, 23:00 on one day and 01:00
     * two days later gives 2, and an earlier date2 gives a negative count. Unparseable input
     * returns -1.
     */
    public static int daysBetween(String data1, String date2) {
        int daysBetween = -1;
        try {
            SimpleDateFormat myFormat = createFormat("yyyy-MM-dd");

            String inputString1 = myFormat.format(parseAnyDate(data1));
            String inputString2 = myFormat.format(parseAnyDate(date2));

            Date date1 = myFormat.parse(inputString1);
            Date date = myFormat.parse(inputString2);
            long diff = date.getTime() - date1.getTime();
            daysBetween = (int) (diff / (1000 * 60 * 60 * 24));
        } catch (Exception e) {

        }
        return daysBetween;
    }

    /**
     * Returns null when the input matches none of the known formats or when the pattern is
     * invalid.
     */
    public static String formatDate(String date, String pattern) {
        SimpleDateFormat myFormat = null;
        try {
            Date datetime = parseAnyDate(date);
            myFormat = createFormat(pattern);
            return myFormat.format(datetime);

        } catch (Exception e) {


        }
        return null;
    }

    public static Date parseDate(String date) {
        return parseAnyDate(date);
    }

    // Tries each known server format in turn; null if none matches.
    private static Date parseAnyDate(String date) {
        List<SimpleDateFormat> dateFormats = new ArrayList<>();
        // The millisecond format must be tried first. parse(String) accepts a matching prefix and
        // ignores the rest, so the seconds-only format would silently drop the milliseconds.
        dateFormats.add(createFormat("yyyy-MM-dd HH:mm:ss.SSS"));
        dateFormats.add(createFormat("yyyy-MM-dd HH:mm:ss"));
        dateFormats.add(createFormat("dd-MM-yyyy hh:mm:ss a"));

        for (SimpleDateFormat dateFormat : dateFormats) {
            try {
                return dateFormat.parse(date);
            } catch (ParseException exception) {

            }
        }
        return null;
    }

    /**
     * Patterns are read in Locale.US, and AM/PM is forced to lowercase, so the third format
     * accepts "pm" and the 'a' field prints lowercase.
     */
    private static SimpleDateFormat createFormat(String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        dateFormat.setDateFormatSymbols(symbols);
        return dateFormat;
    }

    /**
     * Accepts only yyyy-MM-dd HH:mm:ss input; a time of 14:05:30 becomes "14:05", and a parse
     * failure returns "".
     */
    public static String toTimeOnly(String dateTime) {
        SimpleDateFormat sdf = createFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = createFormat("HH:mm");
        Date date = null;
        try {
            date = sdf.parse(dateTime);
            return sdf1.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
