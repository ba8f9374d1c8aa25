// Stand-in for Firebase's app registry (host program not rebuilt here): one app per name, kept for
// the whole process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    /** The apps initialized so far in this process, in order of creation. */
    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<>(apps.values());
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    /** Creates the app of this name; throws IllegalStateException when the name is taken. */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        if (context == null || options == null || name == null) {
            throw new NullPointerException("context, options and name are required");
        }
        String key = name.trim();
        synchronized (apps) {
            if (apps.containsKey(key)) {
                throw new IllegalStateException("FirebaseApp name " + key + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(key, options);
            apps.put(key, app);
            return app;
        }
    }

    /** Test only: forgets every app. */
    public static void testOnlyReset() {
        synchronized (apps) {
            apps.clear();
        }
    }

    @Override
    public String toString() {
        return "FirebaseApp(" + name + ", " + options + ")";
    }
}
