// Stand-in for the config centre's client (com.evsafen.fd.wconfig.client.conf.support): a .properties
// config seen as a live map.
package com.evsafen.fd.wconfig.client.conf.support;

import com.evsafen.fd.wconfig.client.Feature;
import com.evsafen.fd.wconfig.client.conf.Configuration;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class MapConfig extends Configuration<Map<String, String>> {
    private final Map<String, String> live = new ConcurrentHashMap<>();

    private MapConfig(String application, String name, Feature feature) {
        super(application, name, feature);
        addListener((app, file, map) -> {
            live.putAll(map);
            live.keySet().retainAll(map.keySet());
        });
        open();
    }

    public static MapConfig get(String application, String name, Feature feature) {
        return new MapConfig(application, name, feature);
    }

    public static MapConfig get(String name) {
        return new MapConfig(currentApplication(), name, Feature.DEFAULT);
    }

    /**
     * A read-only view that follows every reload of the file.
     */
    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(live);
    }

    @Override
    protected Map<String, String> parse(String application, String name, String data) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(data));
        Map<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}
