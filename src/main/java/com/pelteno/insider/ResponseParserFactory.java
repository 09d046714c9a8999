package com.pelteno.insider;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Makes the result object of a response from its JSON body.
 */
final class ResponseParserFactory {
    private final Function<JSONObject, Object> parser;

    ResponseParserFactory(Function<JSONObject, Object> parser) {
        this.parser = parser;
    }

    /**
     * The parser's result or exception passes straight to the caller, and nothing is cached.
     */
    Object create(JSONObject json) {
        return parser.apply(json);
    }
}
