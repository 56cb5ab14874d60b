// Stand-in for the maker's shared library (com.evsafen.common.util): JSON helpers that throw unchecked.
package com.evsafen.common.util;

import com.evsafen.common.json.JsonMapper;
import com.fasterxml.jackson.core.type.TypeReference;

public class JSON {
    private static final JsonMapper MAPPER = new JsonMapper();

    public static <T> T readValue(String content, TypeReference<T> type) {
        try {
            return MAPPER.readValue(content, type);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T readValue(String content, Class<T> type) {
        return MAPPER.readValue(content, type);
    }

    public static String writeValueAsString(Object value) {
        return MAPPER.writeValueAsString(value);
    }
}
