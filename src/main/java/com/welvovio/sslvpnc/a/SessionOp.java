/*
 * ENROLL is 1 and CLOSE is 2; the value fills the first header byte's low four bits beside a
 * PacketType code.
 */
package com.welvovio.sslvpnc.a;

/** Low nibble of enrolment and disconnect headers. */
public enum SessionOp {
	ENROLL(1), CLOSE(2);

	private final int value;

	SessionOp(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
