/*
 * Reads the wall-clock time through a single static helper.
 */
package com.pelteno.insider;

final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Epoch milliseconds.
     */
    static long now() {
        return System.currentTimeMillis();
    }
}
