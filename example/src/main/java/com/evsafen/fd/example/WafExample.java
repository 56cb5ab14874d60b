/*
 * Builds a Spring context in which a bean receives an injected WhitelistFilter for the business
 * orders. It then checks keys and IP addresses against that filter. Single checks go through
 * CheckKey objects, and list checks pass one key with several addresses. The context is closed by
 * try-with-resources once the checks are printed.
 */
package com.evsafen.fd.example;

import com.evsafen.fd.waf.WhitelistFilter;
import com.evsafen.fd.waf.client.spring.annotation.EnableWAF;
import com.evsafen.fd.waf.client.spring.annotation.WAFClient;
import com.evsafen.fd.waf.model.CheckKey;

import java.util.Arrays;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A Spring app whose bean gets a WhitelistFilter for the business "orders", checked against the rule
 * in example/waf.whitelist.json: for order.* keys only 10.0.* passes; other keys have no rule and pass.
 */
@Configuration
@EnableWAF
public class WafExample {

    public static class OrderGuard {
        @WAFClient(businessName = "orders", timeout = 2000)
        private WhitelistFilter filter;
    }

    @Bean
    public OrderGuard orderGuard() {
        return new OrderGuard();
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WafExample.class)) {
            // main reads the private field directly, which the nesting in this class allows.
            WhitelistFilter filter = context.getBean(OrderGuard.class).filter;
            // Three addresses are checked against the same order.create key, one line each.
            for (String ip : new String[] {"10.0.3.4", "10.8.1.1", "192.168.1.1"}) {
                System.out.println("order.create from " + ip + ": " + filter.filter(new CheckKey("order.create", ip)));
            }
            System.out.println("refund.create from 10.8.1.1: " + filter.filter(new CheckKey("refund.create", "10.8.1.1")));
            // The same key and address list go to both list checks, so their printed results can
            // be compared side by side.
            System.out.println("order.pay from any of [10.8.1.1, 10.0.3.4]: "
                    + filter.filterOrList("order.pay", Arrays.asList("10.8.1.1", "10.0.3.4")));
            System.out.println("order.pay from all of [10.8.1.1, 10.0.3.4]: "
                    + filter.filterAndList("order.pay", Arrays.asList("10.8.1.1", "10.0.3.4")));
        }
    }
}
