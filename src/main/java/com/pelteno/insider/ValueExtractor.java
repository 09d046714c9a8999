/*
 * Derives some value from a given object through one method.
 */
package com.pelteno.insider;

interface ValueExtractor {
    Object extract(Object object);
}
