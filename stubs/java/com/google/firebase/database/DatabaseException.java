// Stand-in for Firebase Realtime Database's DatabaseException: the Firebase SDK isn't served here.
// Thrown for a path the real database refuses (a key with '.', '#', '$', '[' or ']') or a value it
// cannot store.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
