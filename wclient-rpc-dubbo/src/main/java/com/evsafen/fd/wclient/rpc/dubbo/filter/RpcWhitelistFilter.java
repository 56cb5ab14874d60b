/*
 * Guards provider calls with a whitelist rule set named after this application. Each call is
 * checked by the full interface name and method, against the caller's remote host and application
 * name. A call that passes goes on to the invoker. A call that fails increments a no-access
 * counter, logs a warning and is rejected with an RpcException.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.google.common.collect.Lists;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.metrics.Metrics;
import com.evsafen.common.service.ApplicationContainer;
import com.evsafen.common.service.ServiceManager;
import com.evsafen.common.util.Safes;
import com.evsafen.fd.waf.WhitelistFilter;
import com.evsafen.fd.waf.WhitelistFilterFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate(group = "provider", order = -1)
public class RpcWhitelistFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(RpcWhitelistFilter.class);

    private WhitelistFilter whitelistFilter;
    private ApplicationContainer container = ServiceLoader.load(ServiceManager.class).getDefault()
            .getContainer();

    public RpcWhitelistFilter() {
        // With application shop the rule set is dubbo.shop.whitelist.rule; it and the number 2000
        // are passed to the adaptive WhitelistFilterFactory once, when the filter is built.
        String business = "dubbo." + container.getAppName() + ".whitelist.rule";
        whitelistFilter = ServiceLoader.load(WhitelistFilterFactory.class).getAdaptive()
                .create(business, 2000);
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String serivceType = invoker.getInterface().getName();
        String methodName = invocation.getMethodName();
        String remoteAddr = RpcContext.getContext().getRemoteHost();
        // The name comes from the attachment that ApplicationAttachFilter sets on the consumer
        // side, with unknown_application passed as the fallback.
        String appName = Safes.of(
                RpcContext.getContext().getAttachment("consumer.appName"),
                "unknown_application");
        // Uses the fully qualified interface name, for example com.example.OrderService.query,
        // while the counter below tags only the simple name.
        String key = serivceType + "." + methodName;

        List<String> values = Lists.newArrayList();

        values.add(remoteAddr);
        values.add(appName);
        // The call proceeds only when filterOrList returns true for this key and the two values,
        // remote host first and application second.
        if (whitelistFilter.filterOrList(key, values)) {
            return invoker.invoke(invocation);
        }
        Metrics.counter("dubbo.provider.noAccess.Count").tag("methodName",
                invoker.getInterface().getSimpleName() + "." + methodName).tag("appName", appName).get().inc();
        LOGGER.warn("黑白名单配置生效拦截. serviceType: {}, method: {}, ip: {}, application: {}",
                serivceType, methodName, remoteAddr, appName);
        throw new RpcException("No Access! Forbid invoke remote service " + serivceType + " method " + methodName
                + "() from consumer " + RpcContext.getContext().getRemoteHost() + " to provider "
                + RpcContext.getContext().getLocalHost());
    }

}
