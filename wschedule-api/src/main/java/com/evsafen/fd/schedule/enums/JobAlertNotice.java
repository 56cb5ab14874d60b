/*
 * Alert notification switch stored as an integer code: Notice is 1 and No_Notice is 0.
 */
package com.evsafen.fd.schedule.enums;

import com.evsafen.common.jdbc.type.CodeEnum;

public enum JobAlertNotice implements CodeEnum<JobAlertNotice> {
	/**
	 * 开启
	 */
	Notice(1),
	/**
	 * 关闭
	 */
	No_Notice(0);

	private final int code;

	JobAlertNotice(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
