/*
 * Holds one call's full URL, HTTP method and header map, which ApiClient.send turns into an OkHttp
 * request.
 */
package com.pelteno.insider;

import java.util.Map;

final class HttpRequest {
    final String url;
    final String method;
    final Map<String, String> headers;

    HttpRequest(String url, String method, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.headers = headers;
    }
}
