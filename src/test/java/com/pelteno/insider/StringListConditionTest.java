/*
 * Checks that StringListCondition matches a map value equal to any listed string while ignoring
 * case, whether the list is given as a List or a JSONArray. A missing key, a non-string value, or
 * a plain string in place of a list gives no match in these cases.
 */
package com.pelteno.insider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

public class StringListConditionTest {

    @Test
    public void matchesMapValueAgainstListIgnoringCase() {
        final MapCondition condition = new StringListCondition("city", List.of("Paris", "Rome"));
        assertTrue(condition.matches(Map.of("city", "ROME")));
        assertFalse(condition.matches(Map.of("city", "Oslo")));
        assertFalse(condition.matches(Map.of("country", "Rome")));
        assertFalse(condition.matches(Map.of("city", 7)));

        assertTrue(new StringListCondition("city", new JSONArray(List.of("Paris")))
                .matches(Map.of("city", "paris")));
        assertFalse(new StringListCondition("city", "Paris").matches(Map.of("city", "Paris")));
    }
}
