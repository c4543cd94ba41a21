package com.vallelia.cabhiredriver.listeners;

import java.util.List;

/**
 * Answer of an async task, tagged with the request code the caller gave it.
 */
public interface ApiCallback {

    void onSuccess(Object result, int requestCode);

    void onError(String message, int requestCode);

    void onTokenFetched(String token, int requestCode);

    void onTripsFetched(List<?> trips, int requestCode);
}
