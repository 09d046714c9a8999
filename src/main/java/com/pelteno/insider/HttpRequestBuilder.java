/*
 * Collects path, method and headers, then produces an HttpRequest whose URL is the base URL with
 * the path appended.
 */
package com.pelteno.insider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a request to a path of the base URL; the method is POST unless set.
 */
final class HttpRequestBuilder {
    private final String baseUrl;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String path = "";
    private String method = "POST";

    HttpRequestBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    HttpRequestBuilder path(String path) {
        // Plain concatenation adds no slash, so paths start with one, e.g. "/api/v1/contents".
        this.path = path;
        return this;
    }

    HttpRequestBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    HttpRequestBuilder method(String method) {
        this.method = method;
        return this;
    }

    HttpRequest build() {
        // Headers are copied, so later header() calls don't alter a built request; insertion order
        // is kept.
        return new HttpRequest(baseUrl + path, method, new LinkedHashMap<>(headers));
    }
}
