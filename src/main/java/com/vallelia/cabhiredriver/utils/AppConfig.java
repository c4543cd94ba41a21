package com.vallelia.cabhiredriver.utils;

public class AppConfig {

    public static int timeoutLong = 1000 * 60 * 5;
    public static int timeoutShort = 30000;
    public static int pollInterval = 30000;
    public static int counter = 0;
    public static int maxRetries = 50;
    public static boolean debugEnabled = true;
    public static boolean flag = false;
}
