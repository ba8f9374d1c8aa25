// Stand-in for Firebase Cloud Messaging's entry point (push server not reachable here): the
// registration token is made once per process and kept.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** This installation's registration token; fails while no FirebaseApp is initialized. */
    public Task<String> getToken() {
        if (FirebaseApp.getApps(null).isEmpty()) {
            return new DoneTask(null, new IllegalStateException(
                    "No FirebaseApp initialized in this process"));
        }
        synchronized (this) {
            if (token == null) {
                // Here the token is a random 32-hex-digit string made locally and kept only for
                // this process, unlike Firebase, whose token comes from its server and persists
                // across restarts.
                token = UUID.randomUUID().toString().replace("-", "");
            }
            return new DoneTask(token, null);
        }
    }

    /** A task that is already finished, with either a result or a failure. */
    private static final class DoneTask extends Task<String> {
        private final String result;
        private final Exception failure;

        DoneTask(String result, Exception failure) {
            this.result = result;
            this.failure = failure;
        }

        @Override
        public boolean isSuccessful() {
            return failure == null;
        }

        @Override
        public String getResult() {
            if (failure != null) {
                throw new IllegalStateException("Task failed", failure);
            }
            return result;
        }

        @Override
        public Exception getException() {
            return failure;
        }
    }
}
