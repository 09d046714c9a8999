package com.pelteno.insider;

import org.json.JSONArray;

/**
 * Receives one page of message center messages on the main thread.
 */
public interface MessageCenterData {
    /**
     * Gets an empty array when the request fails or has no messages.
     */
    void loadMessageCenterData(JSONArray messages);
}
