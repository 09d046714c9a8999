/*
 * Applies an item extractor to each element of a List or JSONArray and returns the results in a
 * new ArrayList, in the same order.
 */
package com.pelteno.insider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Turns a List or a JSONArray into a List of its extracted items; anything else gives null.
 */
final class ListExtractor implements ValueExtractor {
    private final ValueExtractor itemExtractor;

    ListExtractor(ValueExtractor itemExtractor) {
        // Used on every element; an IdentityExtractor leaves items as they are.
        this.itemExtractor = itemExtractor;
    }

    @Override
    public Object extract(Object object) {
        final List<Object> items = new ArrayList<>();
        if (object instanceof List) {
            for (Object item : (List<?>) object) {
                items.add(itemExtractor.extract(item));
            }
        } else if (object instanceof JSONArray) {
            final JSONArray array = (JSONArray) object;
            for (int i = 0; i < array.length(); i++) {
                // JSONObject.NULL elements are passed to the item extractor as they are.
                items.add(itemExtractor.extract(array.opt(i)));
            }
        } else {
            // A String gives null here, while an empty JSONArray gives an empty list, so callers
            // can tell the two apart.
            return null;
        }
        return items;
    }
}
