/*
 * Receives a dialog's action together with an int request code.
 */
package com.vallelia.cabhiredriver.listeners;

public interface DialogListener {

    void onDialogAction(int requestCode);
}
