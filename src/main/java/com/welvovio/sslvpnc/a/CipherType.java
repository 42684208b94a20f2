/*
 * Enumerates the algorithms CipherSession.init accepts; NativeCipherTest drives it with AES at
 * each KeySize.
 */
package com.welvovio.sslvpnc.a;

/** Cipher algorithms a CipherSession can be set to. */
public enum CipherType {
	AES, TRIPLE_DES, ARIA, SEED
}
