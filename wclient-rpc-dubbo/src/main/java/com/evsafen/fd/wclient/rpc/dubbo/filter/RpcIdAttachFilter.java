/*
 * Gives each outgoing consumer call a random UUID under the consumer.rpcId attachment, then hands
 * the call on unchanged.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Map;
import java.util.UUID;

@Activate(group = "consumer", order = -1)
public class RpcIdAttachFilter implements Filter {
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        Map<String, String> attachments = invocation.getAttachments();
        String rpcId = attachments.get("consumer.rpcId");
        // An id that is already attached is kept, so a value set earlier in the chain is not
        // overwritten.
        if (rpcId == null) {
            attachments.put("consumer.rpcId", UUID.randomUUID().toString());
        }
        return invoker.invoke(invocation);
    }
}
