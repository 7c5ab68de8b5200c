package com.sap.commoncryptolib.provider;

/**
 * DES in ECB or CBC mode with NoPadding or PKCS5Padding (see CipherSym).
 */
public final class CipherDES extends CipherSym
{
	public CipherDES()
	{
		super("DES", 8);
	}
}
