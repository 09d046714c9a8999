/*
 * Wraps a url read from an action's JSON and opens it with an ACTION_VIEW intent through the SDK's
 * application context.
 */
package com.pelteno.insider;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Opens the url of a card or a button.
 */
public final class InsiderAppCardAction {
    private final String url;

    private InsiderAppCardAction(String url) {
        this.url = url;
    }

    static InsiderAppCardAction from(JSONObject json) {
        // A missing action object gives null, so callers check before runAction.
        return json == null ? null : new InsiderAppCardAction(json.optString("url"));
    }

    public void runAction() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Insider.Instance.getContext().startActivity(intent);
    }
}
