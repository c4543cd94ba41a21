// Stand-in for Firebase Realtime Database's DatabaseError: the Firebase SDK isn't served here.
// The in-memory database never refuses a write or a listener, so the callbacks receive null.
package com.google.firebase.database;

public final class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
