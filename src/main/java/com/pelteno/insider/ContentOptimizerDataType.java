package com.pelteno.insider;

/**
 * Which part of the fetched content a selector is read from. Hybrid callers pass the ordinal.
 */
public enum ContentOptimizerDataType {
    /**
     * Hybrid ordinals: CONTENT is 0 and ELEMENT is 1, so keep this order. The lowercased name is
     * the content key.
     */
    CONTENT,
    ELEMENT
}
