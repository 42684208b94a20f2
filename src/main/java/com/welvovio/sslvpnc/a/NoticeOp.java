/*
 * ADDRESS, value 1, is paired with PacketType.ADDRESS when address notice headers are built.
 */
package com.welvovio.sslvpnc.a;

/** Low nibble of address notice headers. */
public enum NoticeOp {
	ADDRESS(1);

	private final int value;

	NoticeOp(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
