package com.evsafen.fd.wclient.rpc.dubbo;

public interface GreetingService {
    Greeting greet(Greeting from);

    String fail(String reason);

    String status(String reason);

    String slow(long millis);

    String secret();
}
