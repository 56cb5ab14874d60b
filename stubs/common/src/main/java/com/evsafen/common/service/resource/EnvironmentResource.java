// Stand-in for the maker's shared library (com.evsafen.common.service.resource): the settings of the
// running process. System properties come first; a few values are computed when not set.
package com.evsafen.common.service.resource;

import java.io.File;
import java.net.InetAddress;
import java.util.Locale;

public class EnvironmentResource {

    public String getString(String key) {
        String value = System.getProperty(key);
        return value != null ? value : computed(key);
    }

    public <E extends Enum<E>> E getEnum(String key, Class<E> type) {
        String value = getString(key);
        return value == null ? null : Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
    }

    private String computed(String key) {
        switch (key) {
            case "server.environment":
                return "DEV";
            case "evsafen.home":
                return new File(System.getProperty("user.home"), ".evsafen").getPath();
            case "evsafen.logs":
                return new File(getString("evsafen.home"), "logs").getPath();
            case "server.hostname":
                try {
                    return InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    return "localhost";
                }
            case "server.clientIP":
                try {
                    return InetAddress.getLocalHost().getHostAddress();
                } catch (Exception e) {
                    return "127.0.0.1";
                }
            default:
                return null;
        }
    }
}
