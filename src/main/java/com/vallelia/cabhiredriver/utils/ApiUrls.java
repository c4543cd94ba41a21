/*
 * Endpoint URLs are concatenated once at class load, so reassigning baseUrl later leaves
 * uploadFileUrl and currentLocationUrl unchanged.
 */
package com.vallelia.cabhiredriver.utils;

public class ApiUrls {

    public static String baseUrl = "https://driver-api.example/api/CORP_NC_Driver/1.0.0/";
    public static String uploadFileUrl = baseUrl + "UploadFileFS";

    public static String currentLocationUrl = baseUrl +"Currentlocation";
}
