package com.pelteno.insider;

/**
 * Settings of the HTTP client that ApiClient builds.
 */
final class RequestConfig {
    /**
     * Seconds, not milliseconds; SessionSender passes 30.
     */
    final int timeoutSeconds;

    RequestConfig(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
