/*
 * Receives the outcome of deleting an app card as a single error value.
 */
package com.pelteno.insider;

public interface AppCardsDeleteCallback {
    void onComplete(AppCardsException error);
}
