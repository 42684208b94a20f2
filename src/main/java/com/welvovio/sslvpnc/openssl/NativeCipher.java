/*
 * Declares two static native byte-array transforms backed by the NativeCipher library, which the
 * static initializer loads when the class is first used.
 */
package com.welvovio.sslvpnc.openssl;

/**
 * AES routines implemented in the native NativeCipher library.
 */
public class NativeCipher {
	static {
		System.loadLibrary("NativeCipher");
	}

	public static native byte[] AESEncrypt(byte[] data, byte[] keyData, int size);

	public static native byte[] AESDecrypt(byte[] data, byte[] keyData, int size);

}
