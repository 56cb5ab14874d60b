/*
 * Checks that @WAFClient fields and setters receive WhitelistFilters both through @EnableWAF and
 * through the XML annotation-driven element. It also checks that those filters follow the wafdemo
 * rules file as it is rewritten. Guarded has one injected field for orders and one setter for
 * payments, and each test reads the injected filters from its own context's Guarded bean.
 */
package com.evsafen.fd.waf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.fd.waf.WhitelistFilter;
import com.evsafen.fd.waf.client.spring.annotation.EnableWAF;
import com.evsafen.fd.waf.client.spring.annotation.WAFClient;
import com.evsafen.fd.waf.client.spring.config.WAFClientAnnotationBeanPostProcessor;
import com.evsafen.fd.waf.model.CheckKey;
import com.evsafen.fd.wconfig.client.conf.support.UpdateConfig;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ClassPathXmlApplicationContext;

// The rules are one config file for the JVM: the check without a file must run first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WAFClientTest {

    /**
     * The field is private, so injection must go through reflection; the setter gives no timeout,
     * so the annotation's default applies.
     */
    public static class Guarded {
        @WAFClient(businessName = "orders", timeout = 100)
        private WhitelistFilter byField;
        private WhitelistFilter bySetter;

        @WAFClient(businessName = "payments")
        public void setBySetter(WhitelistFilter bySetter) {
            this.bySetter = bySetter;
        }
    }

    @Configuration
    @EnableWAF(order = "1")
    static class App {
        @Bean
        Guarded guarded() {
            return new Guarded();
        }
    }

    /**
     * Rewrites the whole rules file; filters that are already injected see the new rules without a
     * new context.
     */
    private static void rules(String json) throws Exception {
        assertTrue(UpdateConfig.get("wafdemo", "waf.whitelist.json").update(json, "dev").get().isSuccess());
    }

    @Test
    public void a_annotatedFieldsAndSettersAnswerFromTheBusinessRules() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(App.class)) {
            Guarded guarded = context.getBean(Guarded.class);
            assertEquals(1, context.getBean(WAFClientAnnotationBeanPostProcessor.class).getOrder());
            // With no rules file yet, the filter lets the value through.
            assertTrue(guarded.byField.filter(new CheckKey("order.create", "10.9.9.9")));

            // For order.*, orders whitelists only 10.0.*; for pay.*, payments blacklists 10.9.*.
            rules("{\"orders\":{\"order.*\":{\"strategy\":\"WHITE\",\"key\":\"order\",\"whitelist\":[\"10.0.*\"]}},"
                    + "\"payments\":{\"pay.*\":{\"strategy\":\"BLACK\",\"key\":\"pay\",\"blacklist\":[\"10.9.*\"]}}}");
            assertFalse(guarded.byField.filter(new CheckKey("order.create", "10.9.9.9")));
            assertTrue(guarded.byField.filter(new CheckKey("order.create", "10.0.1.1")));
            // refund.create matches no pattern under orders, so it passes.
            assertTrue(guarded.byField.filter(new CheckKey("refund.create", "10.9.9.9")));
            assertFalse(guarded.byField.filterAndList("order.pay", Arrays.asList("10.0.1.1", "10.9.9.9")));
            assertTrue(guarded.byField.filterOrList("order.pay", Arrays.asList("10.0.1.1", "10.9.9.9")));
            assertFalse(guarded.bySetter.filter(new CheckKey("pay.card", "10.9.9.9")));
            assertTrue(guarded.bySetter.filter(new CheckKey("pay.card", "10.0.1.1")));
        }
    }

    @Test
    public void b_xmlAnnotationDrivenInjectsTheSameWay() throws Exception {
        // The new file drops payments and turns orders into a blacklist, so the setter's filter
        // finds no rule for pay.card and lets bad through.
        rules("{\"orders\":{\"order.*\":{\"strategy\":\"BLACK\",\"key\":\"order\",\"blacklist\":[\"bad\"]}}}");
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("waf-context.xml")) {
            Guarded guarded = context.getBean(Guarded.class);
            // The XML context is expected to set order 5, where the first test expected 1 from
            // @EnableWAF.
            assertEquals(5, context.getBean(WAFClientAnnotationBeanPostProcessor.class).getOrder());
            assertFalse(guarded.byField.filter(new CheckKey("order.create", "bad")));
            assertTrue(guarded.byField.filter(new CheckKey("order.create", "good")));
            assertTrue(guarded.bySetter.filter(new CheckKey("pay.card", "bad")));
        }
    }
}
