package com.pelteno.insider;

/**
 * InsiderUser stores the lowercased name, e.g. FEMALE as "female".
 */
public enum InsiderGender {
    MALE,
    FEMALE,
    OTHER
}
