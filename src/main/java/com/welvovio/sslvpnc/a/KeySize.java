/*
 * The codes rise with key length in declaration order, so NativeCipherTest can pair index i with a
 * key of 16 + 8·i bytes.
 */
package com.welvovio.sslvpnc.a;

/** Key sizes: 1 = 128, 2 = 192, 3 = 256 bits, as CipherSession.init reads them. */
public enum KeySize {
	KEY_128(1), KEY_192(2), KEY_256(3);

	private final int value;

	KeySize(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
