// Stand-in for the config centre's client (com.evsafen.fd.wconfig.client): the client's settings,
// from system properties; wconfig.profile defaults to dev.
package com.evsafen.fd.wconfig.client;

public class WConfigEnv {
    public String getString(String key) {
        return System.getProperty(key, "wconfig.profile".equals(key) ? "dev" : null);
    }
}
