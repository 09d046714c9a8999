/*
 * Shared helpers for the tests. Each server start sets SdkConfig.baseUrl to the new port, so later
 * SDK calls reach that server. A wait polls its condition every 20 ms for up to 10 seconds and
 * idles Robolectric's main looper between checks, so callbacks posted there get to run.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.ApiServer;

/**
 * Starts the stand-in server, waits for answers delivered on the main looper, and reads the
 * payload that a session end stores.
 */
final class TestSupport {
    private TestSupport() {
    }

    static JSONObject data() throws Exception {
        // The path is relative to the working directory of the test run.
        return new JSONObject(Files.readString(Path.of("stubs/data.json")));
    }

    static ApiServer startServer(JSONObject data) throws Exception {
        final ApiServer server = new ApiServer(data);
        // Port 0 lets the system pick a free port, and start returns the port actually bound.
        SdkConfig.baseUrl = "http://localhost:" + server.start(0);
        return server;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Without idling the main looper, callbacks posted to it would never run and the wait
            // would time out.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T> T await(CompletableFuture<T> future) throws InterruptedException {
        await(future::isDone);
        // The future is done at this point. A future completed with null gives null, which tests
        // read as success.
        return future.getNow(null);
    }

    /**
     * Opens the same preferences file the SDK uses, so tests can read or plant its stored payload.
     */
    static SharedPreferences preferences(Application application) {
        return PreferenceProvider.getInstance()
                .getPreferences(application, PreferenceName.INSIDER.getValue());
    }

    static String storedPayload(Application application) {
        return preferences(application)
                .getString(PreferenceKey.STORED_LATEST_SESSION_DATA.getValue(), null);
    }

    /**
     * Hides the app's UI, as Android tells it, and returns the payload stored for the session.
     */
    static JSONObject endSession(Application application) throws Exception {
        // Sends the UI-hidden trim that the SDK treats as a session end, which stores the payload
        // read below.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        return new JSONObject(storedPayload(application));
    }
}
