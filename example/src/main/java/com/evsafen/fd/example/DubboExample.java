/*
 * Exports two QuoteProvider instances on separate free ports through one registry, builds a single
 * remote reference to them, and then exercises the provider side, the access whitelist, the
 * provider switch, the health check, the call counters and the access log files. The order
 * matters. Both providers are exported before the switch registry is read and the reference is
 * built. The first provider is switched off only after the refused call. The log files are read
 * last, after a pause.
 */
package com.evsafen.fd.example;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.metrics.Metrics;
import com.evsafen.common.service.health.HealthCheckRegistry;
import com.evsafen.common.service.switchable.Switchable;
import com.evsafen.common.service.switchable.SwitchableRegistry;
import com.evsafen.common.util.NetUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Two providers and a consumer of QuoteService in one JVM, through the unit registry: the calls carry
 * the consumer's app name, token, rpc id and trace to the provider, the access logs and counters
 * record them, the whitelist refuses QuoteService.internal to this app, and the provider switch takes
 * one provider offline and back.
 */
public class DubboExample {

    public interface QuoteService {
        String quote(String symbol);

        String internal();
    }

    /**
     * Answers with the symbol and the consumer.appName attachment of the current call, read from
     * RpcContext, so the reply shows what the call carried to the provider.
     */
    public static class QuoteProvider implements QuoteService {
        @Override
        public String quote(String symbol) {
            return symbol + "=42 for " + RpcContext.getContext().getAttachment("consumer.appName");
        }

        @Override
        public String internal() {
            return "internal";
        }
    }

    /**
     * Each caller gets a fresh RegistryConfig, always with protocol unit and address fd, so both
     * providers and the reference meet in the same registry.
     */
    private static RegistryConfig registry() {
        RegistryConfig registry = new RegistryConfig();
        registry.setProtocol("unit");
        registry.setAddress("fd");
        return registry;
    }

    public static void main(String[] args) throws Exception {
        // The second port is searched from one above the first, so the two providers never ask for
        // the same port; its slot is filled on the next line.
        int[] ports = {NetUtils.getAvailablePort(), 0};
        ports[1] = NetUtils.getAvailablePort(ports[0] + 1);
        for (int port : ports) {
            ServiceConfig<QuoteService> service = new ServiceConfig<>();
            service.setInterface(QuoteService.class);
            service.setRef(new QuoteProvider());
            service.setRegistry(registry());
            service.setProtocol(new ProtocolConfig("dubbo", port));
            service.setParameters(Collections.singletonMap("quote.wloglevel", "10"));
            // Each pass of the loop exports one provider, so two providers of QuoteService are
            // registered before the reference is built.
            service.export();
        }
        SwitchableRegistry switches = ServiceLoader.load(SwitchableRegistry.class).getDefault();

        ReferenceConfig<QuoteService> reference = new ReferenceConfig<>();
        reference.setInterface(QuoteService.class);
        reference.setRegistry(registry());
        // Remote scope keeps the reference from binding to the providers exported in this same
        // JVM, so calls go over the dubbo protocol through the registry.
        reference.setScope("remote");
        reference.setCheck(false);
        // With no retries a refused internal() surfaces once as an RpcException instead of being
        // tried again on the other provider.
        reference.setRetries(0);
        QuoteService quotes = reference.get();

        System.out.println("quote: " + quotes.quote("EVS"));
        try {
            quotes.internal();
        } catch (RpcException e) {
            // Prints the message only from the No Access! text to the end of that line.
            System.out.println("internal refused: " + e.getMessage().substring(e.getMessage().indexOf("No Access!")).split("\n")[0]);
        }

        Switchable first = switches.get("127.0.0.1:" + ports[0] + ":" + QuoteService.class.getName());
        System.out.println("first provider offline: " + first.offline().getValue());
        for (int i = 0; i < 3; i++) {
            quotes.quote("EVS");
            // After a call RpcContext holds the remote port of the provider that answered, so
            // these lines show where the calls went while the first provider is offline.
            System.out.println("  answered by port " + RpcContext.getContext().getRemotePort() + " (first is " + ports[0] + ")");
        }
        System.out.println("first provider online: " + first.online().getValue());
        System.out.println("health dubbo: " + ServiceLoader.load(HealthCheckRegistry.class).getDefault().get("dubbo").check().getValue());

        String method = "QuoteService.quote";
        // Each counter is found by its name and its tags: the provider and refusal counters under
        // appName example, the consumer counter under an empty appName.
        System.out.println("provider calls: " + Metrics.counter("dubbo.provider.Count").tag("methodName", method)
                .tag("group", "default").tag("appName", "example").get().getCount()
                + ", consumer calls: " + Metrics.counter("dubbo.consumer.Count").tag("methodName", method)
                .tag("group", "default").tag("appName", "").get().getCount()
                + ", refused: " + Metrics.counter("dubbo.provider.noAccess.Count").tag("methodName", "QuoteService.internal")
                .tag("appName", "example").get().getCount());

        // The pause lets the access log lines reach their files before they are read.
        Thread.sleep(500);
        File logs = new File(System.getProperty("evsafen.home"), "logs");
        for (String side : new String[] {"provider", "consumer"}) {
            System.out.println("== dubbo-access-" + side + ".log");
            for (String line : Files.readAllLines(new File(logs, "dubbo-access-" + side + ".log").toPath())) {
                // Only the quote call lines and the lines carrying a return value are printed.
                if (line.contains(" quote(") || line.contains("Return value")) {
                    System.out.println(line);
                }
            }
        }
        // exit ends the JVM whatever threads the exported services and the reference keep running.
        System.exit(0);
    }
}
