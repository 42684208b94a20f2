/*
 * Codes run 1 to 8, so each fits in four bits; ControlHeader shifts getValue left by four and ORs
 * the operation code in, so ENROLL with op 1 gives 3 << 4 | 1 = 0x31.
 */
package com.welvovio.sslvpnc.a;

/** Control header packet types, the high nibble of the header's first byte. */
public enum PacketType {
	DATA(1), KEEP_ALIVE(2), ENROLL(3), ACK(4), ADDRESS(5), NOTICE(6), DISCONNECT(7), HEARTBEAT(8);

	private final int value;

	PacketType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
