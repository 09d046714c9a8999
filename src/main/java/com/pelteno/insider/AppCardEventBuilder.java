/*
 * Defines the view and click events of app cards and turns one event into a JSONObject with its
 * lowercase type, its time and, for button events, the button id.
 */
package com.pelteno.insider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Turns a card or button event into the JSON of the session's app card logs.
 */
final class AppCardEventBuilder {
    static class AppCardEvent {
        enum EventType {
            VIEW,
            CLICK
        }

        final EventType type;
        final long time;

        AppCardEvent(EventType type, long time) {
            this.type = type;
            this.time = time;
        }
    }

    /**
     * A button event is fixed to CLICK by its constructor.
     */
    static final class AppCardButtonEvent extends AppCardEvent {
        final String buttonId;

        AppCardButtonEvent(String buttonId, long time) {
            super(EventType.CLICK, time);
            this.buttonId = buttonId;
        }
    }

    JSONObject build(AppCardEvent event) {
        final Map<String, Object> map = new HashMap<>();
        // Lowercased with Locale.ROOT, so CLICK becomes "click" whatever the device locale.
        map.put("type", event.type.name().toLowerCase(Locale.ROOT));
        map.put("time", event.time);
        // Plain events carry no button_id key at all.
        if (event instanceof AppCardButtonEvent) {
            map.put("button_id", ((AppCardButtonEvent) event).buttonId);
        }
        return new JSONObject(map);
    }
}
