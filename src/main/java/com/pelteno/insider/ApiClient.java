/*
 * Builds an OkHttp request from an HttpRequest and a JSON body, sends it asynchronously and
 * reports the outcome through a ResponseCallback. Each client is derived from one shared
 * OkHttpClient and gets its own call timeout. The answer is parsed on the response thread. The
 * body becomes a JSONObject, which is handed on as it is or passed through the parser factory that
 * was set before the call.
 */
package com.pelteno.insider;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends JSON requests on OkHttp's threads. A non-2xx answer or a body that can't be parsed is
 * reported as an exception.
 */
final class ApiClient {
    /**
     * On success exception is null; on failure result is null; the call comes on an OkHttp thread,
     * not the caller's.
     */
    interface ResponseCallback {
        void onResponse(HttpRequest request, Object result, Exception exception);
    }

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Every client is built from this one, so all share one connection pool and dispatcher.
     */
    private static final OkHttpClient SHARED_CLIENT = new OkHttpClient();

    private final OkHttpClient client;
    /**
     * While null, callers get the raw JSONObject as their result.
     */
    private volatile ResponseParserFactory parserFactory;

    /**
     * config.timeoutSeconds bounds the whole call, from connecting to reading the body.
     */
    ApiClient(RequestConfig config) {
        client = SHARED_CLIENT.newBuilder()
                .callTimeout(config.timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    void setResponseParserFactory(ResponseParserFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    void send(HttpRequest request, JSONObject body, ResponseCallback callback) {
        // The body is attached whatever the method, so request.method must be one OkHttp accepts a
        // body for, such as POST.
        final Request.Builder builder = new Request.Builder()
                .url(request.url)
                .method(request.method, RequestBody.create(body.toString(), JSON_TYPE));
        // header() replaces an earlier value with the same name instead of adding a second one.
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // Read once here, so a factory set while this call is in flight does not change how its
        // answer is parsed.
        final ResponseParserFactory factory = parserFactory;
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onResponse(request, null, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Object result = null;
                Exception exception = null;
                // try-with-resources closes the response and frees its connection on every path,
                // including a thrown parse error.
                try (response) {
                    if (!response.isSuccessful()) {
                        // A non-2xx status such as 404 becomes an IOException with the code and
                        // URL, and its body is not read.
                        throw new IOException("HTTP " + response.code() + " from " + request.url);
                    }
                    // A body that is not a JSON object makes this throw JSONException, which the
                    // catch passes to the callback.
                    final JSONObject json = new JSONObject(response.body().string());
                    result = factory == null ? json : factory.create(json);
                } catch (Exception e) {
                    exception = e;
                }
                // Called outside the try, so an exception thrown by the callback itself is not
                // caught and fed back into it.
                callback.onResponse(request, result, exception);
            }
        });
    }
}
