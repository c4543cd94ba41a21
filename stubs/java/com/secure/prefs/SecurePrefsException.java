// Stand-in for com.secure.prefs.SecurePrefsException (the SecurePrefs library isn't served here):
// a store that doesn't exist, already exists, or a wrong password.
package com.secure.prefs;

public class SecurePrefsException extends Exception {

    public SecurePrefsException(String message) {
        super(message);
    }

    public SecurePrefsException(String message, Throwable cause) {
        super(message, cause);
    }
}
