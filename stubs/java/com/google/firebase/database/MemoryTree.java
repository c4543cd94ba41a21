// Part of the Firebase Realtime Database stand-in (the Firebase SDK isn't served here): the one
// in-memory tree per process. Inner nodes are sorted maps, leaves String/Long/Double/Boolean;
// empty nodes don't exist, as in Firebase. Value listeners are told on the main looper when the
// value at their path has changed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes change the tree, and then each listener whose value differs is told; there is no server,
 * so no security rule or network failure ever cancels a listener or a write as the SDK's can.
 */
final class MemoryTree {

    static final MemoryTree INSTANCE = new MemoryTree();
    static final Gson GSON = new Gson();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private Object root;

    private MemoryTree() {
    }

    private static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener listener;
        Object last;

        Registration(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    static List<String> split(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            for (char c : key.toCharArray()) {
                if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 0x20 || c == 0x7f) {
                    throw new DatabaseException("Invalid Firebase Database path: " + pathString
                            + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
                }
            }
            keys.add(key);
        }
        return keys;
    }

    // ---- writes ----

    void set(List<String> path, Object value) {
        Object node = toNode(value);
        synchronized (this) {
            root = put(root, path, 0, node);
        }
        changed();
    }

    void update(List<String> path, Map<String, Object> update) {
        Map<List<String>, Object> nodes = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(split(entry.getKey()));
            nodes.put(childPath, toNode(entry.getValue()));
        }
        synchronized (this) {
            // Overlapping paths are written one after another in the map's order, whereas the SDK
            // refuses an update where one path lies under another.
            for (Map.Entry<List<String>, Object> entry : nodes.entrySet()) {
                root = put(root, entry.getKey(), 0, entry.getValue());
            }
        }
        changed();
    }

    void complete(final DatabaseReference ref, final DatabaseReference.CompletionListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, ref);
            }
        });
    }

    /** Returns the new node for this level: the write at the end of path, empty maps pruned. */
    @SuppressWarnings("unchecked")
    private static Object put(Object current, List<String> path, int depth, Object node) {
        if (depth == path.size()) {
            return node;
        }
        TreeMap<String, Object> map = current instanceof TreeMap
                ? (TreeMap<String, Object>) current : new TreeMap<String, Object>();
        String key = path.get(depth);
        Object child = put(map.get(key), path, depth + 1, node);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    // ---- listeners ----

    void addListener(DatabaseReference ref, ValueEventListener listener) {
        final Registration registration = new Registration(ref, listener);
        final Object value;
        synchronized (this) {
            value = copy(at(root, ref.path));
            registration.last = value;
            registrations.add(registration);
        }
        deliver(registration, value);
    }

    void removeListener(DatabaseReference ref, ValueEventListener listener) {
        for (Registration registration : registrations) {
            if (registration.listener == listener && registration.ref.path.equals(ref.path)) {
                registrations.remove(registration);
            }
        }
    }

    private void changed() {
        for (Registration registration : registrations) {
            Object value;
            synchronized (this) {
                value = copy(at(root, registration.ref.path));
                if (value == null ? registration.last == null : value.equals(registration.last)) {
                    continue;
                }
                registration.last = value;
            }
            deliver(registration, value);
        }
    }

    private void deliver(final Registration registration, final Object value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                registration.listener.onDataChange(new DataSnapshot(registration.ref, value));
            }
        });
    }

    // ---- nodes ----

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object copy(Object node) {
        if (node instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        return node;
    }

    /** A value as the app gives it, turned into a node; null for nothing (or an empty one). */
    private static Object toNode(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Characters and enums become strings through toString; the SDK refuses Character values
        // and stores an enum by its name, which differs when toString is overridden.
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Number) {
            return number((Number) value);
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Any key type is accepted through String.valueOf, whereas the SDK throws for a
                // Map with non-String keys.
                List<String> key = split(String.valueOf(entry.getKey()));
                if (key.size() != 1) {
                    throw new DatabaseException("Invalid key: " + entry.getKey());
                }
                Object child = toNode(entry.getValue());
                if (child != null) {
                    map.put(key.get(0), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Java arrays are stored like Lists here, whereas the SDK refuses to serialize arrays and
        // asks for Lists.
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            TreeMap<String, Object> map = new TreeMap<>();
            for (int i = 0; i < items.size(); i++) {
                Object child = toNode(items.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Other objects go through Gson, which reads all non-transient fields, private ones
        // included, and ignores getters; the SDK maps objects by their public getters and fields
        // instead.
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                String text = primitive.getAsString();
                if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                    try {
                        return Long.parseLong(text);
                    } catch (NumberFormatException e) {
                        // too large for a long: falls through to double
                    }
                }
                return number(Double.parseDouble(text));
            }
            return primitive.getAsString();
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
        } else {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey(), child);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** Whole numbers are kept as Long (5.0 reads back as 5), the rest as Double. */
    private static Object number(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid number: " + d);
            }
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) {
                return (long) d;
            }
            return d;
        }
        return number.longValue();
    }

    /**
     * A node as the app reads it: maps become HashMaps, or Lists when their keys are the indexes
     * 0.. (with at most as many gaps as entries, the gaps as nulls).
     */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean indexed = true;
        for (Object key : map.keySet()) {
            String text = (String) key;
            if (!text.matches("0|[1-9][0-9]{0,8}")) {
                indexed = false;
                break;
            }
            max = Math.max(max, Integer.parseInt(text));
        }
        if (indexed && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }
}
