/*
 * One card button: its id, the id of its card and an optional action parsed from its JSON.
 */
package com.pelteno.insider;

import org.json.JSONObject;

public final class InsiderAppCardButton {
    private final String id;
    private final String cardId;
    private final InsiderAppCardAction action;

    InsiderAppCardButton(String cardId, JSONObject json) {
        this.cardId = cardId;
        // A missing id becomes the empty string.
        id = json.optString("id");
        action = InsiderAppCardAction.from(json.optJSONObject("action"));
    }

    public String getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }

    public InsiderAppCardAction getAction() {
        return action;
    }
}
