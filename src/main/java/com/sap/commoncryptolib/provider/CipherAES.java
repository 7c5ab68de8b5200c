package com.sap.commoncryptolib.provider;

/**
 * AES in ECB, CBC or GCM mode with NoPadding or PKCS5Padding (see CipherSym).
 */
public final class CipherAES extends CipherSym
{
	public CipherAES()
	{
		super("AES", 16);
	}
}
