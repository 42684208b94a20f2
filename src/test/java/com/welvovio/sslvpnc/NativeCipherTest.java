/*
 * Compares the app's AES, both through CipherSession and through NativeCipher's static calls, with
 * Java's own AES/CFB/NoPadding using an all-zero IV. The session test checks that every key size
 * round-trips a frame and keeps its length; the key test shows how a key that is longer, shorter
 * or null is fitted to the chosen size before use.
 */
package com.welvovio.sslvpnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvovio.sslvpnc.a.CipherType;
import com.welvovio.sslvpnc.a.KeySize;
import com.welvovio.sslvpnc.b.CipherSession;
import com.welvovio.sslvpnc.openssl.NativeCipher;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCipherTest {

	/**
	 * CFB without padding keeps the output as long as the input, so results can be compared byte
	 * for byte with the native ones.
	 */
	private static byte[] javaAes(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}

	@Test
	public void sessionEncryptionRoundTripsAndMatchesJavaAesCfb() throws Exception {
		// 594 bytes is 37 blocks plus 2, so a length outside whole blocks is covered; the fixed
		// seed makes the frame repeatable.
		byte[] frame = new byte[594];
		new Random(7).nextBytes(frame);
		KeySize[] parts = { KeySize.KEY_128, KeySize.KEY_192, KeySize.KEY_256 };
		for (int i = 0; i < parts.length; i++) {
			CipherSession session = new CipherSession();
			session.init(CipherType.AES, parts[i]);
			byte[] encrypted = session.encrypt(frame, frame.length);

			assertEquals(frame.length, encrypted.length);
			// The session matches Java under a zero-filled key of 16 + 8·i bytes, that is 16, 24,
			// then 32 for the three sizes.
			assertArrayEquals(javaAes(Cipher.ENCRYPT_MODE, new byte[16 + 8 * i], frame), encrypted);
			assertArrayEquals(frame, session.decrypt(encrypted, encrypted.length));
		}
	}

	@Test
	public void keyIsCutToItsSizeAndPaddedWithZeros() throws Exception {
		byte[] data = "37 bytes of a short preference value".getBytes("UTF-8");
		byte[] key = new byte[32];
		new Random(3).nextBytes(key);

		// A 32-byte key at 192 bits is cut to its first 24 bytes.
		assertArrayEquals(javaAes(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 24), data), NativeCipher.AESEncrypt(data, key, 192));
		// A 20-byte key at 256 bits is padded with 12 zero bytes up to 32.
		assertArrayEquals(javaAes(Cipher.ENCRYPT_MODE, Arrays.copyOf(Arrays.copyOf(key, 20), 32), data), NativeCipher.AESEncrypt(data, Arrays.copyOf(key, 20), 256));
		// A null key acts like 16 zero bytes at 128 bits, and does so for decryption too.
		assertArrayEquals(javaAes(Cipher.ENCRYPT_MODE, new byte[16], data), NativeCipher.AESEncrypt(data, null, 128));
		assertArrayEquals(data, NativeCipher.AESDecrypt(javaAes(Cipher.ENCRYPT_MODE, new byte[16], data), null, 128));
	}
}
