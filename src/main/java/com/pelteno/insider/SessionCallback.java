package com.pelteno.insider;

/**
 * Reports the progress of one session payload send.
 */
interface SessionCallback {
    /**
     * SessionSender calls onStart before the request and then one of onComplete or onError. It
     * never calls onCancel.
     */
    void onStart();

    void onComplete();

    void onError();

    void onCancel();
}
