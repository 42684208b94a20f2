package com.welvovio.sslvpnc.b;

import com.welvovio.sslvpnc.a.CipherType;
import com.welvovio.sslvpnc.a.KeyPart;
import com.welvovio.sslvpnc.openssl.NativeCipher;

public class CipherSession{
	public static int defaultMode=1;
	public static int stage;
	public static String[] codes=new String[]{"7","8","1","5","3","9","15","6","13","14","16","10","2","4","11","12"};
	// key material (32 bytes)
	private static final byte[] keyChars=new byte[32];
			
	private CipherType cipherMode;
	private KeyPart cipherParams;
	private boolean initialized;
	private int blockBits;
	private int keyBits;

	private byte[] key;
	private byte[] iv;
	private byte[] ivA;
	private byte[] ivB;
	private byte[] ivC;
	private KeyBuffer keyBuffer=new KeyBuffer();
	private CipherState stateA=new CipherState();
	private CipherContext stateB=new CipherContext();
	private CipherBuffer stateC=new CipherBuffer();

	// block size in bytes for the given cipher
	private char blockBitsFor(CipherType cType)
	{
		int bits=16;
		if(cType!=CipherType.AES)
		{
			if(cType==(CipherType.TRIPLE_DES))
				bits=8;
			else if(cType!=CipherType.ARIA && cType!=CipherType.SEED)
				bits=8;
		}
		return(char)bits;
	}

	private byte[] deriveKey(int bits)
	{
		int length=bits/8;	
		byte[] key=new byte[length];
		System.arraycopy(keyChars,0,key,0,length);		
		return key;
	}

	public boolean init(CipherType cipherType,KeyPart keyPart)
	{
		boolean retValue=false;
		if(keyPart.getValue()==1)
			keyBits=128;
		else if(keyPart.getValue()==2)
			keyBits=192;
		else if(keyPart.getValue()==3)
			keyBits=256;	
		if(cipherType==CipherType.AES)
			key=deriveKey(keyBits);
		else if(cipherType==CipherType.TRIPLE_DES)
		{
			ivA=deriveKey(keyBits);
			ivA=new byte[8];
			ivB=new byte[8];
			ivC=new byte[8];
			System.arraycopy(keyChars,0,ivA,0,8);
			System.arraycopy(keyChars,8,ivB,0,8);
			System.arraycopy(keyChars,16,ivC,0,8);			
		}
		else if(cipherType==CipherType.ARIA)
			iv=deriveKey(keyBits);
		else if(cipherType!=CipherType.SEED)
			return retValue;
		cipherMode=cipherType;
		cipherParams=keyPart;
		initialized=true;
		blockBits=blockBitsFor(cipherType);
		return(true);
	}

	
	
	//native methods calls to openssl
	public byte[] encrypt(byte[] buf,int size)
	{
		return NativeCipher.AESEncrypt(buf,key,keyBits);
			
	}
	

	public byte[] decrypt(byte[] buf,int size)
	{
		return NativeCipher.AESDecrypt(buf,key,keyBits);
		
	}
	
	
}
