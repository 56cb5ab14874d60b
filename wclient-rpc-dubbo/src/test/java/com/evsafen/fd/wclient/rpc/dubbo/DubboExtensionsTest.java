/*
 * Runs GreetingService over Dubbo through the unit registry, with two providers on free local
 * ports and one consumer reference that all tests share. The tests check what the extensions add
 * to each call: consumer attachments, one trace id in both access logs, masked arguments, and
 * per-method access log levels. They also check call, failure and timeout metrics, whitelist
 * refusal, and switching a provider offline. start writes the whitelist rules and builds the
 * per-method levels before anything is exported. Tests compare metric counts with values read just
 * before each call, since counters live for the whole JVM.
 */
package com.evsafen.fd.wclient.rpc.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.evsafen.api.pojo.Status;
import com.evsafen.common.exception.StatusCodeException;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.metrics.Metrics;
import com.evsafen.common.service.health.HealthCheckRegistry;
import com.evsafen.common.service.reporter.ReporterRegistry;
import com.evsafen.common.service.switchable.Switchable;
import com.evsafen.common.service.switchable.SwitchableRegistry;
import com.evsafen.common.util.NetUtils;
import com.evsafen.fd.wconfig.client.conf.support.UpdateConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

public class DubboExtensionsTest {
    static final String SERVICE = GreetingService.class.getName();
    static final int PORT = NetUtils.getAvailablePort();
    /**
     * The second port is searched from PORT + 1, so the two providers never share a port.
     */
    static final int SECOND_PORT = NetUtils.getAvailablePort(PORT + 1);
    /**
     * Set once in start and shared by every test.
     */
    static GreetingService client;

    /**
     * Both providers run this class; greet reports what the consumer side attached to the call.
     */
    public static class Provider implements GreetingService {
        @Override
        public Greeting greet(Greeting from) {
            RpcContext context = RpcContext.getContext();
            // Joins the consumer's app name, its token and whether an rpc id was attached,
            // separated by |; the first test expects dubboapp|dubbo-token|true.
            return new Greeting("hello " + from.getName(), from.getPhone(), context.getAttachment("consumer.appName") + "|"
                    + context.getAttachment("consumer.token") + "|" + (context.getAttachment("consumer.rpcId") != null));
        }

        @Override
        public String fail(String reason) {
            throw new IllegalArgumentException(reason);
        }

        @Override
        public String status(String reason) {
            // Reaches the consumer as a RuntimeException whose message holds the status text.
            throw new StatusCodeException(Status.error(reason));
        }

        @Override
        public String slow(long millis) {
            // Restores the interrupt flag and still returns, so an interrupted call answers late
            // rather than failing.
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "late";
        }

        @Override
        public String secret() {
            // The whitelist names only other-app for secret, so calls from this consumer are
            // expected to be refused before reaching this method.
            return "secret";
        }

        @Override
        public String stamp(Stamp stamp) {
            // Its Stamp argument is one the access log cannot write, and the call must still
            // succeed.
            return "stamped";
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        for (String side : new String[] {"provider", "consumer"}) {
            // Old access logs are removed so that accessLine finds only lines written by this run.
            Files.deleteIfExists(new File(System.getProperty("evsafen.home"), "logs/dubbo-access-" + side + ".log").toPath());
        }
        // greet is whitelisted for dubboapp, the consumer's own app name, and secret only for
        // other-app.
        assertTrue(UpdateConfig.get("dubboapp", "waf.whitelist.json").update("{\"dubbo.dubboapp.whitelist.rule\":{"
                + "\"*GreetingService.greet\":{\"strategy\":\"WHITE\",\"key\":\"greet\",\"whitelist\":[\"dubboapp\"]},"
                + "\"*GreetingService.secret\":{\"strategy\":\"WHITE\",\"key\":\"secret\",\"whitelist\":[\"other-app\"]}}}", "dev")
                .get().isSuccess());
        // These levels decide what the access log writes, as accessLogLevelsDecideWhatIsWritten
        // expects. greet at 10 writes its return value, fail at 9 its arguments and failure,
        // status at 5 the call without arguments, and secret at 4 nothing. greet also masks the
        // phone field.
        Map<String, String> levels = new HashMap<>();
        levels.put("greet.wloglevel", "10");
        levels.put("greet.sanitize.key", "phone");
        levels.put("fail.wloglevel", "9");
        levels.put("status.wloglevel", "5");
        levels.put("secret.wloglevel", "4");

        // two providers: Dubbo 2.6 consumers keep their last provider rather than be left with none
        for (int port : new int[] {PORT, SECOND_PORT}) {
            ServiceConfig<GreetingService> service = new ServiceConfig<>();
            service.setInterface(GreetingService.class);
            service.setRef(new Provider());
            service.setVersion("1.0.0");
            service.setRegistry(registry());
            service.setProtocol(new ProtocolConfig("dubbo", port));
            // Both sides get the same levels, so the consumer log masks the phone field too.
            service.setParameters(levels);
            service.export();
        }

        ReferenceConfig<GreetingService> reference = new ReferenceConfig<>();
        reference.setInterface(GreetingService.class);
        reference.setVersion("1.0.0");
        reference.setRegistry(registry());
        // scope remote sends calls over the network even though the providers live in this JVM,
        // and check false skips the provider availability check at start.
        reference.setScope("remote");
        reference.setCheck(false);
        // With no retries, each failure or timeout is counted once. The 1000 ms timeout lets
        // slow(1) finish and makes slow(1500) time out.
        reference.setRetries(0);
        reference.setTimeout(1000);
        reference.setParameters(levels);
        client = reference.get();
    }

    private static RegistryConfig registry() {
        RegistryConfig registry = new RegistryConfig();
        registry.setProtocol("unit");
        registry.setAddress("fd");
        return registry;
    }

    /**
     * Polls up to 100 times, 50 ms apart, so it gives up after about 5 seconds and returns null. A
     * value that never appears, as in the assertNull on the secret line, costs the full wait.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(50);
        }
        return value.get();
    }

    private static String accessLine(String side, String expected) throws InterruptedException {
        File file = new File(System.getProperty("evsafen.home"), "logs/dubbo-access-" + side + ".log");
        // Rereads the whole file on each poll and returns the first matching line; a file that
        // cannot be read yet counts as no match.
        return await(() -> {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (line.contains(expected)) {
                        return line;
                    }
                }
            } catch (Exception e) {
                // not written yet
            }
            return null;
        });
    }

    /**
     * Consumer-side counters carry an empty appName tag, while provider-side ones carry dubboapp.
     */
    private static long count(String name, String method, String app) {
        return Metrics.counter(name).tag("methodName", "GreetingService." + method).tag("group", "default")
                .tag("appName", app).get().getCount();
    }

    @Test
    public void callsCarryAttachmentsAndOneTraceIntoBothAccessLogs() throws Exception {
        Greeting greeting = client.greet(new Greeting("ann", "13800001111", null));
        assertEquals("hello ann", greeting.getName());
        assertEquals("dubboapp|dubbo-token|true", greeting.getSeen());

        String provider = accessLine("provider", " greet(");
        String consumer = accessLine("consumer", " greet(");
        // The trace id sits between wtraceId[ (9 characters) and ] wtracer[. The same 32-character
        // id must appear in the consumer line, so both sides logged one trace.
        String traceId = provider.substring(provider.indexOf("wtraceId[") + 9, provider.indexOf("] wtracer["));
        assertEquals(32, traceId.length());
        assertTrue(consumer.contains("wtraceId[" + traceId + "]"));
        assertTrue(provider, provider.contains("[dubboapp] ") && provider.contains(SERVICE + ":1.0.0 greet("));
        // The phone field is written in its masked form in the arguments and, at level 10, in the
        // return value too.
        assertTrue(provider, provider.contains("DONE [{\"name\":\"ann\",\"phone\":\"$1******$3\""));
        assertTrue(consumer, consumer.contains("\"phone\":\"$1******$3\""));
        assertNotNull(accessLine("provider", "Return value( {\"name\":\"hello ann\",\"phone\":\"$1******$3\""));
    }

    @Test
    public void accessLogLevelsDecideWhatIsWritten() throws Exception {
        try {
            client.fail("level nine");
        } catch (IllegalArgumentException expected) {
            // logged
        }
        try {
            client.status("level five");
        } catch (RuntimeException expected) {
            // logged
        }
        try {
            client.secret();
        } catch (RpcException expected) {
            // refused, and below level 5 nothing is logged
        }
        // slow has no level entry, so it shows the default: arguments are written and the return
        // value is not.
        client.slow(1);
        assertNotNull(accessLine("provider", " fail(java.lang.String) DONE [\"level nine\"]FAILED(level nine) "));
        String status = accessLine("provider", " status(java.lang.String) DONE ");
        assertFalse(status, status.contains("level five"));
        String slow = accessLine("provider", " slow(long) DONE [1]");
        assertFalse(slow, slow.contains("Return value"));
        // Nothing is written for secret, so this waits the whole polling time before getting null.
        assertNull(accessLine("consumer", " secret("));
    }

    @Test
    public void aCallWhoseArgumentTheAccessLogCannotWriteStillSucceeds() {
        assertEquals("stamped", client.stamp(new GreetingService.Stamp()));
    }

    /**
     * Rereads the counter on each get, so a count can be taken before and after a call.
     */
    private static Supplier<Long> counter(String name, String method, String exception, String app) {
        return () -> Metrics.counter(name).tag("methodName", "GreetingService." + method).tag("exceptionName", exception)
                .tag("group", "default").tag("appName", app).get().getCount();
    }

    @Test
    public void metricsCountCallsAndTheirFailures() throws Exception {
        // Counts are read before the call and compared after it, as earlier tests may already have
        // called fail.
        long providerCalls = count("dubbo.provider.Count", "fail", "dubboapp");
        long consumerCalls = count("dubbo.consumer.Count", "fail", "");
        Supplier<Long> bizFailures = counter("dubbo.provider.biz.Throwable", "fail", "java.lang.IllegalArgumentException", "dubboapp");
        Supplier<Long> consumerBizFailures = counter("dubbo.consumer.biz.Throwable", "fail", "java.lang.IllegalArgumentException", "");
        long failures = bizFailures.get();
        long consumerFailures = consumerBizFailures.get();
        try {
            client.fail("bad input");
            throw new AssertionError("no failure");
        } catch (IllegalArgumentException expected) {
            assertEquals("bad input", expected.getMessage());
        }
        assertEquals(providerCalls + 1, count("dubbo.provider.Count", "fail", "dubboapp"));
        assertEquals(consumerCalls + 1, count("dubbo.consumer.Count", "fail", ""));
        // The timer only has to have recorded some call of fail.
        assertTrue(Metrics.timer("dubbo.provider.Time").tag("methodName", "GreetingService.fail").tag("group", "default")
                .tag("appName", "dubboapp").get().getCount() > 0);
        assertEquals(failures + 1, (long) bizFailures.get());
        assertEquals(consumerFailures + 1, (long) consumerBizFailures.get());

        // StatusCodeException failures are counted under their own name and tagged with result
        // error.
        Supplier<Long> statusErrors = () -> Metrics.counter("dubbo.provider.biz.StatusCodeException")
                .tag("methodName", "GreetingService.status").tag("group", "default").tag("appName", "dubboapp")
                .tag("result", "error").get().getCount();
        long errors = statusErrors.get();
        try {
            client.status("rejected");
            throw new AssertionError("no failure");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("StatusCodeException: Status{code=-1, message='rejected'}"));
        }
        assertEquals(errors + 1, (long) statusErrors.get());

        // Timeouts are counted on the consumer side under the RpcException class name.
        Supplier<Long> timeouts = counter("dubbo.consumer.timeout.Throwable", "slow", "com.alibaba.dubbo.rpc.RpcException", "");
        long timedOut = timeouts.get();
        try {
            // 1500 ms exceeds the 1000 ms reference timeout, and with no retries the timeout is
            // raised once.
            client.slow(1500);
            throw new AssertionError("no timeout");
        } catch (RpcException expected) {
            assertTrue(expected.isTimeout());
        }
        assertEquals(timedOut + 1, (long) timeouts.get());
    }

    @Test
    public void whitelistRefusesConsumersOutsideTheRule() {
        // Refusals are counted per method on the provider side.
        long refused = Metrics.counter("dubbo.provider.noAccess.Count").tag("methodName", "GreetingService.secret")
                .tag("appName", "dubboapp").get().getCount();
        try {
            client.secret();
            throw new AssertionError("the call went through");
        } catch (RpcException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("No Access! Forbid invoke remote service " + SERVICE + " method secret()"));
        }
        assertEquals(refused + 1, Metrics.counter("dubbo.provider.noAccess.Count").tag("methodName", "GreetingService.secret")
                .tag("appName", "dubboapp").get().getCount());
    }

    @Test
    public void exporterListenerSwitchesTheProviderOfflineAndBack() throws Exception {
        // Each exported service is looked up as a Switchable under host, port, interface and
        // version.
        Switchable service = ServiceLoader.load(SwitchableRegistry.class).getDefault()
                .get("127.0.0.1:" + PORT + ":" + SERVICE + ":1.0.0");
        // With the first provider offline, each call must land on the second port; RpcContext
        // holds the remote port of the last call made on this thread.
        assertTrue(service.offline().getValue());
        for (int i = 0; i < 10; i++) {
            assertEquals("hello bob", client.greet(new Greeting("bob", "1", null)).getName());
            assertEquals(SECOND_PORT, RpcContext.getContext().getRemotePort());
        }
        // Back online, up to 50 calls are made until both ports have answered, which also leaves
        // later tests running on two providers.
        assertTrue(service.online().getValue());
        Set<Integer> ports = new HashSet<>();
        for (int i = 0; i < 50 && ports.size() < 2; i++) {
            client.greet(new Greeting("bob", "1", null));
            ports.add(RpcContext.getContext().getRemotePort());
        }
        assertTrue(ports.contains(PORT));

        // The dubboState switchable must accept going offline and online again, the dubbo health
        // check must pass, and the Dubbo Provider report must list the unit registry and a URL for
        // the service.
        assertTrue(ServiceLoader.load(SwitchableRegistry.class).getDefault().get("dubboState").offline().getValue());
        assertTrue(ServiceLoader.load(SwitchableRegistry.class).getDefault().get("dubboState").online().getValue());
        assertTrue(ServiceLoader.load(HealthCheckRegistry.class).getDefault().get("dubbo").check().getValue());
        Map<String, String> report = ServiceLoader.load(ReporterRegistry.class).getDefault().get("Dubbo Provider").report().getValue();
        assertTrue(report.get("Registry").startsWith("unit://fd"));
        assertTrue(report.get(SERVICE).contains("/" + SERVICE + "?"));
    }
}
