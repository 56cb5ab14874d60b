/*
 * Wraps each Dubbo call in a filter that records it as an AccessLogEvent and writes one access-log
 * line per call to a rolling, asynchronous per-side log file. invoke() builds the event before the
 * call and runs the call. It then stops the event, which copies everything needed out of the
 * invoker, invocation, RpcContext, MDC and tracer while still on the calling thread. The event is
 * serialized through a JsonMapper whose custom serializer emits plain text, with argument and
 * return values rendered as JSON. A per-method "wloglevel" URL parameter decides which parts
 * appear, and a "sanitize.key" parameter names String properties to mask.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.ByteArrayBuilder;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.evsafen.common.CommonConstants;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.json.JsonMapper;
import com.evsafen.common.service.ServiceManager;
import com.evsafen.common.service.lifecycle.Lifecycle;
import com.evsafen.common.service.lifecycle.LifecycleRegistry;
import com.evsafen.common.util.Safes;
import com.evsafen.fd.logging.WLogger;
import com.evsafen.fd.logging.WLoggerBuilder;
import com.evsafen.fd.logging.WLoggerEvent;
import com.evsafen.fd.logging.exception.ExceptionHandler;
import com.evsafen.fd.logging.support.AsyncLogger;
import com.evsafen.fd.trace.Tracer;
import com.evsafen.fd.wclient.rpc.dubbo.DubboConstants;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The provider flag picks the log file name and decides whether the source and target addresses
 * are read from RpcContext at start or at stop.
 */
class AbstractAccessLogFilter implements Filter {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final JsonMapper jsonMapper;
    private final boolean provider;
    /**
     * One logger per filter instance, built in the constructor; it is closed by the lifecycle hook
     * registered in setupLogger, not by this class.
     */
    private final WLogger accessLogger;

    public AbstractAccessLogFilter(boolean provider) {
        this.provider = provider;
        // jsonMapper must exist before any event is serialized; setupLogger does not use it, so
        // the order of these two calls only matters for readability.
        this.jsonMapper = setupJsonMapper();
        this.accessLogger = setupLogger();
    }

    private JsonMapper setupJsonMapper() {
        JsonMapper jsonMapper = new JsonMapper();
        SimpleModule accessLogModule = new SimpleModule("dubboAccessLog");
        accessLogModule.addSerializer(AccessLogEvent.class, new AccessLogSerializer());

        jsonMapper.registerModule(accessLogModule);
        // The filter provider and the introspector work as a pair: the introspector gives every
        // bean the filter id that this provider maps to the masking filter.
        jsonMapper.setFilterProvider(Sanitizer.filterProvider());
        jsonMapper.setAnnotationIntrospector(Sanitizer.annotationIntrospector());
        return jsonMapper;
    }

    /**
     * Log files go under a "logs" directory beside the parent of the common store. They roll into
     * gzip archives with up to 30 backups of at most 512M each, through a 512K file buffer.
     */
    private WLogger setupLogger() {
        boolean useDirectMemory = true;
        int fileBufferSize = 512 * 1024; // 512K
        int backupSize = 30;
        int maxFileSize = 512 * 1024 * 1024; // 512M


        int queueSize = 2048;
        // Rounds queueSize up to the next power of two, e.g. 2000 would become 2048; 2048 already
        // has one bit set, so the loop body does not run.
        while (Integer.bitCount(queueSize) != 1) {
            ++queueSize;
        }

        // Twice the processor count, e.g. 16 on an 8-core machine, passed to the logger's add
        // action as its sync size.
        int defaultSyncSize = Runtime.getRuntime().availableProcessors() * 2;

        ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();

        String name = provider ? "dubbo-access-provider" : "dubbo-access-consumer";
        String fileName = name + ".log";
        String filePattern = name + ".%d{yyy-MM-dd-HH}.%index" + ".log.gz";
        String basePath = new File(serviceManager.getCommonStore().getParentFile(), "logs").getAbsolutePath();
        AsyncLogger.DefaultAddAction addAction = new AsyncLogger.DefaultAddAction();
        addAction.setSyncSize(defaultSyncSize);

        fileName = basePath + File.separator + fileName;
        filePattern = basePath + File.separator + filePattern;

        final WLogger accessLogger = WLoggerBuilder.of(fileName, new AccessLogExceptionHandler())
                .setUseDirectMemory(useDirectMemory).setFileBufferSize(fileBufferSize)
                .rolling(filePattern).setBackupSize(backupSize).setMaxFileSize(maxFileSize)
                .async().setBufferSize(queueSize).setAddAction(addAction)
                .build();

        LifecycleRegistry lifecycleRegistry = ServiceLoader.load(LifecycleRegistry.class).getDefault();
        // Registered under the log file path; only stop() does work, closing the logger so
        // buffered lines are flushed on shutdown.
        lifecycleRegistry.register(fileName, new Lifecycle() {
            @Override
            public void start() {

            }

            @Override
            public void stop() {
                accessLogger.close();
            }
        });

        logger.info("DubboAccessLog: {}", fileName);
        return accessLogger;
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // The constructor reads the log level and takes the start time, so creating the event must
        // come right before the call.
        AccessLogEvent event = new AccessLogEvent(invoker, invocation);

        try {
            event.returnValue = invoker.invoke(invocation);
        } catch (RuntimeException e) {
            event.rpcException = e;
        } finally {
            outputAccessLogEvent(event);
        }

        // The exception is rethrown only after logging, so the caller sees the same exception it
        // would have seen without this filter.
        if (event.rpcException != null) {
            throw event.rpcException;
        }

        return event.returnValue;
    }

    private void outputAccessLogEvent(AccessLogEvent event) {
        event.stop();

        // Below level 15 the serialized bytes are built here, on the calling thread, while
        // paramsValues and returnValue still match this call; toByteArray() later returns that
        // cached copy once. At 15 and above, serialization is left to the logger's writer, which
        // calls toByteArray() with no cache. An event that cannot be serialized is reported and
        // dropped, so logging never fails the call.
        if (event.logLevel < DubboConstants.ACCESS_LOG_ASYNC_SIMPLE_LOG_LEVEL) {
            try {
                event.toByteArray(true);
            } catch (RuntimeException e) {
                logger.error("Cannot serialize the access log event: {}", event, e);
                return;
            }
        }

        accessLogger.write(event);
    }

    // 获取CAT调用链的TraceID
    private String catTraceId() {
        // Reads MDC, which is thread-bound, so this only gives the call's id when called on the
        // invoking thread, as stop() does.
        return MDC.get("wtraceid");
    }

    /**
     * Returns an empty string, not null, when no tracer is bound to the current thread.
     */
    private String getTracer() {
        Tracer tracer = Tracer.currentTracer();
        if (tracer == null) {
            return "";
        }

        return tracer.getTracerKey();
    }

    /**
     * True inside either of two ranges, [RETURN_FAILED_VALUE, RETURN_VALUE] or
     * [ASYNC_RETURN_FAILED_VALUE, ASYNC_RETURN_VALUE]; it controls the FAILED(...) text for a
     * Result holding an exception.
     */
    private boolean printReturnFailedValue(int logLevel) {
        return (logLevel >= DubboConstants.ACCESS_LOG_RETURN_FAILED_VALUE_LEVEL
                && logLevel <= DubboConstants.ACCESS_LOG_RETURN_VALUE_LEVEL)
                || (logLevel >= DubboConstants.ACCESS_LOG_ASYNC_RETURN_FAILED_VALUE_LEVEL
                && logLevel <= DubboConstants.ACCESS_LOG_ASYNC_RETURN_VALUE_LEVEL);
    }

    /**
     * True for [ARGS, RETURN_VALUE] or [ASYNC_ARGS, ASYNC_RETURN_VALUE]; stop() uses it to decide
     * whether to keep the argument array at all.
     */
    private boolean printParametersValue(int logLevel) {
        return (logLevel >= DubboConstants.ACCESS_LOG_ARGS_LOG_LEVEL && logLevel <= DubboConstants.ACCESS_LOG_RETURN_VALUE_LEVEL)
                || (logLevel >= DubboConstants.ACCESS_LOG_ASYNC_ARGS_LOG_LEVEL
                && logLevel <= DubboConstants.ACCESS_LOG_ASYNC_RETURN_VALUE_LEVEL);
    }

    /**
     * Unlike the other two checks, the upper bounds are open: the synchronous range runs from
     * RETURN_VALUE up to but not including ASYNC_SIMPLE, and the async range has no upper bound.
     */
    private boolean printReturnValue(int logLevel) {
        return (logLevel >= DubboConstants.ACCESS_LOG_RETURN_VALUE_LEVEL && logLevel < DubboConstants.ACCESS_LOG_ASYNC_SIMPLE_LOG_LEVEL)
                || logLevel >= DubboConstants.ACCESS_LOG_ASYNC_RETURN_VALUE_LEVEL;
    }

    /**
     * 日志静态清洗工具类, 执行脱敏逻辑<br/>
     */
    static class Sanitizer {

        /**
         * Written as-is as the value of a masked property; no pattern replacement is applied to
         * it.
         */
        public static final String defaultMask = "$1******$3";
        private static final String filterId = "SANITIZE_FILTER_ID";
        private static final String paramConfigKey = "sanitize.key";
        /**
         * Holds the masking key set only while one event is serialized on this thread;
         * sanitizeScope sets it and the returned Closeable removes it.
         */
        private static final ThreadLocal<Set<String>> localSanitizeRule = new ThreadLocal<>();

        static AnnotationIntrospector annotationIntrospector() {
            return new MosaicIntrospector();
        }

        static FilterProvider filterProvider() {
            return new SimpleFilterProvider().addFilter(filterId, new MosaicsBeanPropertyFilter());
        }

        /**
         * Example: a method parameter sanitize.key of "password,token" yields the set {password,
         * token}. A null URL or an empty or missing parameter yields an empty set, so nothing is
         * masked.
         */
        static Set<String> extractKeySet(Invoker<?> invoker, String methodName) {
            URL url = invoker.getUrl();
            if (url == null) {
                return ImmutableSet.of();
            }
            String parameter = url.getMethodParameter(methodName, paramConfigKey, "");
            if (!Strings.isNullOrEmpty(parameter)) {
                return ImmutableSet.copyOf(CommonConstants.SPLITTER_COMMA.split(parameter));
            }
            return ImmutableSet.of();
        }

        /**
         * For an empty or null set the returned Closeable does nothing and the thread-local is
         * never touched. Callers must close the result, e.g. with try-with-resources, or the rule
         * would stay on the pooled thread.
         */
        static Closeable sanitizeScope(Set<String> sanitizeKeySet) {
            if (CollectionUtils.isEmpty(sanitizeKeySet)) {
                return () -> {
                };
            }
            localSanitizeRule.set(sanitizeKeySet);
            return localSanitizeRule::remove;
        }

        /**
         * Returning the same id for every annotated class routes every bean's properties through
         * MosaicsBeanPropertyFilter, regardless of annotations.
         */
        static class MosaicIntrospector extends JacksonAnnotationIntrospector {
            @Override
            public Object findFilterId(Annotated a) {
                return filterId;
            }
        }

        static class MosaicsBeanPropertyFilter implements PropertyFilter {
            @Override
            public void serializeAsField(Object pojo, JsonGenerator jgen, SerializerProvider prov,
                                         PropertyWriter writer) throws Exception {
                // A property is masked only when a rule is active, its declared type is String or
                // a subtype, and its name is in the rule. E.g. with rule {password}, a String
                // field password becomes the mask while an int field password is written normally.
                Set<String> rule = localSanitizeRule.get();
                if (!CollectionUtils.isEmpty(rule) && writer.getType().isTypeOrSubTypeOf(String.class)
                        && rule.contains(writer.getName())) {
                    jgen.writeStringField(writer.getName(), defaultMask);
                } else {
                    writer.serializeAsField(pojo, jgen, prov);
                }
            }

            /**
             * Array and collection elements pass through unmasked; only named bean properties can
             * match a rule.
             */
            @Override
            public void serializeAsElement(Object elementValue, JsonGenerator jgen, SerializerProvider prov,
                                           PropertyWriter writer) throws Exception {
                writer.serializeAsElement(elementValue, jgen, prov);
            }

            @Override
            @Deprecated
            public void depositSchemaProperty(PropertyWriter writer, ObjectNode propertiesNode, SerializerProvider provider) throws JsonMappingException {
                writer.depositSchemaProperty(propertiesNode, provider);
            }

            @Override
            public void depositSchemaProperty(PropertyWriter writer, JsonObjectFormatVisitor objectVisitor, SerializerProvider provider) throws JsonMappingException {
                writer.depositSchemaProperty(objectVisitor, provider);
            }
        }
    }

    /**
     * Emits a text line rather than JSON by using writeRaw for the fixed parts; only argument and
     * return values go through writeObject, and so through the masking filter.
     */
    private class AccessLogSerializer extends JsonSerializer<AccessLogEvent> {

        @Override
        public void serialize(AccessLogEvent value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // The first timestamp is the time of serialization, which for async levels can be
            // later than stop.
            jgen.writeRaw(String.valueOf(CommonConstants.DATE_TIME_FORMATTER.print(new DateTime())));
            jgen.writeRaw(" wtraceId[");
            jgen.writeRaw(Safes.of(value.catTraceId));
            jgen.writeRaw("] wtracer[");
            jgen.writeRaw(Safes.of(value.tracer));
            jgen.writeRaw("] start[");
            jgen.writeRaw(String.valueOf(CommonConstants.DATE_TIME_FORMATTER.print(new DateTime(value.start))));
            jgen.writeRaw("] stop[");
            jgen.writeRaw(String.valueOf(CommonConstants.DATE_TIME_FORMATTER.print(new DateTime(value.stop))));
            jgen.writeRaw("] elapsed[");
            // Elapsed is stop minus start in milliseconds, e.g. start 1000 and stop 1012 print
            // elapsed[12].
            jgen.writeRaw(String.valueOf(value.stop - value.start));
            jgen.writeRaw("] [");
            jgen.writeRaw(Safes.of(value.appName));
            jgen.writeRaw("] ");
            jgen.writeRaw(value.sourceHost);
            jgen.writeRaw(":");
            jgen.writeRaw(String.valueOf(value.sourcePort));
            jgen.writeRaw(" -> ");
            jgen.writeRaw(value.targetHost);
            jgen.writeRaw(":");
            jgen.writeRaw(String.valueOf(value.targetPort));
            jgen.writeRaw(" ");
            // Builds "group/service:version:jarVersion", each optional part omitted when empty. A
            // service with no group and version 1.0 prints as "com.Foo:1.0".
            if (StringUtils.hasLength(value.group)) {
                jgen.writeRaw(value.group);
                jgen.writeRaw("/");
            }
            jgen.writeRaw(value.serviceName);
            if (StringUtils.hasLength(value.serviceVersion)) {
                jgen.writeRaw(":");
                jgen.writeRaw(value.serviceVersion);
            }
            if (StringUtils.hasLength(value.jarVersion)) {
                jgen.writeRaw(":");
                jgen.writeRaw(value.jarVersion);
            }
            jgen.writeRaw(" ");
            jgen.writeRaw(value.methodName);
            jgen.writeRaw("(");
            // Parameter types are joined by commas with no spaces, e.g.
            // "bar(java.lang.String,int)"; with no types the parentheses stay empty.
            if (value.paramsTypes != null && value.paramsTypes.length > 0) {
                boolean first = true;
                for (Class<?> type : value.paramsTypes) {
                    if (first) {
                        first = false;
                    } else {
                        jgen.writeRaw(",");
                    }

                    jgen.writeRaw(type.getName());
                }
            }

            jgen.writeRaw(") ");
            if (value.rpcException != null) {
                jgen.writeRaw("FAILED(");
                jgen.writeRaw(Safes.of(value.rpcException.getMessage()));
                jgen.writeRaw(") ");

                // This warning is logged each time an event with an exception is serialized.
                logger.warn("service invoke failed! \n{}", value, value.rpcException);
            } else {
                jgen.writeRaw("DONE ");
            }

            // The scope covers both writeObject calls, so masking applies to arguments and the
            // return value, and the thread-local is cleared even if writing throws.
            try (Closeable ignored = Sanitizer.sanitizeScope(value.sanitizeKeySet)) {
                if (printParametersValue(value.logLevel) && value.paramsValues != null && value.paramsValues.length > 0) {
                    jgen.writeObject(value.paramsValues);
                }

                // returnValue stays null when the call threw, so in that case only the earlier
                // FAILED text from rpcException appears.
                if (value.returnValue != null) {
                    if (printReturnFailedValue(value.logLevel) && value.returnValue.hasException()) {
                        jgen.writeRaw("FAILED(");
                        jgen.writeRaw(Safes.of(value.returnValue.getException().getMessage()));
                        jgen.writeRaw(") ");
                    }

                    if (printReturnValue(value.logLevel) && !value.returnValue.hasException()) {
                        jgen.writeRaw("\n Return value(");
                        jgen.writeObject(value.returnValue.getValue());
                        jgen.writeRaw(") ");
                    }
                }
            }
        }
    }

    /**
     * Lives in two phases: the constructor and stop() fill the fields on the calling thread. After
     * that, the invoker, invocation and RpcContext are dropped, and only captured values are used
     * by serialization, which may run on the logger's thread.
     */
    private class AccessLogEvent implements WLoggerEvent {
        private Invoker<?> invoker;
        private Invocation invocation;
        private int logLevel;

        private String sourceHost;
        private int sourcePort;
        private String targetHost;
        private long start;
        private int targetPort;
        private Class<?>[] paramsTypes;
        private Object[] paramsValues;
        private long stop;
        private String serviceName;
        private String methodName;
        private String serviceVersion;
        private String jarVersion;
        private String group;
        private String appName;
        private String catTraceId;
        private String tracer;

        /**
         * Set only when invoker.invoke threw a RuntimeException; invoke() rethrows it after
         * logging.
         */
        private RuntimeException rpcException;
        private Result returnValue;
        private transient Set<String> sanitizeKeySet;

        private RpcContext rpcContext;

        /**
         * Filled by toByteArray(true) for levels below ASYNC_SIMPLE and handed out once by
         * toByteArray().
         */
        private byte[] cacheByteArray;

        public AccessLogEvent(Invoker<?> invoker, Invocation invocation) {
            this.invoker = invoker;
            this.invocation = invocation;

            start();
        }

        private void start() {
            // Falls back to ACCESS_LOG_DEFAULT_LOG_LEVEL when the method has no wloglevel
            // parameter on the invoker URL.
            logLevel = invoker.getUrl().getMethodParameter(invocation.getMethodName(), "wloglevel",
                    DubboConstants.ACCESS_LOG_DEFAULT_LOG_LEVEL);
            // RpcContext is kept only at SIMPLE level and above, and is thread-bound, so it must
            // be captured here on the calling thread. On the provider side the remote end is the
            // source; the consumer side is filled in stop().
            if (logLevel >= DubboConstants.ACCESS_LOG_SIMPLE_LOG_LEVEL) {
                rpcContext = RpcContext.getContext();

                if (provider) {
                    sourceHost = rpcContext.getRemoteHost();
                    sourcePort = rpcContext.getRemotePort();
                    targetHost = rpcContext.getLocalHost();
                    targetPort = rpcContext.getLocalPort();
                }
            }

            // Taken last so that reading the level and the context is not counted in the elapsed
            // time.
            start = System.currentTimeMillis();
        }

        /**
         * Must run on the invoking thread before the event is handed to the logger, since it reads
         * RpcContext, MDC and the current tracer.
         */
        private void stop() {
            stop = System.currentTimeMillis();

            if (logLevel >= DubboConstants.ACCESS_LOG_SIMPLE_LOG_LEVEL) {
                // On the consumer side the local end is the source and the remote end the target,
                // the reverse of the provider mapping done in start().
                if (!provider) {
                    sourceHost = rpcContext.getLocalHost();
                    sourcePort = rpcContext.getLocalPort();
                    targetHost = rpcContext.getRemoteHost();
                    targetPort = rpcContext.getRemotePort();
                }

                rpcContext = null;
            }

            // Only the array reference is kept; the argument objects are serialized later, as they
            // stand at that time.
            if (printParametersValue(logLevel)) {
                paramsValues = invocation.getArguments();
            }

            // 日志级别低于5时不需要序列化出以下值
            if (logLevel >= DubboConstants.ACCESS_LOG_SIMPLE_LOG_LEVEL) {
                serviceName = invoker.getInterface().getName();
                methodName = invocation.getMethodName();
                serviceVersion = invoker.getUrl().getParameter("version");
                group = invoker.getUrl().getParameter("group");

                if (provider) {
                    // Only the provider side reads the consumer's attachments; on the consumer
                    // side appName and jarVersion stay null and are skipped or printed empty.
                    appName = invocation.getAttachment("consumer.appName");
                    jarVersion = invocation.getAttachment("consumer.version");
                }

                catTraceId = catTraceId();
                tracer = getTracer();
                paramsTypes = invocation.getParameterTypes();
            }

            // Read before invoker is cleared below, since extractKeySet needs the invoker URL.
            sanitizeKeySet = Sanitizer.extractKeySet(invoker, invocation.getMethodName());

            // 释放引用，invoker和invocation可以被GC掉。
            invoker = null;
            invocation = null;
        }

        @Override
        public long getTimeMillis() {
            return System.currentTimeMillis();
        }

        /**
         * With cache set, the result is also stored in cacheByteArray for one later toByteArray()
         * call. Below SIMPLE level the event yields empty bytes and no serialization runs.
         */
        private byte[] toByteArray(boolean cache) {
            if (logLevel < DubboConstants.ACCESS_LOG_SIMPLE_LOG_LEVEL) {
                return cache ? (cacheByteArray = DubboConstants.EMPTY_BYTES) : DubboConstants.EMPTY_BYTES;
            }

            JsonFactory factory = jsonMapper.getFactory();
            // 借助factory的BufferRecycler复用缓冲区
            ByteArrayBuilder bb = new ByteArrayBuilder(factory._getBufferRecycler());

            try {
                // Goes through the registered AccessLogSerializer, producing one text line that is
                // ended by the newline written next.
                jsonMapper.writeValue(bb, this);
                bb.write('\n');

                // The byte array is copied out of the builder before the finally block releases
                // its buffers, so the returned array is safe to keep.
                return cache ? (cacheByteArray = bb.toByteArray()) : bb.toByteArray();
            } catch (Exception e) {
                // Any serialization failure becomes a RuntimeException; outputAccessLogEvent
                // catches it and drops the event for the cached path.
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                bb.release();
            }
        }

        public byte[] toByteArray() { // 优先返回已缓存的字节数组，缓存只使用一次
            // The cache is cleared on first use, so a second call serializes again with the
            // then-current field values.
            if (cacheByteArray != null) {
                byte[] target = cacheByteArray;
                cacheByteArray = null;

                return target;
            }

            return toByteArray(false);
        }

        @Override
        public String toString() {
            return "AccessLogEvent{" + ", logLevel=" + logLevel + ", sourceHost='" + sourceHost + '\''
                    + ", sourcePort=" + sourcePort + ", targetHost='" + targetHost + '\'' + ", start=" + start
                    + ", targetPort=" + targetPort + ", paramsTypes=" + Arrays.toString(paramsTypes)
                    + ", paramsValues=" + Arrays.toString(paramsValues) + ", stop=" + stop + ", serviceName='"
                    + serviceName + '\'' + ", jarVersion='" + jarVersion + '\'' + ", methodName='" + methodName + '\''
                    + ", serviceVersion='" + serviceVersion + '\'' + ", group='" + group + '\'' + ", appName='"
                    + appName + '\'' + ", catTraceId='" + catTraceId + '\'' + ", tracer='" + tracer + '\''
                    + ", rpcException=" + (rpcException != null ? rpcException.getMessage() : null)
                    + ", returnValue=" + returnValue + ", sanitizeKeySet=" + sanitizeKeySet + '\'' + '}';
        }
    }

    /**
     * Every callback ends in handleEventException, which logs through the filter's own logger; a
     * null event gives the shorter message form.
     */
    private class AccessLogExceptionHandler implements ExceptionHandler {

        @Override
        public void handleEventException(String msg, Throwable e, WLoggerEvent event) {
            if (event == null) {
                logger.error("{}", msg, e);
            } else {
                logger.error("{}. event: {}", msg, event, e);
            }
        }

        @Override
        public void handleException(String msg, Throwable e) {
            handleEventException(msg, e, null);
        }

        @Override
        public void handleEvent(String msg, WLoggerEvent event) {
            // A null event goes through handle and handleException, which both end in
            // handleEventException with a null throwable.
            if (event == null) {
                handle(msg);
            } else {
                handleEventException(msg, null, event);
            }
        }

        @Override
        public void handle(String msg) {
            handleException(msg, null);
        }
    }
}
