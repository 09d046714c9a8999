/*
 * Parses one card's JSON into its id, an optional action and its buttons, each button tagged with
 * this card's id.
 */
package com.pelteno.insider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InsiderAppCard {
    private final String id;
    private final InsiderAppCardAction action;
    private final List<InsiderAppCardButton> buttons = new ArrayList<>();

    InsiderAppCard(JSONObject json) {
        // A missing id becomes "", and the buttons then carry "" as their card id.
        id = json.optString("id");
        action = InsiderAppCardAction.from(json.optJSONObject("action"));
        final JSONArray buttonArray = json.optJSONArray("buttons");
        // A missing array and non-object items are skipped, so buttons may be empty but is not
        // null.
        for (int i = 0; buttonArray != null && i < buttonArray.length(); i++) {
            final JSONObject button = buttonArray.optJSONObject(i);
            if (button != null) {
                buttons.add(new InsiderAppCardButton(id, button));
            }
        }
    }

    public String getId() {
        return id;
    }

    public InsiderAppCardAction getAction() {
        return action;
    }

    public List<InsiderAppCardButton> getButtons() {
        // Returns the card's own list, not a copy.
        return buttons;
    }
}
