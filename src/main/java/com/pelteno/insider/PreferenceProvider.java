/*
 * Hands out app-private SharedPreferences files by name from whichever Context the caller passes,
 * through one shared instance that keeps no state of its own.
 */
package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceProvider {
    private static final PreferenceProvider INSTANCE = new PreferenceProvider();

    private PreferenceProvider() {
    }

    static PreferenceProvider getInstance() {
        return INSTANCE;
    }

    SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
