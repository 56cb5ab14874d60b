/*
 * Load-balancing strategies that carry a code, a lowercase name and a display title; of turns a
 * stored code back into a constant.
 */
package com.evsafen.fd.schedule.enums;

import com.evsafen.common.jdbc.type.CodeEnum;

public enum JobLoadBalance implements CodeEnum<JobLoadBalance> {
	/**
	 * 随机
	 */
	Random(1, "random", "随机"),

	/**
	 * 轮询
	 */
	Surround(3, "surround", "轮询");

	private final int code;

	/**
	 * getName returns this field rather than the built-in name(), so Random gives "random", not
	 * "Random".
	 */
	private final String name;

	private final String title;

	JobLoadBalance(int code, String name, String title) {
		this.code = code;
		this.name = name;
		this.title = title;
	}

	@Override
	public int getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	/**
	 * Never returns null: a code with no match, such as 2, yields Surround.
	 */
	public static JobLoadBalance of(int code) {
		return of(code, Surround);
	}

	private static JobLoadBalance of(int code, JobLoadBalance defaultLB) {
		for (JobLoadBalance lb : JobLoadBalance.values()) {
			if (code == lb.code) {
				return lb;
			}
		}
		return defaultLB;
	}
}
