// Stand-in for Firebase Realtime Database's DatabaseReference: the Firebase SDK isn't served here.
// A path ('/'-separated) in the in-memory tree. Writes apply at once; value listeners and
// completion listeners are called afterwards, posted on the main looper as the real SDK does.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(MemoryTree.split(pathString));
        return new DatabaseReference(childPath);
    }

    /** A null value removes the location. Objects are stored as their Gson JSON tree. */
    public void setValue(Object value) {
        MemoryTree.INSTANCE.set(path, value);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        MemoryTree.INSTANCE.complete(this, listener);
    }

    /** Keys may be paths below this location; null values remove. */
    public void updateChildren(Map<String, Object> update) {
        MemoryTree.INSTANCE.update(path, update);
    }

    public void removeValue() {
        setValue(null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String key : path) {
            sb.append('/').append(key);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
