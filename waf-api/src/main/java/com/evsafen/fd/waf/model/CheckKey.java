package com.evsafen.fd.waf.model;

/**
 * One value to check against the rule of its key.
 */
public class CheckKey {
    /**
     * Selects the rule to apply; value is matched against that rule's patterns.
     */
    private final String key;
    private final String value;

    public CheckKey(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
