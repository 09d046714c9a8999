/*
 * Receives the outcome of an app card campaigns request as a response and an error.
 */
package com.pelteno.insider;

public interface AppCardsCampaignsCallback {
    void onComplete(InsiderAppCardCampaignsResponse response, AppCardsException error);
}
