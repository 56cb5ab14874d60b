// Stand-in for the maker's shared library (com.evsafen.common.service): what the service container's
// registries share. register is the program's way in; get is the host's (an ops console).
package com.evsafen.common.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class NamedRegistry<T> {
    private final Map<String, T> entries = new ConcurrentHashMap<>();

    public void register(String name, T entry) {
        entries.put(name, entry);
    }

    public T get(String name) {
        return entries.get(name);
    }
}
