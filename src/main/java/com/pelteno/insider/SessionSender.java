/*
 * Posts a session payload to the session stop path through one ApiClient with a 30-second timeout.
 * When a callback is given, it gets onStart before the request and then onError or onComplete,
 * depending on whether the client reported an exception.
 */
package com.pelteno.insider;

import android.content.Context;

import org.json.JSONObject;

/**
 * Sends a stored session payload to the server's session stop path.
 */
final class SessionSender {
    private static final int TIMEOUT_SECONDS = 30;

    private final ApiClient client = new ApiClient(new RequestConfig(TIMEOUT_SECONDS));

    /**
     * The sender needs only SdkConfig.baseUrl; the caller's context is not kept.
     */
    SessionSender(Context context) {
    }

    void send(JSONObject payload) {
        send(payload, null);
    }

    void send(JSONObject payload, SessionCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        // The base URL is read at each send, so a later change to SdkConfig.baseUrl, as the tests
        // make, redirects the next send.
        final HttpRequest request = new HttpRequestBuilder(SdkConfig.baseUrl)
                .path("/api/v1/session/stop")
                .build();
        client.send(request, payload, (__, result, e) -> {
            if (e != null) {
                // The exception is recorded even when there is no callback to tell.
                Insider.Instance.putException(e);
            }
            if (callback == null) {
                return;
            }
            if (e != null) {
                callback.onError();
            } else {
                callback.onComplete();
            }
        });
    }
}
