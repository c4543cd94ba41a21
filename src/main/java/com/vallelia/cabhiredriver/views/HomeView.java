/*
 * Callbacks by which a location lookup reports progress, success, failure and updates.
 */
package com.vallelia.cabhiredriver.views;

public interface HomeView {

    void showLocationProgress();

    void onLocationFound();

    void onLocationError(String message);

    void onLocationUpdated();
}
