/*
 * Formats logging events by delegating to logback PatternLayout instances built in start(). With a
 * configured pattern, a single delegate is built from it. Otherwise three delegates are built, one
 * per environment, from fixed patterns carrying MDC trace values, and doLayout picks one for each
 * event. Settings must be applied before start(), and doLayout expects start() to have run.
 */
package com.evsafen.fd.logging.logback.layout;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.pattern.EnsureExceptionHandling;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;
import ch.qos.logback.core.pattern.PostCompileProcessor;

import com.google.common.collect.Maps;
import com.evsafen.common.service.ApplicationContainer;
import com.evsafen.common.service.ApplicationContainer.Environment;

import java.util.Map;

public class WPatternLayout extends LayoutBase<ILoggingEvent> {

	/**
	 * Filled only when no pattern is set, with keys DEV, BETA and PROD.
	 */
	private Map<Environment, PatternLayout> delegates = Maps.newHashMapWithExpectedSize(3);
	private boolean outputPatternAsHeader = false;
	private String pattern;
	private PostCompileProcessor<ILoggingEvent> postCompileProcessor = new EnsureExceptionHandling();
	private Boolean includeLocation;
	private PatternLayout delegate;

	public void setOutputPatternAsHeader(boolean outputPatternAsHeader) {
		this.outputPatternAsHeader = outputPatternAsHeader;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setPostCompileProcessor(PostCompileProcessor<ILoggingEvent> postCompileProcessor) {
		this.postCompileProcessor = postCompileProcessor;
	}

	public void setIncludeLocation(Boolean includeLocation) {
		this.includeLocation = includeLocation;
	}

	/**
	 * Each delegate copies this layout's context, headers, footers and processor when created, so
	 * later changes here don't reach it.
	 */
	private PatternLayout createPatternLayout(String pattern) {
		PatternLayout patternLayout = new PatternLayout();
		patternLayout.setContext(getContext());
		patternLayout.setFileFooter(getFileFooter());
		patternLayout.setFileHeader(getFileHeader());
		patternLayout.setOutputPatternAsHeader(outputPatternAsHeader);
		patternLayout.setPattern(pattern);
		patternLayout.setPresentationFooter(getPresentationFooter());
		patternLayout.setPresentationHeader(getPresentationHeader());
		patternLayout.setPostCompileProcessor(postCompileProcessor);
		patternLayout.start();
		return patternLayout;
	}

	@Override
	public void start() {
		if (pattern == null || pattern.length() == 0) {//未配置pattern，动态配置
			delegates.put(Environment.DEV, createPatternLayout("%d %p wtraceId[%X{wtraceid}] wtracer[%X{wtracer}] [%t] %c{36}:%L - %msg%n"));
			delegates.put(Environment.BETA, createPatternLayout("%d %p wtraceId[%X{wtraceid}] wtracer[%X{wtracer}] [%t] %c{36}:%L - %msg%n"));
			// PROD differs only by shortening the logger name to its last segment and omitting the
			// line number (%L).
			delegates.put(Environment.PROD, createPatternLayout("%d %p wtraceId[%X{wtraceid}] wtracer[%X{wtracer}] [%t] %c{1} - %msg%n"));
		} else {
			delegate = createPatternLayout(pattern);
		}
	}

	@Override
	public String doLayout(ILoggingEvent event) {
		// A configured pattern wins, and includeLocation is then ignored.
		if (delegate != null) {
			return delegate.doLayout(event);
		} else {
			// 未指定includeLocation时按当前环境选择，否则按是否输出行号选择
			PatternLayout patternLayout;
			if (includeLocation == null) {
				patternLayout = delegates.get(ApplicationContainer.ENVIRONMENT);
			} else if (includeLocation) {
				// true selects the BETA pattern, which prints the line number, and DEV uses the
				// same pattern.
				patternLayout = delegates.get(Environment.BETA);
			} else {
				patternLayout = delegates.get(Environment.PROD);
			}
			return patternLayout.doLayout(event);
		}
	}
}
