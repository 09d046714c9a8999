package com.pelteno.insider;

import java.util.Map;

/**
 * A rule on the value that a map holds under one key.
 */
interface MapCondition {
    String getKey();

    /**
     * True when the map's value under getKey() satisfies this rule.
     */
    boolean matches(Map map);
}
