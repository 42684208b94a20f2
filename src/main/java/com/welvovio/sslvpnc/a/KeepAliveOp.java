/*
 * One constant, DEFAULT, whose getValue of 0 fills a keep-alive header's lower four bits.
 */
package com.welvovio.sslvpnc.a;

/** Low nibble of keep-alive headers. */
public enum KeepAliveOp {
	DEFAULT(0);

	private final int value;

	KeepAliveOp(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
