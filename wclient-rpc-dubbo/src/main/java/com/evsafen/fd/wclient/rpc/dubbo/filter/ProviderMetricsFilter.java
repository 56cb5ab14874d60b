/*
 * Provider-side metrics filter, activated at order 2; its metric names start with dubbo.provider.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;

@Activate(group = "provider", order = 2)
public class ProviderMetricsFilter extends AbstractMetricsFilter {
    public ProviderMetricsFilter() {
        super("provider");
    }

}
