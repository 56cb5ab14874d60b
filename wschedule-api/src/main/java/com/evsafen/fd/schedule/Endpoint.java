package com.evsafen.fd.schedule;

import java.io.Serializable;

/**
 * One client instance that can run a job, named by the address its trigger service listens on.
 */
public class Endpoint implements Serializable {
    private static final long serialVersionUID = 42L;
    private String host;
    private Integer port;

    public Endpoint() {
    }

    public Endpoint(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    @Override
    public String toString() {
        // An unset field prints as "null", so a missing host gives "null:8080".
        return host + ":" + port;
    }
}
