/*
 * Holds the user's two ids and the attributes set during this process, and turns both into JSON
 * for the session payload. Each id is read from the SDK preferences, or generated and saved on
 * first use.
 */
package com.pelteno.insider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The current user: ids made once and kept in preferences, and the attributes set in this
 * process. Dates are kept as epoch milliseconds.
 */
public class InsiderUser {
    private final String insiderId;
    private final String udid;
    /**
     * Concurrent so setters on any thread can run while endSession serializes; attributes are not
     * persisted, and init starts with an empty set.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    InsiderUser(Context context) {
        final SharedPreferences pref = PreferenceProvider.getInstance()
                .getPreferences(context, PreferenceName.INSIDER.getValue());
        insiderId = storedId(pref, PreferenceKey.INSIDER_ID);
        udid = storedId(pref, PreferenceKey.UDID);
    }

    /**
     * Returns the stored id, or generates a random UUID and commits it, so a first run creates the
     * id and later runs read the same one back.
     */
    private static String storedId(SharedPreferences pref, PreferenceKey key) {
        String id = pref.getString(key.getValue(), null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString(key.getValue(), id).commit();
        }
        return id;
    }

    public String getInsiderID() {
        return insiderId;
    }

    public String getUDID() {
        return udid;
    }

    public void setCustomAttributeWithDate(String key, Date value) {
        // A null Date throws here.
        attributes.put(key, value.getTime());
    }

    public void setBirthday(Date birthday) {
        attributes.put("birthday", birthday.getTime());
    }

    public void setGender(InsiderGender gender) {
        // Lowercased, so MALE is stored as "male".
        attributes.put("gender", gender.name().toLowerCase(Locale.ROOT));
    }

    JSONObject toJSONObject() {
        // Copied so the ids can be added without touching the attributes; the ids are put last, so
        // an attribute named "udid" or "insider_id" cannot replace them.
        final Map<String, Object> map = new HashMap<>(attributes);
        map.put("insider_id", insiderId);
        map.put("udid", udid);
        return new JSONObject(map);
    }
}
