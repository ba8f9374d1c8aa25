// Stand-in for Firebase Cloud Messaging's received message (push server not reachable here).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /**
     * Takes the sender and data directly, unlike Firebase, whose public constructor builds a
     * RemoteMessage from a Bundle.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The sender, e.g. a sender id or "/topics/name". */
    public String getFrom() {
        return from;
    }

    /** The message's data payload. */
    public Map<String, String> getData() {
        return data;
    }
}
