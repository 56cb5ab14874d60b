/*
 * Builds a WPatternLayout from the encoder's context, pattern, header flag and location setting at
 * start, and installs it as the layout used to encode events.
 */
package com.evsafen.fd.logging.logback.encoder;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import com.evsafen.fd.logging.logback.layout.WPatternLayout;

public class WPatternLayoutEncoder extends PatternLayoutEncoderBase<ILoggingEvent> {

	private Boolean includeLocation;

	public void setIncludeLocation(Boolean includeLocation) {
		this.includeLocation = includeLocation;
	}

	@Override
	public void start() {
		WPatternLayout patternLayOut = new WPatternLayout();
		patternLayOut.setContext(context);
		patternLayOut.setPattern(getPattern());
		patternLayOut.setOutputPatternAsHeader(outputPatternAsHeader);
		// includeLocation only matters when no pattern is set, and null leaves the choice to the
		// running environment.
		patternLayOut.setIncludeLocation(includeLocation);
		patternLayOut.start();
		this.layout = patternLayOut;
		started = true;
	}
}
