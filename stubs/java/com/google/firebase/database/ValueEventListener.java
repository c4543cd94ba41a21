// Stand-in for Firebase Realtime Database's ValueEventListener: the Firebase SDK isn't served
// here. Called on the main thread with the value at the listened path, first when added and
// again whenever it changes.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
