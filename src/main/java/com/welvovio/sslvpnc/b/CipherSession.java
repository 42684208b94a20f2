/*
 * Holds one session's cipher settings. init turns the KeySize value into a bit length, copies key
 * bytes from the shared static keyMaterial array into the key fields for the chosen cipher, and
 * records the mode and block size. encrypt and decrypt pass the buffer, the key field and keyBits
 * to NativeCipher. Call init before either of them, because key and keyBits are only assigned
 * there.
 */
package com.welvovio.sslvpnc.b;

import com.welvovio.sslvpnc.a.CipherType;
import com.welvovio.sslvpnc.a.KeySize;
import com.welvovio.sslvpnc.openssl.NativeCipher;

public class CipherSession{
	public static int defaultMode=1;
	public static int stage;
	public static String[] codes=new String[]{"7","8","1","5","3","9","15","6","13","14","16","10","2","4","11","12"};
	// key material (32 bytes)
	private static final byte[] keyMaterial=new byte[32];
			
	private CipherType cipherMode;
	private KeySize keySize;
	private boolean initialized;
	private int blockSize;
	private int keyBits;

	private byte[] key;
	private byte[] ariaKey;
	private byte[] desKey1;
	private byte[] desKey2;
	private byte[] desKey3;
	private KeyBuffer keyBuffer=new KeyBuffer();
	private CipherState cipherState=new CipherState();
	private CipherContext cipherContext=new CipherContext();
	private CipherBuffer cipherBuffer=new CipherBuffer();

	// block size in bytes for the given cipher
	private char blockSizeFor(CipherType cipherType)
	{
		int size=16;
		// AES, ARIA and SEED get 16 bytes. TRIPLE_DES and every other type get 8. The value is
		// returned as a char, which widens into the int blockSize.
		if(cipherType!=CipherType.AES)
		{
			if(cipherType==CipherType.TRIPLE_DES)
				size=8;
			else if(cipherType!=CipherType.ARIA && cipherType!=CipherType.SEED)
				size=8;
		}
		return(char)size;
	}

	private byte[] deriveKey(int bits)
	{
		// The byte count is bits/8, so 192 bits copies the first 24 bytes of keyMaterial. bits
		// must be at most 256 to stay within the 32-byte source. A keyBits of 0 yields an empty
		// key.
		int length=bits/8;	
		byte[] key=new byte[length];
		System.arraycopy(keyMaterial,0,key,0,length);		
		return key;
	}

	public boolean init(CipherType cipherType,KeySize keySize)
	{
		// Values other than 1, 2 or 3 leave keyBits unchanged, which is 0 on a fresh object.
		if(keySize.getValue()==1)
			keyBits=128;
		else if(keySize.getValue()==2)
			keyBits=192;
		else if(keySize.getValue()==3)
			keyBits=256;	
		// SEED passes without assigning a key. Any unlisted type returns false before the mode,
		// size or initialized flag is recorded.
		if(cipherType==CipherType.AES)
			key=deriveKey(keyBits);
		else if(cipherType==CipherType.TRIPLE_DES)
		{
			desKey1=deriveKey(keyBits);
			desKey1=new byte[8];
			desKey2=new byte[8];
			desKey3=new byte[8];
			// The three 8-byte DES keys are consecutive slices of keyMaterial at offsets 0, 8 and
			// 16, whatever keyBits is.
			System.arraycopy(keyMaterial,0,desKey1,0,8);
			System.arraycopy(keyMaterial,8,desKey2,0,8);
			System.arraycopy(keyMaterial,16,desKey3,0,8);			
		}
		else if(cipherType==CipherType.ARIA)
			ariaKey=deriveKey(keyBits);
		else if(cipherType!=CipherType.SEED)
			return false;
		cipherMode=cipherType;
		this.keySize=keySize;
		initialized=true;
		blockSize=blockSizeFor(cipherType);
		return(true);
	}

	
	
	//native methods calls to openssl
	public byte[] encrypt(byte[] buf,int size)
	{
		// Only buf, the key field and keyBits reach the native call. The key field is assigned on
		// the AES path of init.
		return NativeCipher.AESEncrypt(buf,key,keyBits);
			
	}
	

	public byte[] decrypt(byte[] buf,int size)
	{
		return NativeCipher.AESDecrypt(buf,key,keyBits);
		
	}
	
	
}
