/*
 * Forwards logback events at or above a configured level to remote Flume agents as events whose
 * body is JSON. Startup is deferred: start() only registers a lifecycle hook, and when the
 * registry runs that hook, doStart loads the shared WErrorLogConfig, builds the layout and the
 * Avro manager, starts the appender and captures application identity headers. Each setting set
 * from XML overrides the matching WErrorLogConfig value only when it is non-empty or non-zero.
 * append filters each event by level and by the report switch, then builds headers and a body and
 * hands the event to the manager. stop clears the inited flag before it stops the manager.
 */
package com.evsafen.fd.logging.logback.appender.errorlog;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.service.ApplicationContainer;
import com.evsafen.common.service.ServiceManager;
import com.evsafen.common.service.lifecycle.Lifecycle;
import com.evsafen.common.service.lifecycle.LifecycleRegistry;
import com.evsafen.common.service.resource.EnvironmentResource;
import com.evsafen.common.util.JSON;
import com.evsafen.fd.logging.logback.encoder.WPatternLayoutEncoder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.flume.Event;
import org.apache.flume.FlumeException;
import org.apache.flume.event.EventBuilder;

public abstract class AbstractWErrorLogAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String UNKNOWN_APP = "unknown_app";

    /**
     * Stays null when no agent list is configured; append then drops every event.
     */
    private WErrorLogAvroManager flumeManager;

    private String flumeAgents;
    private String flumeProperties;
    private Long reportingWindow;
    private Integer batchSize;
    private Integer reporterMaxThreadPoolSize;
    private Integer reporterMaxQueueSize;
    /**
     * Parsed from a "k=v;k=v" string by extractProperties; these go into every event's headers
     * first, so any key that extractHeaders also sets is overwritten by the per-event value.
     */
    private Map<String, String> additionalAvroHeaders;

    private Layout<ILoggingEvent> layout;
    private String type;

    private boolean immediateFlush = true;
    private Boolean includeLocation;

    /**
     * Assigned only in doStart, so the getters below that fall back to it must not run before the
     * lifecycle hook has started this appender.
     */
    private WErrorLogConfig wErrorLogConfig;
    /**
     * Built once by initAppInfo and merged into every event's headers.
     */
    private Map<String, String> appInfoMap;

    private Integer managerQueueSize;
    private String appName;

    /**
     * Set last in doStart and cleared first in stop, so append ignores events while the manager or
     * appInfoMap is not ready.
     */
    private volatile boolean inited = false;

    // These setters are called typically from logback XML file

    public void setType(String type) {
        this.type = type;
    }

    public void setLayout(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    public void setFlumeAgents(String flumeAgents) {
        this.flumeAgents = flumeAgents;
    }

    public void setFlumeProperties(String flumeProperties) {
        this.flumeProperties = flumeProperties;
    }

    public void setAdditionalAvroHeaders(String additionalHeaders) {
        this.additionalAvroHeaders = extractProperties(additionalHeaders);
    }

    /**
     * An unparsable string leaves the field null, so getBatchSize falls back to the shared config;
     * for example "abc" logs a warning and the config value (default 50) is used.
     */
    public void setBatchSize(String batchSizeStr) {
        try {
            this.batchSize = Integer.parseInt(batchSizeStr);
        } catch (NumberFormatException nfe) {
            addWarn("Cannot set the batchSize to " + batchSizeStr, nfe);
        }
    }

    public void setReportingWindow(String reportingWindowStr) {
        try {
            this.reportingWindow = Long.parseLong(reportingWindowStr);
        } catch (NumberFormatException nfe) {
            addWarn("Cannot set the reportingWindow to " + reportingWindowStr, nfe);
        }
    }

    public void setReporterMaxThreadPoolSize(String reporterMaxThreadPoolSizeStr) {
        try {
            this.reporterMaxThreadPoolSize = Integer.parseInt(reporterMaxThreadPoolSizeStr);
        } catch (NumberFormatException nfe) {
            addWarn("Cannot set the reporterMaxThreadPoolSize to " + reporterMaxThreadPoolSizeStr, nfe);
        }
    }

    public void setReporterMaxQueueSize(String reporterMaxQueueSizeStr) {
        try {
            this.reporterMaxQueueSize = Integer.parseInt(reporterMaxQueueSizeStr);
        } catch (NumberFormatException nfe) {
            addWarn("Cannot set the reporterMaxQueueSize to " + reporterMaxQueueSizeStr, nfe);
        }
    }

    public void setManagerQueueSize(String managerQueueSizeStr) {
        try {
            this.managerQueueSize = Integer.parseInt(managerQueueSizeStr);
        } catch (NumberFormatException nfe) {
            addWarn("Cannot set the managerQueueSizeStr to " + managerQueueSizeStr, nfe);
        }
    }

    public String getFlumeAgents() {
        if (Strings.isNullOrEmpty(flumeAgents)) {
            return wErrorLogConfig.getFlumeAgentsConfig();
        } else {
            return flumeAgents;
        }
    }

    public String getFlumeProperties() {
        if (Strings.isNullOrEmpty(flumeProperties)) {
            return wErrorLogConfig.getFlumeProperties();
        } else {
            return flumeProperties;
        }
    }

    public Long getReportingWindow() {
        // Null and zero both mean "not set", so an explicit 0 in XML cannot disable the window;
        // the shared config value wins.
        if (reportingWindow == null || reportingWindow == 0) {
            return wErrorLogConfig.getReportingWindow();
        } else {
            return reportingWindow;
        }
    }

    public Integer getBatchSize() {
        if (batchSize == null || batchSize == 0) {
            return wErrorLogConfig.getFlumeReqBatchSize();
        } else {
            return batchSize;
        }
    }

    public Integer getManagerQueueSize() {
        if (managerQueueSize == null || managerQueueSize == 0) {
            return wErrorLogConfig.getManagerQueueSize();
        } else {
            return managerQueueSize;
        }
    }

    public Integer getReporterMaxThreadPoolSize() {
        if (reporterMaxThreadPoolSize == null || reporterMaxThreadPoolSize == 0) {
            return wErrorLogConfig.getReporterMaxThreadPoolSize();
        } else {
            return reporterMaxThreadPoolSize;
        }
    }

    public Integer getReporterMaxQueueSize() {
        if (reporterMaxQueueSize == null || reporterMaxQueueSize == 0) {
            return wErrorLogConfig.getReporterMaxQueueSize();
        } else {
            return reporterMaxQueueSize;
        }
    }

    public void setImmediateFlush(boolean immediateFlush) {
        this.immediateFlush = immediateFlush;
    }

    public void setIncludeLocation(Boolean includeLocation) {
        this.includeLocation = includeLocation;
    }

    @Override
    public void start() {
        // The appender is not started here; super.start() runs only when the registry starts the
        // registered Lifecycle, and without a registry the appender never starts and append is
        // never reached.
        LifecycleRegistry lifecycleRegistry = ServiceLoader.load(LifecycleRegistry.class).getDefault();
        if (lifecycleRegistry != null) {
            lifecycleRegistry.register(
                    getClass().getName() + System.identityHashCode(this),
                    new Lifecycle() {
                        @Override
                        public void start() throws Throwable {
                            doStart();
                        }

                        @Override
                        public void stop() throws Throwable {

                        }
                    }
            );
        } else {
            addError("can not find service LifecycleRegistry!");
        }

    }

    private void doStart() {
        // Must come first: every getter used by initFlumeManager reads from this config when its
        // XML value is absent.
        wErrorLogConfig = WErrorLogConfig.getInstance();
        initLayout();
        initFlumeManager();
        // Runs before initAppInfo; in between, the base class may already pass events to append,
        // which the still-false inited flag makes return early.
        super.start();
        initAppInfo();
        inited = true;
    }

    private void initLayout() {
        WPatternLayoutEncoder patternLayoutEncoder = new WPatternLayoutEncoder();
        patternLayoutEncoder.setContext(getContext());
        patternLayoutEncoder.setCharset(UTF_8);
        // The layout is always rebuilt here, so any layout set through setLayout is replaced at
        // start.
        patternLayoutEncoder.setImmediateFlush(immediateFlush);
        patternLayoutEncoder.setIncludeLocation(includeLocation);
        patternLayoutEncoder.start();
        layout = patternLayoutEncoder.getLayout();
    }

    private void initFlumeManager() {
        String flumeAgents = getFlumeAgents();
        if (isNotEmpty(flumeAgents)) {
            // Each comma-separated entry is trimmed and parsed on its own; entries that fail to
            // parse are warned about and skipped, and the manager is created with whatever
            // remains.
            String[] agentConfigs = flumeAgents.split(",");
            List<WRemoteErrorLogAgent> agents = new ArrayList<>(agentConfigs.length);

            for (String conf : agentConfigs) {
                WRemoteErrorLogAgent agent = WRemoteErrorLogAgent.fromString(conf.trim());
                if (agent != null) {
                    agents.add(agent);
                } else {
                    addWarn("Cannot build a Flume agent config for '" + conf + "'");
                }
            }

            Properties overrideProps = new Properties();
            // Example: the config default
            // "connect-timeout=3000;request-timeout=5000;batch-size=100;maxConnections=4;maxIoWorkers=2"
            // yields five properties passed to the manager.
            overrideProps.putAll(extractProperties(getFlumeProperties()));

            flumeManager = WErrorLogAvroManager.create(agents, overrideProps, getBatchSize(),
                    getManagerQueueSize(), getReportingWindow(), getReporterMaxThreadPoolSize(),
                    getReporterMaxQueueSize(), this);

        } else {
            addError("Cannot configure a flume agent with an empty configuration");
        }
    }

    private boolean isNotEmpty(String flumeAgents) {
        return flumeAgents != null && flumeAgents.length() > 0;
    }

    private void initAppInfo() {
        // Guava's ImmutableMap.Builder rejects null values, so the hostname and clientIP lookups
        // must return non-null strings here.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        ApplicationContainer container = getApplicationContainer();
        appName = resolveApplication(container);
        builder.put("application", appName);

        EnvironmentResource environment = container.getEnvironment();
        builder.put("host", environment.getString("server.hostname"));
        builder.put("ip", environment.getString("server.clientIP"));
        builder.put("port", String.valueOf(container.getPort()));
        // The type header is added only when setType was given a non-empty value.
        if (isNotEmpty(type)) {
            builder.put("type", type);
        }
        appInfoMap = builder.build();
    }

    /*
     * This method extracts key,value pairs delimited by ; e.g.
     * "key1=val1;key2=val2" returns a map [key1=val1, key2=val2]
     */
    private Map<String, String> extractProperties(String propertiesAsString) {
        Map<String, String> props = new HashMap<>();
        if (isNotEmpty(propertiesAsString)) {
            String[] segments = propertiesAsString.split(";");
            for (String segment : segments) {
                // A segment must split into exactly two parts; "a=b=c" or "a" is warned about and
                // skipped, and "a=" also yields one part because trailing empty strings are
                // dropped by split.
                String[] pair = segment.split("=");
                if (pair.length == 2) {
                    String key = pair[0];
                    String value = pair[1];
                    if (isNotEmpty(key) && isNotEmpty(value)) {
                        props.put(key, value);
                    } else {
                        addWarn("Empty key or value not accepted: " + segment);
                    }
                } else {
                    addWarn("Not a valid {key}:{value} format: " + segment);
                }
            }
        } else {
            // A null or empty input returns an empty map rather than null, so callers can putAll
            // without a check.
            addInfo("Not overriding any flume agent properties");
        }
        return props;
    }

    /**
     * Stops the manager and the appender, so events that arrive later are no longer sent.
     */
    @Override
    public void stop() {
        // Cleared before the manager stops so concurrent append calls stop sending right away.
        inited = false;
        try {
            if (flumeManager != null) {
                flumeManager.stop();
            }
        } catch (FlumeException fe) {
            addWarn(fe.getMessage(), fe);
        }
        super.stop();
    }

    /**
     * @see UnsynchronizedAppenderBase#append(Object)
     */
    @Override
    protected void append(ILoggingEvent eventObject) {
        // Drops events while startup is incomplete or when no manager could be built.
        if (flumeManager == null || !inited) {
            return;
        }
        Level level = eventObject.getLevel();
        if (!wErrorLogConfig.isLevelEnabled(level)) {
            return;
        }

        // Checked per event because the switch map comes from a config source, so reporting can be
        // toggled without restarting.
        if (!wErrorLogConfig.isReportEnable(appName)) {
            return;
        }
        try {
            // The fallback to the formatted message is used only when no layout exists.
            String body = layout != null ? layout.doLayout(eventObject) : eventObject.getFormattedMessage();

            Map<String, String> headers = new HashMap<>();
            if (additionalAvroHeaders != null) {
                headers.putAll(additionalAvroHeaders);
            }
            // Per-event headers go in after the additional headers, so on a key clash the event's
            // own value wins.
            headers.putAll(extractHeaders(eventObject));

            Map<String, Object> eventContentMap = Maps.newHashMapWithExpectedSize(2);
            eventContentMap.put("header", headers);
            eventContentMap.put("body", body);

            // The same header map is sent twice: as Flume event headers and inside the JSON body
            // next to the formatted text, e.g. {"header":{...},"body":"..."}.
            Event event = EventBuilder.withBody(JSON.writeValueAsString(eventContentMap), UTF_8, headers);

            flumeManager.send(event);
        } catch (Exception e) {
            addError(e.getLocalizedMessage(), e);
        }
    }

    private Map<String, String> extractHeaders(ILoggingEvent eventObject) {
        Map<String, String> headers = new HashMap<>();
        // The event timestamp in milliseconds serves as both the key and the timestamp header.
        String timeString = Long.toString(eventObject.getTimeStamp());
        headers.put("key", timeString);
        headers.put("timestamp", timeString);
        headers.put("logger", eventObject.getLoggerName());
        headers.put("message", eventObject.getMessage());
        headers.put("level", eventObject.getLevel().toString());
        headers.put("thread", eventObject.getThreadName());
        // Added last, so application, host, ip, port and type override any same-named key set
        // above.
        headers.putAll(appInfoMap);
        return headers;
    }

    private String resolveApplication(ApplicationContainer container) {
        String appName = container.getAppName();
        if (!Strings.isNullOrEmpty(appName)) {
            return appName;
        } else {
            return UNKNOWN_APP;
        }
    }

    private ApplicationContainer getApplicationContainer() {
        ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
        return serviceManager.getContainer();
    }


}
