package com.evsafen.fd.wclient.rpc.dubbo;

import java.io.Serializable;

public interface GreetingService {
    /**
     * A value with no readable property, which the access log's JSON mapper cannot write.
     */
    class Stamp implements Serializable {
        private static final long serialVersionUID = 1L;
        private long time = 1L;
    }

    Greeting greet(Greeting from);

    /**
     * Each method drives one path: fail throws, status throws StatusCodeException, slow sleeps,
     * and secret is refused by the whitelist.
     */
    String fail(String reason);

    String status(String reason);

    String slow(long millis);

    String secret();

    String stamp(Stamp stamp);
}
