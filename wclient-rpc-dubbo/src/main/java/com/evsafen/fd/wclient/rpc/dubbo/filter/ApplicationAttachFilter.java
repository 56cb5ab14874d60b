/*
 * Stamps every outgoing consumer call with the local application's name and token as the
 * consumer.appName and consumer.token attachments, which the provider-side metrics and whitelist
 * filters read. The container is looked up once, when the filter is created.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.evsafen.common.extension.ServiceLoader;
import com.evsafen.common.service.ApplicationContainer;
import com.evsafen.common.service.ServiceManager;

import java.util.Map;

@Activate(group = "consumer", order = -1)
public class ApplicationAttachFilter implements Filter {
    private ApplicationContainer container = ServiceLoader.load(ServiceManager.class).getDefault()
            .getContainer();

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        Map<String, String> attachments = invocation.getAttachments();
        // Map.put replaces any values already attached under these keys.
        attachments.put("consumer.appName", container.getAppName());
        attachments.put("consumer.token", container.getToken());
        return invoker.invoke(invocation);
    }
}
