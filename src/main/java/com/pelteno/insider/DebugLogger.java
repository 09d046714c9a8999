/*
 * Formats a line as "[tag] location: message json" at debug priority under EventLogger's tag, so
 * both loggers share one logcat tag.
 */
package com.pelteno.insider;

import android.util.Log;

import org.json.JSONObject;

/**
 * Logs only while SdkConfig.debugMode is on.
 */
final class DebugLogger {
    private DebugLogger() {
    }

    static void log(String tag, String message, JSONObject json, String location) {
        if (SdkConfig.debugMode) {
            Log.println(Log.DEBUG, EventLogger.TAG, "[" + tag + "] " + location + ": " + message + " " + json);
        }
    }
}
