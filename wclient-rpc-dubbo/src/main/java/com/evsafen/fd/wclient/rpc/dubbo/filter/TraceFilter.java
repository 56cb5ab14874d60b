/*
 * Wraps each Dubbo call, on both sides, in a trace span named after the full interface name and
 * method. A consumer starts a new span and sends its serialized TraceContext to the provider in
 * the $WT_ctx attachment. The provider parses that attachment to continue the same trace, or
 * starts a new root when it is absent or unreadable. Both sides then record parameter types,
 * timeout and group, record any throwable, and close the tracer when the call finishes.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.evsafen.common.CommonConstants;
import com.evsafen.fd.trace.TraceConstants;
import com.evsafen.fd.trace.TraceContext;
import com.evsafen.fd.trace.Tracer;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Activate(group = {"provider", "consumer"}, order = -1)
public class TraceFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(TraceFilter.class);

    // Returns the parameter type names joined with CommonConstants.JOINER_COMMA, or an empty
    // string for null or no parameters; for parameters (String, int) the joined names are
    // java.lang.String and int.
    private static String getParams(Class<?>[] parameterTypes) {
        if (parameterTypes == null || parameterTypes.length == 0) {
            return "";
        }
        int length = parameterTypes.length;
        String[] params = new String[length];
        for (int i = 0; i < length; i++) {
            params[i] = parameterTypes[i].getName();
        }
        return CommonConstants.JOINER_COMMA.join(params);
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        TraceContext traceContext;
        Tracer tracer;
        String spanName = invoker.getInterface().getName() + "." + invocation.getMethodName();
        // Any value other than provider, including a missing parameter, takes the consumer branch.
        String sideKey = invoker.getUrl().getParameter("side");

        if ("provider".equals(sideKey)) {
            // 从attachement中获取traceContext，否则新建作为入口traceContext
            String contextValue = invocation.getAttachment("$WT_ctx");
            traceContext = null;
            if (StringUtils.hasText(contextValue)) {
                try {
                    // A malformed attachment is only logged; traceContext stays null and the
                    // provider starts a new root span instead of failing the call.
                    traceContext = TraceConstants.MAPPER.readValue(contextValue, TraceContext.class);
                } catch (Exception e) {
                    LOGGER.warn("Parsing for traceContext failed from rpc attachement. content: {}",
                            contextValue);
                }
            }
            if (traceContext == null) {
                // 作为入口traceContext
                traceContext = new TraceContext(spanName);
            } else if (!Objects.equals(traceContext.getName(), spanName)) {
                // A child is made only when the received context has a different name; a context
                // already named spanName is reused as is, not nested.
                traceContext = traceContext.child(spanName);
            }

            tracer = Tracer.startTracer(traceContext);
            tracer.record("$WT_rpc_side", "provider");
        } else {
            // 新建一个子node
            tracer = Tracer.startTracer(spanName);
            tracer.record("$WT_rpc_side", "consumer");

            // Serialized after the consumer span starts, so the provider receives this span's
            // context; put replaces any earlier $WT_ctx value.
            invocation.getAttachments().put("$WT_ctx",
                    TraceConstants.MAPPER.writeValueAsString(tracer.getTraceContext()));
        }

        tracer.record("$WT_params", getParams(invocation.getParameterTypes()));
        tracer.record("$WT_type", "$WT_dubbo");
        // Dubbo returns null for a missing attachment, so an absent timeout or group is recorded
        // as null.
        tracer.record("$WT_timeout", invocation.getAttachment("timeout"));
        tracer.record("$WT_group", invocation.getAttachment("group"));
        try {
            return invoker.invoke(invocation);
        } catch (Throwable e) {
            tracer.recordThrowable(e);
            throw e;
        } finally {
            // Every span that reaches the try block is closed here, whether the call returns or
            // throws.
            tracer.close();
        }
    }
}
