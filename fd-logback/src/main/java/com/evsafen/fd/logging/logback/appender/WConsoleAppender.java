/*
 * Builds a console appender when started, with a shared pattern encoder and an optional level
 * threshold, optionally wraps it in a WAsyncAppender, and forwards every event to whichever
 * appender sits outermost. The setters only fill fields, and nothing takes effect until start
 * calls initAppender. Later changes therefore need a restart. The same filter instance guards both
 * the async queue and the console writer.
 */
package com.evsafen.fd.logging.logback.appender;

import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.joran.spi.ConsoleTarget;

import com.google.common.base.Charsets;
import com.evsafen.fd.logging.logback.encoder.WPatternLayoutEncoder;

import org.springframework.util.StringUtils;

/**
 * 日志框架的Console Appender，提供了全局统一的layout格式和日志过滤逻辑
 */
public class WConsoleAppender extends AppenderBase<ILoggingEvent> {

    private String layout = null; // 日志格式
    private String target = ConsoleTarget.SystemOut.getName();
    private String level; // 日志过滤级别
    private boolean async = true; // 是否进行异步记录日志
    private boolean immediateFlush = true; // 是否立即刷出日志
    private int queueSize = 512; // 异步日志记录缓冲队列大小，默认为512
    private boolean blocking = true; // 队列满时是否阻塞还是直接拒绝，默认阻塞
    private Boolean includeLocation; // 是否用于解析日志位置

    private Appender<ILoggingEvent> appender = null; // 执行记录日志的appender
    private ThresholdFilter filter; // 级别过滤器

    @Override
    public void start() {
        // The delegate must exist before super.start marks this appender started, because append
        // uses it without a null check.
        initAppender();
        super.start();
    }

    /**
     * 初始化appender，组装当前的layout和输出策略
     */
    public void initAppender() {
        // A blank or missing level leaves filter null, so every level passes.
        if (StringUtils.hasText(level)) {
            ThresholdFilter filter = new ThresholdFilter();
            filter.setContext(getContext());
            filter.setLevel(level);
            filter.start();
            this.filter = filter;
        }
        WPatternLayoutEncoder patternLayoutEncoder = new WPatternLayoutEncoder();
        patternLayoutEncoder.setContext(getContext());
        patternLayoutEncoder.setCharset(Charsets.UTF_8);
        // 设置pattern
        patternLayoutEncoder.setPattern(layout);
        patternLayoutEncoder.setImmediateFlush(immediateFlush);
        patternLayoutEncoder.setIncludeLocation(includeLocation);
        patternLayoutEncoder.start();

        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<ILoggingEvent>();
        consoleAppender.setContext(getContext());
        consoleAppender.setEncoder(patternLayoutEncoder);
        consoleAppender.setTarget(target);
        // Inner names derive from this appender's name, e.g. CONSOLE gives CONSOLE_console and
        // CONSOLE_async.
        consoleAppender.setName(getName() + "_" + "console");
        if (filter != null) {
            consoleAppender.addFilter(filter);
        }
        consoleAppender.start();
        appender = consoleAppender;

        if (async) {
            WAsyncAppender asyncAppender = new WAsyncAppender();
            asyncAppender.setContext(getContext());
            asyncAppender.setName(getName() + "_" + "async");
            asyncAppender.setQueueSize(queueSize);
            // In blocking mode, logging threads wait when the queue is full; otherwise neverBlock
            // drops events that do not fit. WAsyncAppender.isDiscardable returns false, so the
            // threshold itself drops nothing.
            if (blocking) {
                asyncAppender.setDiscardingThreshold(-2);
            } else {
                asyncAppender.setDiscardingThreshold(0);
                asyncAppender.setNeverBlock(true);
            }
            asyncAppender.addAppender(consoleAppender);
            if (filter != null) {
                asyncAppender.addFilter(filter);
            }
            // When a layout is set, only a %L or %line word forces location on; otherwise the
            // async setting stays null and falls back to its environment default. The configured
            // includeLocation therefore reaches the async side only when layout is blank, though
            // the encoder always receives it.
            if (StringUtils.hasText(layout)) {
                if (layout.contains("%L") || layout.contains("%line")) {
                    asyncAppender.setIncludeLocation(true);
                }
            } else {
                asyncAppender.setIncludeLocation(includeLocation);
            }
            asyncAppender.start();
            appender = asyncAppender;
        }
    }

    @Override
    public void stop() {
        // Only the outermost delegate is stopped here; in async mode the library's async appender
        // stops the console appender attached to it.
        if (appender != null) {
            appender.stop();
        }
        super.stop();
    }

    @Override
    protected void append(ILoggingEvent eventObject) {
        appender.doAppend(eventObject);
    }

    public void setImmediateFlush(boolean immediateFlush) {
        this.immediateFlush = immediateFlush;
    }

    public void setTarget(String value) {
        this.target = value;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setLevel(String level) {
        this.level = level;
    }

	public void setIncludeLocation(Boolean includeLocation) {
		this.includeLocation = includeLocation;
	}
}
