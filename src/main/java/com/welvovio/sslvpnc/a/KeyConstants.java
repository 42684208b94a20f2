package com.welvovio.sslvpnc.a;

/** Low nibble of keep-alive headers. */
public enum KeyConstants {
	DEFAULT_KEY(0);

	private final int value;

	KeyConstants(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
