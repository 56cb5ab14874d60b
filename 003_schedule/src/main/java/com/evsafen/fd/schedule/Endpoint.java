package com.evsafen.fd.schedule;

import java.io.Serializable;
import java.util.Objects;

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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Endpoint)) {
            return false;
        }
        Endpoint that = (Endpoint) o;
        return Objects.equals(host, that.host) && Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
