package com.pelteno.insider;

import java.util.List;
import java.util.Map;

/**
 * Condition that checks if a String value from the map matches any value of an expected List<String>.
 */
final class StringListCondition implements MapCondition {
    private final String key;
    private final Object expectedValues;
    private final ValueExtractor valueExtractor;
    private final ListExtractor listExtractor;

    StringListCondition(String key, Object expectedValues) {
        this.key = key;
        this.expectedValues = expectedValues;
        this.valueExtractor = new IdentityExtractor();
        this.listExtractor = new ListExtractor(new IdentityExtractor());
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean matches(Map map) {
        // A missing or non-string value for the key does not match.
        final Object extracted = extract(map.get(getKey()), valueExtractor);
        if (!(extracted instanceof String)) return false;
        final String value = (String) extracted;
        
        final List<String> expectedList = (List<String>) extract(this.expectedValues, listExtractor);
        if (expectedList == null) return false;
        
        // A null element in the expected list throws a NullPointerException.
        return expectedList.stream().anyMatch(item -> item.equalsIgnoreCase(value));
    }

    private Object extract(Object object, ValueExtractor extractor) {
        return extractor.extract(object);
    }
}
