/*
 * Consumer-side access log filter, activated at order 1, passing false to AbstractAccessLogFilter.
 */
package com.evsafen.fd.wclient.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;

@Activate(group = "consumer", order = 1)
public class ConsumerAccessLogFilter extends AbstractAccessLogFilter {
    public ConsumerAccessLogFilter() {
        super(false);
    }
}
