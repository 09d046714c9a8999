/*
 * Maps each preference constant to the string used as its SharedPreferences file name.
 */
package com.pelteno.insider;

enum PreferenceName {
    INSIDER("insider");

    private final String value;

    PreferenceName(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
