/*
 * Builds a rolling file appender when started. Its path and archive pattern come from the
 * configured names, the app name read from a classpath properties file, and the evsafen.logs base
 * directory. It then optionally wraps the file appender in a WAsyncAppender and forwards every
 * event to the outermost one. Archives roll by date, and also by size unless maxFileSize is "-1",
 * and are gzip-compressed. All wiring happens in initAppender; if that throws, super.start is
 * never reached and this appender stays stopped.
 */
package com.evsafen.fd.logging.logback.appender;

import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.evsafen.common.CommonConstants;
import com.evsafen.common.service.resource.EnvironmentResource;
import com.evsafen.common.util.Safes;
import com.evsafen.fd.logging.logback.encoder.WPatternLayoutEncoder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 日志框架的文件Appender，提供了全局统一的layout格式和日志过滤逻辑
 *
 */
public class WFileAppender extends AppenderBase<ILoggingEvent> {
	private static final String GZ_SUFFIX = ".gz";
	private static final String LOG_GZ_SUFFIX = ".log" + GZ_SUFFIX;

	private boolean immediateFlush = true; // 是否立即刷出日志
	private boolean append = true; // 当文件存在时是否追加写入
	private boolean filePatternWithHours = false; // 文件日志规则辅助的时间格式是否使用小时，默认使用天

	private String fileName; // 日志记录文件名
	private String filePattern; // 当日志达到一定的条件后会被集成备份的规则
	private String layout = null; // 日志格式
	/**
	 * "-1" turns off size-based rolling; any other value must be parseable by FileSize.valueOf,
	 * e.g. 1GB or 500MB.
	 */
	private String maxFileSize = "1GB"; // 文件的最大容量
	/**
	 * Passed as-is to the rolling policy, which counts rollover periods: 30 days with the default
	 * daily pattern, or 30 hours with hourly ones.
	 */
	private int maxHistory = 30; // 日志文件最大的历史版本数

	private String level; // 日志过滤级别
	private boolean async = true; // 是否进行异步记录日志
	private boolean blocking = true; // 队列满时是否阻塞还是直接拒绝，默认阻塞
	private int queueSize = 512; // 异步日志记录缓冲队列大小，默认为512
	private Boolean includeLocation;

	private Appender<ILoggingEvent> appender = null; // 执行记录日志的appender
	private ThresholdFilter filter; // 级别过滤器

	@Override
	public void start() {
		// The delegate must exist before super.start, since append uses it without a null check.
		initAppender();
		super.start();
	}

	/**
	 * 初始化appender，组装当前的layout和文件record策略
	 */
	public void initAppender() {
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

		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();
		fileAppender.setContext(getContext());
		fileAppender.setEncoder(patternLayoutEncoder);
		fileAppender.setName(getName() + "_" + "file");
		if (filter != null) {
			fileAppender.addFilter(filter);
		}

		fileAppender.setAppend(append);

		// 关键逻辑部分，组装文件日志名称和归档策略
		Assert.hasText(fileName, "FileName 必须不能为空");
		List<String> contents;
		try {
			// The app name is taken from this classpath file, read through its URL so that it may
			// also be an entry inside a jar.
			Resource resource = new ClassPathResource("evsafen-app.properties");
			Assert.isTrue(resource.exists(), "查找不到 evsafen-app.properties，请确认文件存在");
			contents = Resources.readLines(resource.getURL(), Charsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException("读取 evsafen-app.properties 失败", e);
		}
		// 第5行为应用名配置
		List<String> appNameParts = CommonConstants.SPLITTER_EQUAL
				.splitToList(Safes.of(contents.size() > 4 ? contents.get(4) : null));
		if (appNameParts.size() != 2 || !StringUtils.hasText(appNameParts.get(1))) {
			throw new IllegalArgumentException("evsafen-app.properties 格式不正确，请重新从应用中心进行下载");
		}
		String appName = appNameParts.get(1);

		EnvironmentResource envResource = new EnvironmentResource();
		String basePath = new File(envResource.getString("evsafen.logs")).getAbsolutePath();

		String targetFileName;
		// An absolute fileName is used unchanged, and a relative path with separators goes under
		// basePath. A bare name gets the app prefix: with basePath /data/logs, appName orders and
		// fileName info, this yields /data/logs/orders_info.log.
		if (!fileName.startsWith(File.separator)) {
			if (fileName.contains(File.separator)) {
				targetFileName = basePath + File.separator + fileName;
			} else {
				targetFileName = basePath + File.separator + appName + "_" + fileName;
			}
		} else {
			targetFileName = fileName;
		}
		if (!targetFileName.endsWith(".log")) {
			targetFileName += ".log";
		}

		String targetFilePattern;
		// Without a pattern, the archive name is the target file minus its .log suffix plus a
		// date, e.g. /data/logs/orders_info.%d{yyyy-MM-dd}; the substring relies on .log having
		// just been ensured. A relative pattern is placed according to whether fileName, not
		// filePattern, contains a separator.
		if (!StringUtils.hasText(filePattern)) {
			targetFilePattern = targetFileName.substring(0, targetFileName.length() - 4)
					+ (filePatternWithHours ? ".%d{yyyy-MM-dd-HH}" : ".%d{yyyy-MM-dd}");
		} else if (filePattern.startsWith(File.separator)) {
			targetFilePattern = filePattern;
		} else {
			if (fileName.contains(File.separator)) {
				targetFilePattern = basePath + File.separator + filePattern;
			} else {
				targetFilePattern = basePath + File.separator + appName + "_" + filePattern;
			}
		}
		// Size-and-time rolling needs an %i index, and the .log.gz ending makes logback gzip each
		// archive, so the example becomes /data/logs/orders_info.%d{yyyy-MM-dd}.%i.log.gz.
		if (!"-1".equals(maxFileSize) && !targetFilePattern.contains("%i")) {
			targetFilePattern += ".%i";
		}
		if (!targetFilePattern.endsWith(LOG_GZ_SUFFIX)) {
			targetFilePattern += LOG_GZ_SUFFIX;
		}

		fileAppender.setFile(targetFileName);
		TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
		rollingPolicy.setContext(getContext());
		rollingPolicy.setMaxHistory(maxHistory);
		rollingPolicy.setFileNamePattern(targetFilePattern);
		// The parent and, below, the size-and-time helper are attached before rollingPolicy.start,
		// so starting the policy uses them instead of setting up a time-only helper.
		rollingPolicy.setParent(fileAppender);
		if ("-1".equals(maxFileSize)) {
			rollingPolicy.start();
			fileAppender.setRollingPolicy(rollingPolicy);
		} else {
			SizeAndTimeBasedFNATP<ILoggingEvent> sizeAndTimeBasedFNATP = new SizeAndTimeBasedFNATP<ILoggingEvent>();
			sizeAndTimeBasedFNATP.setContext(getContext());
			fileAppender.setRollingPolicy(rollingPolicy);
			sizeAndTimeBasedFNATP.setMaxFileSize(FileSize.valueOf(maxFileSize));
			sizeAndTimeBasedFNATP.setTimeBasedRollingPolicy(rollingPolicy);
			rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(sizeAndTimeBasedFNATP);
			rollingPolicy.start();
			sizeAndTimeBasedFNATP.start();
			// Registered as the triggering policy, so every event is checked against both the date
			// and maxFileSize.
			fileAppender.setTriggeringPolicy(sizeAndTimeBasedFNATP);
		}
		fileAppender.start();
		appender = fileAppender;

		if (async) {
			WAsyncAppender asyncAppender = new WAsyncAppender();
			asyncAppender.setContext(getContext());
			asyncAppender.setName(getName() + "_" + "async");
			asyncAppender.setQueueSize(queueSize);
			// In blocking mode, logging threads wait on a full queue; otherwise events that do not
			// fit are dropped.
			if (blocking) {
				asyncAppender.setDiscardingThreshold(-2);
			} else {
				asyncAppender.setDiscardingThreshold(0);
				asyncAppender.setNeverBlock(true);
			}
			asyncAppender.addAppender(fileAppender);
			if (filter != null) {
				asyncAppender.addFilter(filter);
			}
			// When a layout is set, only %L or %line forces location on; otherwise the async
			// setting stays null and uses its environment default, so the configured
			// includeLocation reaches it only when layout is blank.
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

	public void setAppend(boolean append) {
		this.append = append;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public void setMaxFileSize(String maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void setMaxHistory(int maxHistory) {
		this.maxHistory = maxHistory;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public void setFilePatternWithHours(boolean filePatternWithHours) {
		this.filePatternWithHours = filePatternWithHours;
	}

	public void setIncludeLocation(Boolean includeLocation) {
		this.includeLocation = includeLocation;
	}
}
