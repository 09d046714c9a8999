/*
 * Collects one event's parameters in a map through chained setters. On build() it wraps the name,
 * a timestamp and the parameters into a JSONObject and adds that to the session's events.
 */
package com.pelteno.insider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An event and its parameters; build() adds it to the session. Dates are epoch milliseconds.
 */
public class InsiderEvent {
    private final String name;
    /**
     * A later put with the same key replaces the earlier value, whatever its type.
     */
    private final Map<String, Object> parameters = new HashMap<>();

    InsiderEvent(String name) {
        this.name = name;
    }

    private InsiderEvent put(String key, Object value) {
        parameters.put(key, value);
        return this;
    }

    public InsiderEvent addParameterWithString(String key, String value) {
        return put(key, value);
    }

    public InsiderEvent addParameterWithBoolean(String key, boolean value) {
        return put(key, value);
    }

    public InsiderEvent addParameterWithInt(String key, int value) {
        return put(key, value);
    }

    public InsiderEvent addParameterWithDouble(String key, double value) {
        return put(key, value);
    }

    public InsiderEvent addParameterWithDate(String key, Date value) {
        // value must be non-null; a Date one second after the epoch is stored as 1000.
        return put(key, value.getTime());
    }

    public InsiderEvent addParameterWithNumericArray(String key, Number[] value) {
        // Arrays stay as arrays in the map until JSONObject's map constructor in build() converts
        // them.
        return put(key, value);
    }

    public InsiderEvent addParameterWithStringArray(String key, String[] value) {
        return put(key, value);
    }

    public InsiderEvent addParameters(Map<String, Object> parameters) {
        // Keys already set are overwritten by the given map's values.
        this.parameters.putAll(parameters);
        return this;
    }

    public void build() {
        final Map<String, Object> event = new HashMap<>();
        event.put("event_name", name);
        // Stamped when build() runs, not when the event was created.
        event.put("timestamp", TimeUtils.now());
        event.put("event_params", new JSONObject(parameters));
        // Each build() adds a new entry, so calling it twice records the event twice.
        Insider.Instance.addEvent(new JSONObject(event));
    }
}
