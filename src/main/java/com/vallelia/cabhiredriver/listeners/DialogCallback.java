/*
 * Receives the confirm or cancel choice of a mock alert, with its code.
 */
package com.vallelia.cabhiredriver.listeners;

public interface DialogCallback {

    void onMockAlertConfirmed(int code);

    void onMockAlertCancelled(int code);
}
