package com.sap.commoncryptolib.provider;

/**
 * DESede in ECB or CBC mode with NoPadding or PKCS5Padding (see CipherSym).
 */
public final class CipherDESede extends CipherSym
{
	public CipherDESede()
	{
		super("DESede", 8);
	}
}
