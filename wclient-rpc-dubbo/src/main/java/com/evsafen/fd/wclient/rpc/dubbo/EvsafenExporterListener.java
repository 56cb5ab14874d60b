/*
 * Dubbo ExporterListener on the provider side that makes each exported service switchable online
 * or offline in its registries and reports its health. The first export registers a global
 * "dubboState" switch, a health check, a reporter and a lifecycle hook. Each non-injvm export also
 * gets its own switch. Going offline registers an override URL with disabled=true in a registry,
 * and going online unregisters that same URL. A background task keeps applying the global online
 * flag to every registered provider. It runs only after the first export and stops acting 30
 * minutes after its first active run. The static providerStatus map records the last state applied
 * to each registry/URL pair, so repeated requests do nothing.
 */
package com.evsafen.fd.wclient.rpc.dubbo;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.config.DubboShutdownHook;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.ExporterListener;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.evsafen.common.concurrent.NamedRunnable;
import com.evsafen.common.concurrent.NamedScheduledExecutorService;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.metrics.Metrics;
import com.evsafen.common.service.health.HealthCheck;
import com.evsafen.common.service.health.HealthCheckRegistry;
import com.evsafen.common.service.lifecycle.Lifecycle;
import com.evsafen.common.service.lifecycle.LifecycleRegistry;
import com.evsafen.common.service.reporter.Reporter;
import com.evsafen.common.service.reporter.ReporterRegistry;
import com.evsafen.common.service.switchable.Switchable;
import com.evsafen.common.service.switchable.SwitchableRegistry;
import com.evsafen.common.util.Safes;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
@Activate(group = {Constants.PROVIDER})
public class EvsafenExporterListener implements ExporterListener {

    private static final Logger logger = LoggerFactory.getLogger(EvsafenExporterListener.class);
    private static final String NAME = "dubbo";
    private static final String W_REGISTRY_KEY = "registryKey";

    // Dubbo's "server" status checker; the health check registered in registeCommon reports
    // success only when its level is OK.
    private final StatusChecker serverStatusChecker =
            ExtensionLoader.getExtensionLoader(StatusChecker.class).getExtension("server");

    // Static so that one switch per service key is registered across all listener instances; the
    // value is only a presence marker.
    private static final ConcurrentMap<String, Object> registedSwitchers = Maps.newConcurrentMap();
    private static final Object PLACEHOLDER = new Object();
    // Last state applied to each registry/provider pair (true means online). A missing entry means
    // no state has been applied yet, and both online and offline then act.
    private static final ConcurrentMap<Provider, Boolean> providerStatus = Maps.newConcurrentMap();
    // Desired global state, set only by the "dubboState" switch. It starts false, so the recovery
    // task takes every provider offline until that switch is turned online.
    private static final AtomicBoolean online = new AtomicBoolean(false);
    private static final long MAX_RECOVER_PERIOD = TimeUnit.MINUTES.toMillis(30);
    // Set by exported; until then the recovery task returns at once.
    private static volatile boolean started = false;
    private static volatile Optional<Long> startTime = Optional.absent();

    static {
        ScheduledExecutorService scheduler = ServiceLoader.load(NamedScheduledExecutorService.class).getDefault();
        // First run after 30 seconds, then 60 seconds after each run ends. Each pass pushes the
        // current global flag to every provider found in getProviders. Any error is logged and the
        // schedule continues.
        scheduler.scheduleWithFixedDelay(new NamedRunnable("dubbo-provider-state-recover", () -> {
            if (!started) { //在没有任何provider的情况下不进行离线
                return;
            }

            if (!needRecover()) {
                return;
            }

            try {
                for (Provider provider : getProviders()) {
                    // The flag is read again for each provider, so a switch flipped during a pass
                    // takes effect for the providers still left in that pass.
                    boolean currentState = online.get();
                    if (currentState) {
                        online(provider);
                    } else {
                        offline(provider);
                    }
                }
            } catch (Throwable e) {
                logger.error("dubbo provider state recover error", e);
            }
        }), 30, 60, TimeUnit.SECONDS);
    }

    // The first call records the start time and returns true; later calls return true only within
    // 30 minutes of it. For example, with a start at t, a run at t+29min still recovers, while one
    // at t+31min and every later run returns early.
    private static boolean needRecover() {
        if (!startTime.isPresent()) {
            startTime = Optional.of(System.currentTimeMillis());
            return true;
        }

        return System.currentTimeMillis() - startTime.get() < MAX_RECOVER_PERIOD;
    }

    // Checks every registry against every Dubbo-protocol exported URL and keeps only the pairs
    // that the registry lists, by address, as registered.
    private static List<Provider> getProviders() {
        Collection<Registry> registries = AbstractRegistryFactory.getRegistries();
        List<URL> exportedUrls = exportedUrls();

        List<Provider> providers = Lists.newArrayList();
        for (Registry registry : registries) {
            for (URL exportedUrl : exportedUrls) {
                if (isRegisted(registry, exportedUrl)) {
                    providers.add(new Provider(registry, exportedUrl));
                }
            }
        }

        return providers;
    }

    // Only exporters held by the Dubbo protocol are included.
    private static List<URL> exportedUrls() {
        List<URL> result = Lists.newArrayList();
        Collection<Exporter<?>> exporters = DubboProtocol.getDubboProtocol().getExporters();
        for (Exporter<?> exporter : exporters) {
            result.add(exporter.getInvoker().getUrl());
        }

        return result;
    }

    // Hashes the same four fields that isEqualUrl compares (protocol, host, port, service key).
    // Equal URLs therefore hash alike, and Provider can serve as a map key. Null strings count as
    // 0.
    private static int getHashCode(URL url) {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url.getProtocol() == null) ? 0 : url.getProtocol().hashCode());
        result = prime * result + ((url.getHost() == null) ? 0 : url.getHost().hashCode());
        result = prime * result + url.getPort();
        result = prime * result + ((url.getServiceKey() == null) ? 0 : url.getServiceKey().hashCode());
        return result;
    }

    // Two nulls are equal and one null is not; otherwise protocol, host, port and service key must
    // all match, and other parameters are ignored.
    private static boolean isEqualUrl(URL url, URL provider) {
        if (url == null && provider == null) {
            return true;
        }
        if (url == null && provider != null) {
            return false;
        }
        if (url != null && provider == null) {
            return false;
        }

        return url.getProtocol().equals(provider.getProtocol()) && url.getHost().equals(provider.getHost())
                && url.getPort() == provider.getPort() && url.getServiceKey().equals(provider.getServiceKey());
    }

    // A registry and an exported URL, compared by URL value rather than by identity. A Provider
    // built fresh in a switch therefore finds the entry made by the recovery task in
    // providerStatus.
    private static class Provider {
        final Registry registry;
        final URL providerUrl;

        public Provider(Registry registry, URL providerUrl) {
            super();
            this.registry = registry;
            this.providerUrl = providerUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Provider)) {
                return false;
            }

            Provider other = (Provider) o;
            return isEqualUrl(registry.getUrl(), other.registry.getUrl())
                    && isEqualUrl(providerUrl, other.providerUrl);
        }

        @Override
        public int hashCode() {
            int result = registry != null ? getHashCode(registry.getUrl()) : 0;
            result = 31 * result + (providerUrl != null ? getHashCode(providerUrl) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Provider{" + "registry=" + registry + ", providerUrl=" + providerUrl + '}';
        }
    }

    // Synchronized together with online, so the check and update of providerStatus and the
    // registry change happen as one step. An unknown state is treated as online, so the first
    // offline call always registers the override.
    private static synchronized void offline(Provider provider) {
        Boolean state = providerStatus.get(provider);
        if (state == null || state) {
            logger.info("provider's online state is {}, offline provider {}", state, provider);
            URL disableUrl = getDisableUrl(provider);
            // Registering the disable override is what takes the provider offline; online later
            // unregisters the same URL.
            provider.registry.register(disableUrl);
            providerStatus.put(provider, false);
            Notifier.notifyAdmin(provider, false);
        }
    }

    // An unknown state is treated as offline, so the first online call always unregisters the
    // override, even if it was never registered.
    private static synchronized void online(Provider provider) {
        Boolean state = providerStatus.get(provider);
        if (state == null || !state) {
            logger.info("provider's online state is {}, online provider {}", state, provider);
            URL disableUrl = getDisableUrl(provider);
            provider.registry.unregister(disableUrl);
            providerStatus.put(provider, true);
            Notifier.notifyAdmin(provider, true);
        }
    }

    private static URL getDisableUrl(Provider provider) {
        return getDisableUrl(provider.registry, provider.providerUrl);
    }

    // Builds the same URL for a given registry and provider on every call, which lets online
    // unregister exactly what offline registered. The URL is an override URL for the provider's
    // host, port and interface, in the configurators category. It carries disabled=true and
    // dynamic=false, and copies group and version only when they are non-empty.
    private static URL getDisableUrl(Registry registry, URL provider) {
        Map<String, String> params = Maps.newHashMap();

        if (!Strings.isNullOrEmpty(provider.getParameter(Constants.GROUP_KEY))) {
            params.put(Constants.GROUP_KEY, provider.getParameter(Constants.GROUP_KEY));
        }
        if (!Strings.isNullOrEmpty(provider.getParameter(Constants.VERSION_KEY))) {
            params.put(Constants.VERSION_KEY, provider.getParameter(Constants.VERSION_KEY));
        }

        params.put(Constants.DISABLED_KEY, "true");
        params.put(Constants.DYNAMIC_KEY, "false");
        params.put(Constants.CATEGORY_KEY, Constants.CONFIGURATORS_CATEGORY);
        // Tags the override with the registry's group, or Dubbo's default protocol name when the
        // registry URL has no group.
        params.put(W_REGISTRY_KEY,
                registry.getUrl().getParameter(Constants.GROUP_KEY, Constants.DEFAULT_PROTOCOL));

        // The provider's own host, as consumers match an override against it; a host name is not its IP.
        return new URL(Constants.OVERRIDE_PROTOCOL, provider.getHost(), provider.getPort(),
                provider.getServiceInterface(), params);
    }

    // Asks the registry which URLs match the provider and compares address strings (host:port). A
    // null lookup result is handled by Safes.of and leads to false.
    private static boolean isRegisted(Registry registry, URL provider) {
        List<URL> providers = registry.lookup(provider);
        for (URL url : Safes.of(providers)) {
            if (Objects.equals(url.getAddress(), provider.getAddress())) {
                return true;
            }
        }

        return false;
    }

    private static class Notifier {

        static void notifyAdmin(Provider provider, boolean online) {
        }

    }

    @Override
    public void exported(Exporter<?> exporter) throws RpcException {
        // Runs on every export; the common registration happens once per listener instance, and
        // the per-service switch once per service key.
        registeCommon();
        registeSwitchers(exporter);
        // Set only after the registrations, so the recovery task starts acting only once at least
        // one service has been exported.
        started = true;

    }

    private void registeCommon() {
        // The instance field registered guards this block, so each listener instance registers the
        // global switch, health check, reporter and lifecycle only once.
        if (registered.compareAndSet(false, true)) {

            SwitchableRegistry switchableRegistry = ServiceLoader.load(SwitchableRegistry.class).getDefault();
            switchableRegistry.register("dubboState", new Switchable() {

                // These only flip the global flag; no registry changes until the recovery task
                // runs. After its 30-minute window ends, this switch has no further effect.
                @Override
                public Result offline() {
                    online.set(false);
                    return Result.success(true);
                }

                @Override
                public Result online() {
                    online.set(true);
                    return Result.success(true);
                }
            });

            HealthCheckRegistry healthCheckRegistry = ServiceLoader.load(HealthCheckRegistry.class).getDefault();

            healthCheckRegistry.register(NAME, () -> HealthCheck.Result
                    .success(Status.Level.OK == serverStatusChecker.check().getLevel()));

            ReporterRegistry reporterRegistry = ServiceLoader.load(ReporterRegistry.class).getDefault();
            reporterRegistry.register("Dubbo Provider", new Reporter() {

                @Override
                public Result report() {
                    // The report maps "Registry" to all registry URLs, each followed by a newline,
                    // and maps each exported interface's canonical name to its full URL.
                    Map<String, String> result = new HashMap<>();
                    appendRegistry(result);
                    appendServices(result);

                    return Reporter.Result.success(result);
                }

                private void appendServices(Map<String, String> result) {
                    DubboProtocol protocol = DubboProtocol.getDubboProtocol();
                    Collection<Exporter<?>> exporters = protocol.getExporters();
                    for (Exporter<?> exporter : exporters) {
                        result.put(exporter.getInvoker().getInterface().getCanonicalName(),
                                exporter.getInvoker().getUrl().toFullString());
                    }
                }

                private void appendRegistry(Map<String, String> result) {
                    StringBuilder sb = new StringBuilder();
                    Collection<Registry> registries = AbstractRegistryFactory.getRegistries();
                    for (Registry registry : registries) {
                        sb.append(registry.getUrl().toFullString());
                        sb.append("\n");
                    }

                    result.put("Registry", sb.toString());
                }
            });

            LifecycleRegistry lifecycleRegistry = ServiceLoader.load(LifecycleRegistry.class).getDefault();
            lifecycleRegistry.register("Dubbo Provider", new Lifecycle() {

                @Override
                public void start() {
                }

                @Override
                public void stop() {
                    // Stopping the lifecycle tears down all Dubbo registries and protocols through
                    // Dubbo's shutdown hook.
                    DubboShutdownHook.getDubboShutdownHook().destroyAll();
                }
            });


        }
    }

    private void registeSwitchers(Exporter<?> exporter) {
        // In-JVM exports are not in any registry, so they get no switch and no registry metrics.
        if (inInjvm(exporter)) {
            return;
        }

        final String serviceKey = serviceKeyOf(exporter);
        // putIfAbsent returns null only for the first caller with this key, so a second export of
        // the same service does not register a second switch.
        if (registedSwitchers.putIfAbsent(serviceKey, PLACEHOLDER) == null) {
            SwitchableRegistry switchableRegistry = ServiceLoader.load(SwitchableRegistry.class).getDefault();
            switchableRegistry.register(serviceKey, new Switchable() {

                @Override
                public Result offline() {
                    // The URL is read from the exporter on each call, and each registry is checked
                    // for a current registration. The result is true only if at least one registry
                    // listed the service.
                    URL url = exporter.getInvoker().getUrl();
                    Collection<Registry> registries = AbstractRegistryFactory.getRegistries();

                    boolean offline = false;
                    for (Registry registry : registries) {
                        if (isRegisted(registry, url)) {
                            Provider provider = new Provider(registry, url);
                            EvsafenExporterListener.offline(provider);
                            offline = true;
                        }
                    }

                    return Result.success(offline);
                }

                @Override
                public Result online() {
                    URL url = exporter.getInvoker().getUrl();
                    Collection<Registry> registries = AbstractRegistryFactory.getRegistries();

                    boolean online = false;
                    for (Registry registry : registries) {
                        if (isRegisted(registry, url)) {
                            Provider provider = new Provider(registry, url);
                            EvsafenExporterListener.online(provider);
                            online = true;
                        }
                    }

                    return Result.success(online);
                }
            });
        }

        // Runs on every non-injvm export, including those whose switch already existed.
        exportRegistryStateMetrics();
    }

    private boolean inInjvm(Exporter<?> exporter) {
        return Constants.LOCAL_PROTOCOL.equals(exporter.getInvoker().getUrl().getProtocol());
    }


    private String serviceKeyOf(Exporter<?> exporter) {
        URL url = exporter.getInvoker().getUrl();

        StringBuilder result = new StringBuilder();
        result.append(url.getIp()).append(':').append(url.getPort());

        String serviceInterface = url.getServiceInterface();

        result.append(':').append(serviceInterface);
        if (!Strings.isNullOrEmpty(url.getParameter(Constants.GROUP_KEY))) {
            result.append(':').append(url.getParameter(Constants.GROUP_KEY));
        }

        if (!Strings.isNullOrEmpty(url.getParameter(Constants.VERSION_KEY))) {
            result.append(':').append(url.getParameter(Constants.VERSION_KEY));
        }

        return result.toString();
    }

    @Override
    public void unexported(Exporter<?> exporter) {
    }

    private final AtomicBoolean registered = new AtomicBoolean(false);

    // Adds a "dubbo.registry.State" gauge (1 when the registry is available, else 0), tagged with
    // the registry.unit value. Registries without a registry.unit parameter get no gauge.
    private void exportRegistryStateMetrics() {
        Collection<Registry> registries = AbstractRegistryFactory.getRegistries();
        for (Registry registry : registries) {
            String unit = registry.getUrl().getParameter("registry.unit");
            if (StringUtils.hasText(unit)) {
                Metrics.gauge("dubbo.registry.State", () -> registry.isAvailable() ? 1 : 0).tag("registry.unit", unit).get();
            }
        }
    }
}
