// Stand-in for the maker's shared library (com.evsafen.common.io): typed reads over a map.
package com.evsafen.common.io;

import java.util.Map;

public class MapReader<K> {
    private final Map<K, ?> map;

    private MapReader(Map<K, ?> map) {
        this.map = map;
    }

    public static <K> MapReader<K> from(Map<K, ?> map) {
        return new MapReader<>(map);
    }

    /**
     * Null when the key is missing or its value is not a whole number.
     */
    public Integer getInteger(K key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? null : Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
