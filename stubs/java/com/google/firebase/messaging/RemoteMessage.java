// Stand-in for Firebase Cloud Messaging's RemoteMessage: the Firebase SDK isn't served here.
// A message carrying its data map, made from the extras of the intent that delivers it (the
// service) or from a Bundle built by a test.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * String extras become the data map; the transport's own keys ("from", "message_type",
     * "collapse_key", "google.*", "gcm.*") are left out.
     */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
        }
        this.data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
