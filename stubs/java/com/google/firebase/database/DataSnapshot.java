// Stand-in for Firebase Realtime Database's DataSnapshot: the Firebase SDK isn't served here.
// An immutable copy of the value at a location. getValue() gives String, Long, Double, Boolean,
// Map<String, Object> or List<Object>; getValue(Class) maps it onto a class with Gson.
package com.google.firebase.database;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), MemoryTree.at(node, MemoryTree.split(path)));
    }

    public Object getValue() {
        return MemoryTree.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        if (node == null) {
            return null;
        }
        try {
            return MemoryTree.GSON.fromJson(MemoryTree.GSON.toJsonTree(MemoryTree.toPlain(node)), valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value at " + ref + " to " + valueType.getName() + ": " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + ref + ", value = " + MemoryTree.toPlain(node) + " }";
    }
}
