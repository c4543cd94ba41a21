/*
 * Mutable, app-wide tuning values and flags, read as static fields.
 */
package com.vallelia.cabhiredriver.utils;

public class AppConfig {

    /**
     * 1000 * 60 * 5 = 300000 milliseconds, which is five minutes.
     */
    public static int alarmInterval = 1000 * 60 * 5;
    public static int locationInterval = 30000;
    public static int fastestLocationInterval = 30000;
    public static int smallestDisplacement = 0;
    public static int maxAccuracyRadius = 50;
    public static boolean debugEnabled = true;
    public static boolean logoutRequested = false;
}
