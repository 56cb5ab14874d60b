package com.evsafen.fd.wclient.rpc.dubbo;

import java.io.Serializable;

/**
 * The test service's value: a name, a phone number to mask in logs, and what the provider saw.
 */
public class Greeting implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String phone;
    /**
     * Only the provider fills seen; callers pass null.
     */
    private String seen;

    public Greeting() {
    }

    public Greeting(String name, String phone, String seen) {
        this.name = name;
        this.phone = phone;
        this.seen = seen;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getSeen() {
        return seen;
    }
}
