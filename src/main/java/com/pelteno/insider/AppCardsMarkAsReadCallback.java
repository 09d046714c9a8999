/*
 * Receives the outcome of marking an app card as read as a single error value.
 */
package com.pelteno.insider;

public interface AppCardsMarkAsReadCallback {
    void onComplete(AppCardsException error);
}
