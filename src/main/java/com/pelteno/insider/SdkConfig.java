package com.pelteno.insider;

/**
 * Process-wide SDK settings.
 */
public final class SdkConfig {
    /**
     * These are mutable statics. SessionSender reads baseUrl anew on every send, so tests can
     * repoint it at run time.
     */
    static boolean debugMode;

    /**
     * The server every request goes to.
     */
    public static String baseUrl = "http://localhost:8080";

    private SdkConfig() {
    }
}
