package com.evsafen.fd.logging.logback.appender;

import com.evsafen.fd.logging.logback.appender.errorlog.AbstractWErrorLogAppender;

/**
 * 框架的错误日志Appender
 */
public class WErrorLogAppender extends AbstractWErrorLogAppender {

}
