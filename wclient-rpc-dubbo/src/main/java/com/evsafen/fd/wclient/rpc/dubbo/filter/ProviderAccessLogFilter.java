/*
 * Provider-side access log filter, activated at order 1, passing true to AbstractAccessLogFilter.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;

@Activate(group = "provider", order = 1)
public class ProviderAccessLogFilter extends AbstractAccessLogFilter {
    public ProviderAccessLogFilter() {
        super(true);
    }
}
