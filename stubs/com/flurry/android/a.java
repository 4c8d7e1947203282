package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics service's agent (com.flurry.android.a), which is not served here.
 * It holds only the members the app calls and sends nothing anywhere: starting it marks the
 * session started and calls the launch listener; events and values are dropped.
 */
public final class a {
    private static boolean started;

    /** Starts the session and calls the listener, as the service does once it has started. */
    public static void a(Context context, b listener) {
        started = true;
        listener.a();
    }

    /** Whether the session has started. */
    public static boolean a() {
        return started;
    }

    /** Logs an event with its parameters: dropped. */
    public static void a(String event, Map parameters) {
    }

    /** Sets a session value: dropped. */
    public static void a(String key, String value) {
    }

    /** Ends the session. */
    public static void b() {
        started = false;
    }
}
