/*
 * Failover switch stored by code, with Failover as 1 and No_Failover as 0.
 */
package com.evsafen.fd.schedule.enums;

import com.evsafen.common.jdbc.type.CodeEnum;

public enum JobFailover implements CodeEnum<JobFailover> {
	/**
	 * 开启
	 */
	Failover(1),
	/**
	 * 关闭
	 */
	No_Failover(0);

	private final int code;

	JobFailover(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
