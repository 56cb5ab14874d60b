/*
 * Queues logging events for a worker thread without discarding any, and first freezes each event
 * on the caller's thread.
 */
package com.evsafen.fd.logging.logback.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AsyncAppenderBase;

import com.evsafen.common.service.ApplicationContainer;

class WAsyncAppender extends AsyncAppenderBase<ILoggingEvent> {

    private Boolean includeLocation;

    @Override
    protected boolean isDiscardable(ILoggingEvent event) {
        return false;
    }

    @Override
    protected void preprocess(ILoggingEvent eventObject) {
        eventObject.prepareForDeferredProcessing();
        // 未配置时，非生产环境默认预先解析调用位置
        boolean resolveLocation = includeLocation != null ? includeLocation : (ApplicationContainer.ENVIRONMENT != ApplicationContainer.Environment.PROD);
        if(resolveLocation) {
            eventObject.getCallerData();
        }
    }

    public void setIncludeLocation(Boolean includeLocation) {
		this.includeLocation = includeLocation;
	}
}
