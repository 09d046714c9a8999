/*
 * Writes a log event's name to logcat under one tag at the given priority, optionally followed by
 * a message or a JSON string.
 */
package com.pelteno.insider;

import android.util.Log;

import org.json.JSONObject;

final class EventLogger {
    static final String TAG = "InsiderSDK";

    private EventLogger() {
    }

    static void log(LogEvent event, int level) {
        Log.println(level, TAG, event.name());
    }

    static void log(LogEvent event, int level, String message) {
        Log.println(level, TAG, event.name() + ": " + message);
    }

    static void logJson(LogEvent event, int level, JSONObject json) {
        log(event, level, json.toString());
    }
}
