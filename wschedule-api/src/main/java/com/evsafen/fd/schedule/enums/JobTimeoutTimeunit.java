/*
 * Maps a stored timeout-unit code to a java.util.concurrent TimeUnit, with NULL (code 0) meaning
 * the timeout is unlimited.
 */
package com.evsafen.fd.schedule.enums;

import com.evsafen.common.jdbc.type.CodeEnum;

import java.util.concurrent.TimeUnit;

/**
 * wschedule 任务执行超时时间单位
 */
public enum JobTimeoutTimeunit implements CodeEnum<JobTimeoutTimeunit> {
	SECONDS(1, TimeUnit.SECONDS),
	MILLISECONDS(2, TimeUnit.MILLISECONDS),
	MINUTES(3, TimeUnit.MINUTES),
	HOURS(4, TimeUnit.HOURS),
	/**
	 * 不限制超时的时间单位
	 */
	NULL(0, null);

	private final int code;

	private final TimeUnit timeUnit;

	JobTimeoutTimeunit(int code, TimeUnit timeUnit) {
		this.code = code;
		this.timeUnit = timeUnit;
	}

	/**
	 * Returns the TimeUnit of the constant with the argument's code, so of(MINUTES) gives
	 * TimeUnit.MINUTES and of(NULL) gives null, which callers must treat as no timeout.
	 */
	public static TimeUnit of(JobTimeoutTimeunit timeunit) {
		for(JobTimeoutTimeunit unit: values()) {
			if(unit.getCode() == timeunit.getCode()) {
				return unit.timeUnit;
			}
		}
		//不限制超时
		return null;
	}

	@Override
	public int getCode() {
		return code;
	}

}
