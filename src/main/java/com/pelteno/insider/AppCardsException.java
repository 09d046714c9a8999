/*
 * An exception whose code sorts app card failures into four kinds. fromException maps any other
 * exception onto one of them and keeps it as the cause.
 */
package com.pelteno.insider;

import org.json.JSONException;

/**
 * Why an app cards call failed.
 */
public final class AppCardsException extends Exception {
    public enum AppCardsExceptionCode {
        DISABLED,
        INVALID_PARAMETER,
        PARSE_ERROR,
        REQUEST_FAILED
    }

    private final AppCardsExceptionCode code;

    AppCardsException(AppCardsExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    public AppCardsExceptionCode getCode() {
        return code;
    }

    static AppCardsException disabled() {
        return new AppCardsException(AppCardsExceptionCode.DISABLED,
                "App cards are disabled until the SDK is initialized.");
    }

    /**
     * A JSON failure is a parse error; any other failure is a failed request.
     */
    static AppCardsException fromException(Exception e) {
        // An AppCardsException passes through unchanged, so its own code is not replaced by
        // REQUEST_FAILED.
        if (e instanceof AppCardsException) {
            return (AppCardsException) e;
        }
        final AppCardsException exception = new AppCardsException(
                e instanceof JSONException
                        ? AppCardsExceptionCode.PARSE_ERROR
                        : AppCardsExceptionCode.REQUEST_FAILED,
                String.valueOf(e.getMessage()));
        // The constructor sets no cause, so initCause can attach the original exception and its
        // stack trace here.
        exception.initCause(e);
        return exception;
    }
}
