// Stand-in for Firebase Realtime Database's Query: the Firebase SDK isn't served here.
// A location in the in-memory tree that value listeners can watch; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;

public class Query {

    final List<String> path;

    Query(List<String> path) {
        this.path = Collections.unmodifiableList(path);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /**
     * The listener gets the current value (posted on the main looper, null data included) and
     * then every change of the value at this location, until it is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.INSTANCE.addListener(getRef(), listener);
        return listener;
    }

    /** The listener hears no more changes here. */
    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.INSTANCE.removeListener(getRef(), listener);
    }
}
