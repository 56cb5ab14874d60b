// Stand-in for the maker's shared library (com.evsafen.common.util): null-safe defaults.
package com.evsafen.common.util;

import java.util.Collections;
import java.util.List;

public class Safes {
    public static String of(String value) {
        return of(value, "");
    }

    public static String of(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static <T> List<T> of(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }
}
