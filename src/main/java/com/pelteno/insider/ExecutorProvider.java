/*
 * Enum singleton holding one single-thread scheduled executor created at class load, so tasks
 * submitted through it run one at a time in order.
 */
package com.pelteno.insider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's one background thread.
 */
enum ExecutorProvider {
    INSTANCE;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    ExecutorService getExecutor() {
        return executor;
    }
}
