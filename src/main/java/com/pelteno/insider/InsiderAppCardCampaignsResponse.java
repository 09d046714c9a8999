/*
 * Keeps the server's campaigns JSON and builds InsiderAppCard objects from it on request.
 */
package com.pelteno.insider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The campaigns answer as the server sent it; its cards come from the "data" array.
 */
public final class InsiderAppCardCampaignsResponse {
    private final JSONObject json;

    InsiderAppCardCampaignsResponse(JSONObject json) {
        this.json = json;
    }

    public List<InsiderAppCard> getAppCards() {
        // A new list is built on every call, so repeated calls give distinct card objects; a
        // missing "data" array or non-object entries give fewer cards or none.
        final List<InsiderAppCard> cards = new ArrayList<>();
        final JSONArray data = json.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            final JSONObject card = data.optJSONObject(i);
            if (card != null) {
                cards.add(new InsiderAppCard(card));
            }
        }
        return cards;
    }

    public JSONObject toJSONObject() {
        // The stored object itself, not a copy.
        return json;
    }
}
