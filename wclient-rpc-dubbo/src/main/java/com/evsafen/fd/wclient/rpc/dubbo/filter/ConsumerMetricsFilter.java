/*
 * Consumer-side metrics filter, activated at order 2; its metric names start with dubbo.consumer.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;

@Activate(group = "consumer", order = 2)
public class ConsumerMetricsFilter extends AbstractMetricsFilter {
    public ConsumerMetricsFilter() {
        super("consumer");
    }
}
