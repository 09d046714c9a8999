/*
 * A ValueExtractor that hands back its input unchanged, for example as ListExtractor's item
 * extractor.
 */
package com.pelteno.insider;

final class IdentityExtractor implements ValueExtractor {
    @Override
    public Object extract(Object object) {
        return object;
    }
}
